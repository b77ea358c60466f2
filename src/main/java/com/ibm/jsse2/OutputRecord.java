package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLException;

final class OutputRecord extends ByteArrayOutputStream implements Record {
	private Connection session;
	private int mark;
	private boolean firstFlight;
	private final byte contentType;
	private ProtocolVersion recordVersion = ProtocolVersion.DEFAULT;

	private ProtocolVersion peerVersion = ProtocolVersion.DEFAULT_HELLO;
	private static final DebugLogger debug;

	private static int[] extensionIds;
	private static int[] extensionLengths;
	static {
		debug = DebugLogger.getInstance(unpackText(""));

		// The SSLv2 cipher kind with the same bulk cipher as each cipher suite 0x0000 to 0x000A, as
		// the first and last of its three bytes; -1 where there is none
		extensionIds = new int[] {
			-1, -1, -1, 0x02, 0x01, -1, 0x04, 0x05, -1, 0x06, 0x07
		};

		extensionLengths = new int[] {
			-1, -1, -1, 0x80, 0x80, -1, 0x80, 0x80, -1, 0x40, 0xc0
		};
	}
	OutputRecord(byte contentType) {
		super(maxFragmentSize(contentType));

		this.firstFlight = true;

		this.count = 5;

		this.contentType = contentType;
		this.mark = this.count;
	}
	private static int maxFragmentSize(byte contentType) {
		if ((contentType == 20) || (contentType == 21)) {
			return 283;
		}
		return 16665;
	}
	synchronized void setRecordVersion(ProtocolVersion version) {
		this.recordVersion = version;
	}
	synchronized void setPeerVersion(ProtocolVersion version) {
		this.peerVersion = version;
	}
	public synchronized void reset() {
		super.reset();

		this.count = 5;

		this.mark = this.count;
	}

	void setSession(Connection session) {
		this.session = session;
	}
	void flushPending() {
		int i = this.count - this.mark;

		if (i > 0) {
			deliverData(this.buf, this.mark, i);
			this.mark = this.count;
		}
	}
	private void deliverData(byte[] data, int offset, int length) {
		if ((debug != null) && (DebugLogger.isOn(unpackText("")))) {
			try {
				HexDumpEncoder encoder = new HexDumpEncoder();

				System.out.println(new StringBuffer().append(unpackText(""))
						.append(length).toString());
				ByteArrayOutputStream dump = new ByteArrayOutputStream();

				encoder
						.encodeBuffer(new ByteArrayInputStream(data, this.mark, length),
								dump);
				System.out.println(dump.toString(unpackText("")));
			} catch (IOException ex) {
			}
		}
		this.session.update(data, this.mark, length);
		this.mark = this.count;
	}
	boolean isEmpty() {
		return this.count == 5;
	}
	void writeMessage(CipherState mac) throws IOException {
		if (this.contentType == 22) {
			flushPending();
		}

		if (mac.macLength() != 0) {
			byte[] trailer = mac.compute(this.contentType, this.buf,
					5, this.count - 5);

			write(trailer);
		}
	}
	void encryptRecord(BlockCipher cipher) {
		int i = this.count - 5;

		this.count = (5 + cipher.encrypt(this.buf,
				5, i));
	}
	final int remainingCapacity() {
		return 16384 - (this.count - 5);
	}
	final byte getContentType() {
		return this.contentType;
	}
	void flushTo(OutputStream out) throws IOException {
		if (this.count == 5) {
			return;
		}

		int i = this.count - 5;

		if (i < 0) {
			throw new SSLException(unpackText("") + i);
		}

		if ((debug != null) && (((DebugLogger.isOn(unpackText("")))
				|| (DebugLogger.isOn(unpackText("")))))
				&& (((debug != null) && (DebugLogger.isOn(unpackText(""))))
						|| (getContentType() == 20))) {
			System.out.println(Thread.currentThread().getName() + unpackText("")
					+ this.recordVersion + " "
					+ InputRecord.contentTypeName(getContentType())
					+ unpackText("") + i);
		}

		if ((this.firstFlight) && (isFirstFlight())) {
			byte[] hello = new byte[i - 4];

			System.arraycopy(this.buf, 9, hello, 0, hello.length);

			convertHello(hello);

			this.session.reset();

			this.mark = 2;

			flushPending();

			if ((debug != null) && (DebugLogger.isOn(unpackText("")))) {
				System.out
						.println(Thread.currentThread().getName() + unpackText("")
								+ unpackText("") + (this.count - 2));
			}
		} else {
			this.buf[0] = this.contentType;

			this.buf[1] = this.recordVersion.major;

			this.buf[2] = this.recordVersion.minor;

			this.buf[3] = (byte) (i >> 8);
			this.buf[4] = (byte) i;
		}

		this.firstFlight = false;

		out.write(this.buf, 0, this.count);

		reset();
	}
	int flushToBuffers(ByteBuffer[] buffers) throws IOException {

		int i = 0;

		if (this.count == 5) {
			return 0;
		}

		int j = this.count - 5;

		if (j < 0) {
			throw new SSLException(unpackText("") + j);
		}

		if ((debug != null) && (((DebugLogger.isOn(unpackText("")))
				|| (DebugLogger.isOn(unpackText("")))))
				&& (((debug != null) && (DebugLogger.isOn(unpackText(""))))
						|| (getContentType() == 20))) {
			System.out.println(Thread.currentThread().getName() + unpackText("")
					+ this.recordVersion + " "
					+ InputRecord.contentTypeName(getContentType())
					+ unpackText("") + j);
		}

		if ((this.firstFlight) && (isFirstFlight())) {
			byte[] hello = new byte[j - 4];

			System.arraycopy(this.buf, 9, hello, 0, hello.length);

			convertHello(hello);

			this.session.reset();

			this.mark = 2;

			flushPending();

			if ((debug != null) && (DebugLogger.isOn(unpackText("")))) {
				System.out
						.println(Thread.currentThread().getName() + unpackText("")
								+ unpackText("") + (this.count - 2));
			}
		} else {
			this.buf[0] = this.contentType;

			this.buf[1] = this.recordVersion.major;

			this.buf[2] = this.recordVersion.minor;

			this.buf[3] = (byte) (j >> 8);
			this.buf[4] = (byte) j;
		}

		this.firstFlight = false;

		int k = 0;
		for (int m = 0; m < buffers.length; m++) {
			k += buffers[m].remaining();
		}

		if (k < this.count) {
			reset();

			throw ((IOException) new IOException().initCause(new BufferOverflowException()));
		} else {
			i = this.count;

			int offset = 0;
			int n = this.count;
			for (int index = 0; index < buffers.length; index++) {
				int remaining = buffers[index].remaining();
				int position = buffers[index].position();

				if (n > remaining) {
					buffers[index].put(this.buf, offset, remaining);

					offset += remaining;
					n -= remaining;
				} else
				if (n > 0) {
					buffers[index].put(this.buf, offset, n);

					n = 0;
				}

				buffers[index].limit(buffers[index].position());
				buffers[index].position(position);
			}

			reset();
		}

		return i;
	}
	private boolean isFirstFlight() {
		return (this.firstFlight) && (this.peerVersion == ProtocolVersion.SSL20_HELLO)
				&& (this.contentType == 22) && (this.buf[5] == 1)
				&& (this.buf[43] == 0);
	}
	// Rewrites the buffered ClientHello into SSLv2 ClientHello framing.
	private void convertHello(byte[] hello) throws SSLException {
		int i = 34;

		i += 1 + hello[i];

		int j = ((hello[i] & 0xFF) << 8) + (hello[(i + 1)] & 0xFF);

		j /= 2;
		i += 2;

		int k = 0;

		this.count = 11;
		for (int m = 0; m < j; m++) {
			k += appendCipherSuite(hello[(i++)], hello[(i++)]);
		}

		this.buf[2] = 1;
		this.buf[3] = hello[0];
		this.buf[4] = hello[1];

		this.buf[5] = (byte) (k >>> 8);
		this.buf[6] = (byte) k;

		this.buf[7] = 0;
		this.buf[8] = 0;
		this.buf[9] = 0;
		this.buf[10] = 32;

		System.arraycopy(hello, 2, this.buf, this.count, 32);

		this.count += 32;

		this.count -= 2;

		this.buf[0] = (byte) (this.count >>> 8);
		this.buf[0] = (byte) (this.buf[0] | 0x80);
		this.buf[1] = (byte) this.count;
		this.count += 2;
	}
	private int appendCipherSuite(byte high, byte low) {
		this.buf[(this.count++)] = 0;
		this.buf[(this.count++)] = high;
		this.buf[(this.count++)] = low;

		if ((low & 0xFF) <= 10) {
			if (extensionIds[low] == -1) {
				return 3;
			}

			this.buf[(this.count++)] = (byte) extensionIds[low];
			this.buf[(this.count++)] = 0;
			this.buf[(this.count++)] = (byte) extensionLengths[low];
			return 6;
		}

		return 3;
	}
	boolean hasRoomFor(int limit, CipherState mac, BlockCipher cipher) {
		int i = mac.macLength();
		int j = cipher.encryptedSize(this.count - 5 + i)
				+ 5;

		if (j <= limit) {
			return true;
		}

		return false;
	}
	// Decodes a string masked with a repeating five-character XOR key.
	private static String unpackText(String text) {
		char[] result = text.toCharArray();
		int length = result.length;
		int j = 0;
		do {
			result[j] = (char) (result[j] ^ (j % 5 == 0 ?'\u000e' :j % 5 == 1 ?'M' :j % 5 == 2 ?'/' :j % 5 == 3 ?'S' : '~'));
			j++;
		} while (j < length);
		return new String(result);
	}
}
