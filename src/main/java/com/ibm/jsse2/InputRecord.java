/*
 * Holds one inbound TLS record at a time in a byte array: the five-byte record header sits at the
 * front and the payload starts at index 5. readRecord fills the header and payload from a stream.
 * Only on the first record it may accept SSLv2 framing, which convertV2Hello rewrites into an
 * equivalent handshake record. Callers then strip protection with decryptRecord and removeTrailer,
 * and read the payload through the stream methods. Bytes between readMark and pos have been read
 * but not yet passed to the Connection; commitRead hands them over.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

final class InputRecord extends ByteArrayInputStream implements Record {
	private Connection session;
	/**
	 * Index of the first payload byte not yet passed to the session through deliverData.
	 */
	private int readMark;
	/**
	 * Stays false until readRecord has taken the first record; while it is false, non-TLS framing
	 * is tried as SSLv2.
	 */
	private boolean handshaking;
	private boolean closed;
	private boolean ready;
	private ProtocolVersion version;
	private static final DebugLogger debug;
	private static final byte[] EMPTY;
	static {
		debug = DebugLogger.getInstance(unpackText(""));
		EMPTY = new byte[] {};
	}
	InputRecord() {
		super(new byte[16665]);
		setVersion(ProtocolVersion.DEFAULT_HELLO);
		// With pos and count both at 5, the stream reports no available bytes until a record is
		// read.
		this.pos = 5;
		this.count = 5;
		this.readMark = this.count;
	}
	void setVersion(ProtocolVersion version) {
		this.version = version;
	}
	ProtocolVersion getVersion() {
		return this.version;
	}
	void clearHandshaking() {
		this.handshaking = false;
	}
	void setHandshaking() {
		this.handshaking = true;
	}
	boolean isReady() {
		return this.ready;
	}
	void setReady(boolean ready) {
		this.ready = ready;
	}
	byte peekContentType() {
		return this.buf[0];
	}
	void setSession(Connection session) {
		this.session = session;
	}
	Connection getSession() {
		return this.session;
	}
	/**
	 * Returns true with no change when there is no MAC. Example: count 53 and MAC length 20 give j
	 * 33, so the MAC is computed over the 28 payload bytes at 5..32 and compared with buf[33..52];
	 * on a match count drops to 33.
	 */
	boolean removeTrailer(CipherState mac) {
		int i = mac.macLength();

		if (i == 0) {
			return true;
		}

		int j = this.count - i;

		// The record is too short to hold a MAC after the header.
		if (j < 5) {
			return false;
		}

		byte[] expected = mac.compute(peekContentType(), this.buf,
				5, j - 5);

		// The CipherState produced a MAC whose length differs from its own macLength.
		if (i != expected.length) {
			throw new RuntimeException(unpackText(""));
		}

		if (!MessageDigest.isEqual(Arrays.copyOfRange(this.buf, j, j + i), expected)) {
			return false;
		}

		this.count -= i;
		return true;
	}
	void decryptRecord(BlockCipher cipher) throws BadPaddingException {
		int i = this.count - 5;

		// Decrypts the payload in place; decrypt returns the plaintext length, so count again
		// marks the payload's end.
		this.count = (5 + cipher.decrypt(this.buf,
				5, i));
	}
	/**
	 * Moving readMark along with pos keeps skipped bytes from ever reaching the session through
	 * commitRead; zero or negative lengths do nothing.
	 */
	void skipBytes(int length) {
		if (length > 0) {
			this.pos += length;
			this.readMark = this.pos;
		}
	}
	void commitRead() {
		int i = this.pos - this.readMark;

		if (i > 0) {
			deliverData(this.buf, this.readMark, i);
			this.readMark = this.pos;
		}
	}
	/**
	 * The session must be set before any delivery, because update is called on it whether or not
	 * debug output is on.
	 */
	private void deliverData(byte[] data, int offset, int length) {
		if ((debug != null)
				&& (DebugLogger
						.isOn(unpackText("")))) {
			try {
				HexDumpEncoder encoder = new HexDumpEncoder();

				System.out.println(
						unpackText("") + length);
				ByteArrayOutputStream dump = new ByteArrayOutputStream();

				encoder.encodeBuffer(new ByteArrayInputStream(data, offset,
						length),
						dump);
				System.out.println(dump
						.toString(unpackText("")));
			} catch (IOException ignored) {
			}
		}
		this.session.update(data, offset, length);
	}
	/**
	 * Example: pos 10 and count 30 move 20 unread bytes to 5..24, making count 25; if other has 15
	 * available, i is 40 and those bytes land at 25..39.
	 */
	public void appendFrom(InputRecord other) throws IOException {
		commitRead();
		int i;
		if (this.pos > 5) {
			i = this.count - this.pos;

			if (i != 0) {
				System.arraycopy(this.buf, this.pos, this.buf,
						5, i);
			}
			this.pos = 5;
			this.readMark = this.pos;
			this.count = (5 + i);
		}

		// The buffer grows when needed, keeping the header and payload already held.
		i = other.available() + this.count;
		if (this.buf.length < i) {
			byte[] grown = new byte[i];

			System.arraycopy(this.buf, 0, grown, 0, this.count);

			this.buf = grown;
		}

		System.arraycopy(other.buf, other.pos, this.buf,
				this.count, i - this.count);
		this.count = i;

		// Shifts readMark by other's gap between readMark and pos, then sets other.pos to its
		// count so other reports nothing left.
		int j = other.readMark - other.pos;
		if (this.pos == 5) {
			this.readMark += j;
			other.pos = other.count;
		} else {
			// Reached when pos is below 5, for example after close.
			throw new SSLProtocolException(
					unpackText(""));
		}
	}
	public void close() {
		this.ready = false;
		// Once closed, readRecord returns without reading.
		this.closed = true;
		this.mark = 0;
		this.pos = 0;
		this.count = 0;
	}
	// Returns the number of bytes read, or the negative read result on end of stream.
	private static int readFully(InputStream in, byte[] buffer,
			int offset, int length) throws IOException {
		int j = 0;
		int i;
		// A single read may return fewer bytes than asked, so it repeats until the range is filled
		// or the stream ends.
		while (j < length) {
			i = in.read(buffer, offset
					+ j, length - j);
			if (i < 0) {
				return i;
			}
			j += i;
		}

		return j;
	}
	public void readRecord(InputStream in, OutputStream out)
			throws IOException {
		if (this.closed) {
			return;
		}

		int i = readFully(in, this.buf, 0, 5);
		SSLException exception;
		if (i == -1)
			throw new EOFException(unpackText(""));
		// A result of -2 is reported as an SSLException caused by BufferUnderflowException.
		if (i == -2) {
			exception = new SSLException("");

			throw ((SSLException) exception
					.initCause(new BufferUnderflowException()));
		}
		if (i != 5) {
			throw new SSLProtocolException(
					unpackText("") + i);
		}

		this.pos = 5;
		this.readMark = this.pos;

		if (!this.handshaking) {
			this.handshaking = true;

			// On the first record, a first byte from 20 to 23 means TLS framing; any other value
			// is tried as SSLv2.
			if ((this.buf[0] >= 20) && (this.buf[0] <= 23))
				readTlsRecord(in, out);
			else {
				readSslv2Record(in, out);
			}
		} else {
			readTlsRecord(in, out);
		}
	}
	private void readTlsRecord(InputStream in, OutputStream out)
			throws IOException {
		ProtocolVersion recordVersion = ProtocolVersion
				.valueOf(this.buf[1], this.buf[2]);

		// Accepts a version at or above MIN whose major number does not exceed MAX.
		if ((recordVersion.value >= ProtocolVersion.MIN.value)
				&& (recordVersion.major <= ProtocolVersion.MAX.major))
		{
			// Big-endian length from bytes 3 and 4; for example, 0x01 and 0x00 give 256.
			this.count = (((this.buf[3] & 0xFF) << 8) + (this.buf[4] & 0xFF));

			if ((this.count < 0) || (this.count > 32767)) {
				throw new SSLProtocolException(
						unpackText("") + this.count
								+ unpackText("")
								+ this.buf.length);
			}

			// The larger array keeps the five header bytes and has exact room for this payload.
			if (this.count > this.buf.length - 5) {
				byte[] grown = new byte[this.count + 5];

				System.arraycopy(this.buf, 0, grown, 0,
						5);

				this.buf = grown;
			}

			int i = readFully(in, this.buf, 5,
					this.count);

			if (i != this.count) {
				SSLException exception = new SSLException(
						unpackText(""));

				if (i < this.count)
					throw ((SSLException) exception
							.initCause(new BufferUnderflowException()));
				else {
					throw exception;
				}
			}
			// count now marks the end of the payload in the buffer.
			this.count += 5;

			if ((debug != null)
					&& (DebugLogger
							.isOn(unpackText("")))) {
				if ((this.count < 0) || (this.count > 16660))
				{
					System.out.println(Thread.currentThread().getName()
							+ unpackText("")
							+ unpackText("")
							+ this.count);
				}

				System.out
						.println(
								Thread.currentThread().getName()
										+ unpackText("")
										+ recordVersion + " "
										+ contentTypeName(peekContentType())
										+ unpackText(
												"")
										+ available());
			}
		} else {
			throw new SSLException(
					unpackText("")
							+ recordVersion);
		}
	}
	private void readSslv2Record(InputStream in, OutputStream out)
			throws IOException {
		// SSLv2 client hello framing: the high bit of byte 0 is set and byte 2 is message type 1;
		// bytes 3 and 4 hold the version.
		if (((this.buf[0] & 0x80) != 0) && (this.buf[2] == 1)) {
			ProtocolVersion helloVersion = ProtocolVersion.valueOf(this.buf[3], this.buf[4]);

			if (helloVersion == ProtocolVersion.SSL20_HELLO) {
				try {
					out.write(EMPTY);
					out.flush();
				} catch (Exception ignored) {
				}
				throw new SSLException(
						unpackText(""));
			}

			// 15-bit length minus the three bytes (2 to 4) already read; 0x80 and 0x2E give 46 - 3
			// = 43 bytes still to read.
			int messageLength = ((this.buf[0] & 0x7F) << 8)
					+ (this.buf[1] & 0xFF) - 3;

			if (messageLength < 0) {
				throw new SSLProtocolException("Invalid V2 record length");
			}

			byte[] message = new byte[messageLength];

			int i = readFully(in, message, 0,
					message.length);
			SSLException exception;
			if (i == -1)
				throw new EOFException(unpackText(""));
			if (i == -2) {
				exception = new SSLException("");

				throw ((SSLException) exception
						.initCause(new BufferUnderflowException()));
			}
			if (i != message.length) {
				throw new SSLProtocolException(
						unpackText(""));
			}

			// The session receives the original SSLv2 bytes, not the converted record.
			deliverData(this.buf, 2, 3);
			deliverData(message, 0, message.length);

			convertV2Hello(message);

			// The converted record is not delivered a second time by commitRead.
			this.readMark = this.count;

			if ((debug != null)
					&& (DebugLogger
							.isOn(unpackText("")))) {
				System.out
						.println(Thread.currentThread().getName()
								+ unpackText("")
								+ contentTypeName(peekContentType())
								+ unpackText(
										"")
								+ available());
			}

			return;
		}
		if (((this.buf[0] & 0x80) != 0) && (this.buf[2] == 4)) {
			throw new SSLException(unpackText(""));
		}

		for (int j = 0; j < EMPTY.length; j++) {
			if (this.buf[j] != EMPTY[j]) {
				throw new SSLException(unpackText(""));
			}
		}

		throw new SSLException(unpackText(""));
	}
	// Rewrites an SSLv2 ClientHello into a handshake record in place.
	private void convertV2Hello(byte[] hello) throws SSLException {
		if (hello.length < 6) {
			throw new SSLProtocolException("Invalid V2 client hello");
		}

		// Handshake record type; bytes 6 to 8 receive the handshake length at the end.
		this.buf[0] = 22;

		this.buf[1] = this.buf[3];
		this.buf[2] = this.buf[4];

		// Handshake message type 1, client hello; bytes 9 and 10 repeat the client version.
		this.buf[5] = 1;

		this.buf[9] = this.buf[1];
		this.buf[10] = this.buf[2];
		this.count = 11;

		int i = ((hello[0] & 0xFF) << 8) + (hello[1] & 0xFF);
		int j = ((hello[2] & 0xFF) << 8) + (hello[3] & 0xFF);

		int k = ((hello[4] & 0xFF) << 8) + (hello[5] & 0xFF);
		int m = 6 + i + j;

		// Checks that the challenge fits in the hello and that the rebuilt message fits in the
		// buffer.
		if ((m + k > hello.length)
				|| (this.count + 32 + 1 + j + 2 + (i / 3) * 2 + 2 > this.buf.length)) {
			throw new SSLProtocolException("Invalid V2 client hello");
		}

		// The challenge becomes the 32-byte random: left-padded with zeros when shorter (k = 16
		// gives 16 zeros and then the challenge) or cut to its last 32 bytes when longer.
		if (k < 32) {
			for (int n = 0; n < 32 - k; n++)
				this.buf[(this.count++)] = 0;
			System.arraycopy(hello, m, this.buf, this.count, k);

			this.count += k;
		} else {
			System.arraycopy(hello, m + (k - 32), this.buf,
					this.count, 32);

			this.count += 32;
		}

		m -= j;
		this.buf[(this.count++)] = (byte) j;

		System.arraycopy(hello, m, this.buf, this.count, j);

		this.count += j;

		m -= i;
		int n = this.count + 2;

		// Only 3-byte specs with a zero first byte are kept, each as its last two bytes. Writing
		// starts at count + 2, leaving room for the 2-byte list length.
		for (int p = 0; p + 2 < i; p += 3) {
			if (hello[(m + p)] == 0) {
				this.buf[(n++)] = hello[(m + p + 1)];
				this.buf[(n++)] = hello[(m + p + 2)];
			}
		}

		int suiteBytes = n - (this.count + 2);
		this.buf[(this.count++)] = (byte) (suiteBytes >>> 8);
		this.buf[(this.count++)] = (byte) suiteBytes;

		this.count += suiteBytes;

		// One compression method, with value 0.
		this.buf[(this.count++)] = 1;
		this.buf[(this.count++)] = 0;

		this.buf[3] = (byte) (this.count - 5);
		this.buf[4] = (byte) (this.count - 5 >>> 8);

		// Handshake body length is the record payload minus the 4-byte handshake header.
		this.buf[6] = 0;
		this.buf[7] = (byte) (this.count - 5 - 4 >>> 8);
		this.buf[8] = (byte) (this.count - 5 - 4);

		// The rebuilt record is now ready to read from the payload start.
		this.pos = 5;
	}
	/**
	 * Gives a label for record types 20 to 23, and for any other type a generic label followed by
	 * the number.
	 */
	static String contentTypeName(int type) {
		switch (type) {
		case 20:
			return unpackText("");
		case 21:
			return unpackText("");
		case 22:
			return unpackText("");
		case 23:
			return unpackText("");
		}
		return unpackText("") + type;
	}
	/**
	 * Example: count 105 and a MAC length of 20 leave 80, so a length of 50 passes but 80 does
	 * not; lengths of 16384 or more always fail.
	 */
	boolean hasRoom(int length, CipherState mac) {
		if (this.count - 5
				- mac.macLength() > length) {
			if (length >= 16384) {
				return false;
			}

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
			result[j] = (char) (result[j] ^ (j % 5 == 0 ? 'X' : j % 5 == 1 ? '\022' : j % 5 == 2 ? 'F' : j % 5 == 3 ? '\025' : 'o'));
			j++;
		} while (j < length);
		return new String(result);
	}
}
