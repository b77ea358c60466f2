package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

import com.ibm.compat.ByteBufferInputStream;
import com.ibm.compat.MultiByteBufferInputStream;

/**
 * SSLEngine protocol handler.
 */
final class SSLEngineImpl extends ProtoSSLEngine implements EngineHost
{
	// SSLEngine states
	private static final int STATE_INITIAL = 1;
	private static final int STATE_ESTABLISHED = 2;
	private static final int STATE_RENEGOTIATING = 3;
	private static final int STATE_APP_PENDING = 4;
	private static final int STATE_RESERVED = 5;
	private static final int STATE_OUTBOUND_CLOSING = 6;
	private static final int STATE_CLOSING = 7;
	private static final int STATE_CLOSED = 8;
	// Buffer sizes
	private static final int APP_BUFFER_SIZE = 16384;
	private static final int PACKET_BUFFER_SIZE = APP_BUFFER_SIZE + 2048;
	// Host and port given to constructor
	private String initialHost;
	private int initialPort;

	/**
	 * Client authentication modes.
	 */
	static final byte CLIENT_AUTH_NONE = 0, CLIENT_AUTH_WANT = 1;

	static final byte CLIENT_AUTH_NEED = 2;
	private int state;
	// Shutdown status
	private boolean closeAlertSent;
	private boolean ccsReceived;
	private boolean inboundClosed;
	private boolean outboundClosed;
	// Saves exception that caused shutdown
	private SSLException pendingException;
	// Client authentication requirement (server mode only)
	private byte clientAuthMode;
	// Settings used by handshaker
	private CipherSuiteList cipherSuites;
	private boolean sessionCreationEnabled = true;
	private boolean serverMode;

	// Peer host and port reported to callers
	private String peerHost;
	private int peerPort = -1;
	private Object lock;
	// Ciphers currently in use
	private CipherState readCipherState;
	private CipherState writeCipherState;
	private BlockCipher readParams;
	private BlockCipher writeParams;

	private EngineConfig context;
	private boolean finishedPending;
	private SessionInfo session;
	private Handshaker handshaker;
	private RecordLayer recordLayer;
	private InboundHandler inboundHandler;
	private OutboundHandler outboundHandler;
	private ProtocolList protocols;
	private ProtocolVersion securityLevel = ProtocolVersion.DEFAULT;

	SSLEngineImpl(EngineConfig config)
	{
		init(config);
	}

	SSLEngineImpl(EngineConfig config, String host, int port)
	{
		initialHost = host;
		initialPort = port;

		init(config);
	}

	/**
	 * Sets client or server mode. Must be called before handshake starts.
	 * 
	 * @param mode
	 *           true for client mode, false for server mode.
	 */
	@Override
	public synchronized void setUseClientMode(boolean mode)
	{
		switch (state)
		{
			case STATE_INITIAL:
				if (!handshaker.isStarted())
				{
					if ((serverMode) != (!mode))
					{
						serverMode = !mode;
						resetHandshaker();
					}
					return;
				}
				throw new IllegalArgumentException(decode(""));
			default:
				if (DebugLogger.isOn(decode(""))) DebugLogger.println(
					DebugLogger.out, decode("") + state);
				throw new IllegalArgumentException(decode(""));
		}

	}

	// Returns true if in initial handshake
	@Override
	public boolean isHandshaking()
	{
		return state == STATE_INITIAL;
	}

	/**
	 * Initializes the connection.
	 */
	private void init(EngineConfig config)
	{
		// Saves the EngineConfig instance
		context = config;
		// Sets the default cipher suites available
		cipherSuites = CipherSuiteList.getDefault();
		// Sets default protocols
		protocols = new ProtocolList(config.defaultProtocols);
		// Initializes the SessionInfo object
		session = SessionInfo.NULL_SESSION;
		// Initializes state
		state = STATE_INITIAL;
		// Initializes cipher states
		readParams = BlockCipher.NULL_CIPHER;
		readCipherState = CipherState.NULL_STATE;
		writeParams = BlockCipher.NULL_CIPHER;
		writeCipherState = CipherState.NULL_STATE;
		// Initializes the write lock
		lock = new Object();
		// Initializes record layer
		recordLayer = new RecordLayer(getPacketBufferSize());
		inboundHandler = new InboundHandler(this);
		outboundHandler = new OutboundHandler(this);
		// Creates the handshake object
		resetHandshaker();
	}

	// Returns a snapshot of the current state
	private synchronized int getState()
	{
		return state;
	}

	/**
	 * Throws an IOException if the connection is ready for application data or closed.
	 */
	@Override
	public void throwIfNotClosed() throws IOException
	{
		if (isReadyForAppData() || getState() == STATE_CLOSED)
		{
			throw new IOException(decode(""));
		}
	}

	@Override
	public void onHandshakeEvent(InputRecord record) throws IOException
	{}


	@Override
	public Object getLock()
	{
		return lock;
	}

	// Updates current state
	private synchronized void setState(int s)
	{
		state = s;
	}

	// Writes an OutputRecord to the record layer
	@Override
	public void writeOutbound(OutputRecord or) throws IOException
	{
		synchronized (lock)
		{
			// Only send if the record holds data
			if (!(or.isEmpty()))
			{
				// Apply the write cipher state
				or.writeMessage(writeCipherState);
				// Encrypt the record
				or.encryptRecord(writeParams);
				// Write the record to the record layer
				or.flushTo(recordLayer);
				// Flush the record layer
				recordLayer.flush();
			}
		}
	}

	/**
	 * Returns true if the connection is ready for application data, false while a handshake is in progress.
	 * 
	 * @throws IOException
	 *            if an earlier fatal error is pending.
	 */
	@Override
	public boolean isReadyForAppData() throws IOException
	{
		switch (getState())
		{
			case STATE_INITIAL:
			case STATE_RENEGOTIATING:
			case STATE_APP_PENDING:
				return false;
			default:
				if (pendingException == null) return true;
				IOException e = new SSLException(decode("") + pendingException);
				e.initCause(pendingException);
				throw e;
		}
	}

	/**
	 * Reads one record from the packets and processes it, copying application data into the destinations.
	 * 
	 * @return ProtoSSLEngineResult containing status of the handshake and the number of bytes consumed and produced respectively
	 */
	private ProtoSSLEngineResult readRecords(InputRecord record, ByteBuffer[] packets, ByteBuffer[] destinations)
		throws IOException
	{
		ProtoSSLEngineResult.Status status = null;
		int totalBytes = 0;
		int bytesConsumed = 0, bytesProduced = 0;
		int maxAppBytes = 0;
		for (int i = 0; i < destinations.length; i++)
			maxAppBytes += destinations[i].remaining();
		InputStream input = null;
		int[] startPositions;
		if (packets.length == 1)
		{
			input = new ByteBufferInputStream(packets[0]);
			startPositions = new int[]
			{ packets[0].position() };
		}
		else
		{
			input = new MultiByteBufferInputStream(packets);
			startPositions = new int[packets.length];
			for (int i = 0; i < packets.length; i++)
				startPositions[i] = packets[i].position();
		}
		if (getState() != STATE_CLOSED)
		{
			// Loads the next input record
			try
			{
				// Mark the record as not ready
				record.setReady(false);
				// Consumes a single record from input stream
				record.readRecord(input, recordLayer);
			}
			catch (SSLHandshakeException e)
			{
				// Send a fatal alert if nothing is pending, otherwise
				// close the inbound side and rethrow
				if (recordLayer.isEmpty())
				{
					fatal((byte) 10, e);
				}
				else
				{
					closeInboundInternal(false);
					throw e;
				}
			}
			catch (SSLException e)
			{
				Throwable t = e.getCause();
				if (t != null && t instanceof BufferUnderflowException)
				{
					for (int i = 0; i < packets.length; i++)
						packets[i].position(startPositions[i]);
					return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
				}
				fatal((byte) 10, e);
			}
			catch (EOFException e)
			{
				SSLException se;
				if (getState() <= STATE_INITIAL)
					se = new SSLHandshakeException(decode(""));
				else se = new SSLProtocolException(decode(""));
				throw se;
			}
			if (record.hasRoom(maxAppBytes, readCipherState))
			{
				for (int i = 0; i < packets.length; i++)
					packets[i].position(startPositions[i]);
				throw (IOException) new IOException().initCause(new BufferOverflowException());
			}
			// Decrypts the record
			try
			{
				record.decryptRecord(readParams);
			}
			catch (BadPaddingException e)
			{
				fatal((byte) 20, decode(""), e);
			}
			// Removes padding and compares the mac
			if (!(record.removeTrailer(readCipherState)))
			{
				// A bad MAC is fatal; the alert depends on the content type
				if (record.peekContentType() == 22)
				{
					fatal((byte) 40, decode(""));
				}
				else
				{
					fatal((byte) 20, decode(""));
				}
			}
			// Process the record according to its content type
			synchronized (this)
			{
				switch (record.peekContentType())
				{
					// Change cipher spec: switches the read cipher state
					case 20:
						if ((state != STATE_INITIAL && state != STATE_RENEGOTIATING) || record.available() != 1
							|| record.read() != 1)
						{
							fatal((byte) 10, new StringBuffer().append(decode(""))
									.append(state).toString());
						}
						updateReadState();
						ccsReceived = true;
						status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
						break;
					// Alert
					case 21:
						if (DebugLogger.isOn(decode(""))) DebugLogger.println(DebugLogger.out,
							decode(""));
						// Handles the alert
						status = handleAlert(record);
						break;
					// Handshake
					case 22:
						if (state == STATE_APP_PENDING || state == STATE_ESTABLISHED)
						{
							// Needed to transition to RENEGOTIATING state
							state = STATE_RENEGOTIATING;
							resetHandshaker();
						}
						// Handshake messages reset the change cipher spec flag
						ccsReceived = false;
						// Performs the handshake steps according to message type
						try
						{
							handshaker.processRecord(record);
						}
						catch (IOException e)
						{
							throw e;
						}
						// Ask handshaker for status and handle it
						status = handshaker.getHandshakeStatus();
						if (status == ProtoSSLEngineResult.Status.HS_FINISHED && !(recordLayer.isEmpty()))
						{
							// Output still pending, so ask for a wrap first
							finishedPending = true;
							status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
						}
						// At end of handshake completed, initializes the
						// final session and handshake objects
						if (status == ProtoSSLEngineResult.Status.HS_FINISHED)
						{
							session = handshaker.getSession();
							handshaker = null;
							state = STATE_ESTABLISHED;
						}
						break;
					// Application data
					case 23:
						if (state == STATE_ESTABLISHED)
						{
							state = STATE_APP_PENDING;
						}
						else if (state == STATE_APP_PENDING || state == STATE_RENEGOTIATING
							|| state == STATE_OUTBOUND_CLOSING || state == STATE_CLOSING)
						{
							// Application data is allowed in these states
						}
						else
						{
							throw new SSLProtocolException(decode("") + state);
						}
						// Application data may not arrive between change
						// cipher spec and finished
						if (ccsReceived)
						{
							throw new SSLProtocolException(
								decode(""));
						}
						// Sets data available in the input stream
						record.setReady(true);
						// Reads records into a buffer array, returning number
						// of bytes written
						int inputBytesAvailable = record.available();
						if (destinations.length == 1)
						{
							if (destinations[0].remaining() < inputBytesAvailable)
							{
								packets[0].position(startPositions[0]);
								throw (IOException) new IOException().initCause(new BufferOverflowException());
							}
							int position = destinations[0].position();
							if (!(destinations[0].isDirect()))
							{
								record.read(destinations[0].array(), position + destinations[0].arrayOffset(), inputBytesAvailable);
							}
							else
							{
								byte[] remaining = new byte[record.available()];
								record.read(remaining, 0, remaining.length);
								destinations[0].put(remaining, 0, remaining.length);
							}
							destinations[0].limit(position + inputBytesAvailable);
							destinations[0].position(position);
							totalBytes += inputBytesAvailable;
							status = ProtoSSLEngineResult.Status.OK;
							bytesProduced = totalBytes;
							break;
						}
						else
						{
							int buffersAllocatedSpace = 0;
							boolean isDirect = false;
							for (int i = 0; i < destinations.length; i++)
							{
								buffersAllocatedSpace += destinations[i].remaining();
							}
							if (buffersAllocatedSpace < inputBytesAvailable)
							{
								for (int i = 0; i < packets.length; i++)
									packets[i].position(startPositions[i]);
								throw (IOException) new IOException().initCause(new BufferOverflowException());
							}
							for (int i = 0; i < destinations.length; i++)
							{
								isDirect = destinations[i].isDirect();
								if (isDirect) break;
							}
							int[] scratchStart = new int[destinations.length];
							for (int i = 0; i < destinations.length; i++)
							{
								scratchStart[i] = destinations[i].position();
							}
							int k = inputBytesAvailable;
							if (!isDirect)
							{
								for (int i = 0; i < destinations.length; i++)
								{
									scratchStart[i] = destinations[i].position();
									int curBufferRemaining = destinations[i].remaining();
									if (curBufferRemaining > k)
									{
										curBufferRemaining = k;
									}
									if (k > 0)
									{
										record.read(destinations[i].array(), scratchStart[i] + destinations[i].arrayOffset(),
											curBufferRemaining);
										destinations[i].limit(scratchStart[i] + curBufferRemaining);
										destinations[i].position(scratchStart[i]);
										totalBytes += curBufferRemaining;
										k -= curBufferRemaining;
									}
									else
									{
										destinations[i].limit(destinations[i].position());
									}
								}
							}
							else
							{
								byte[] scratchBuffer = new byte[record.available()];
								record.read(scratchBuffer, 0, scratchBuffer.length);
								int bufferOffset = 0;
								for (int i = 0; i < destinations.length; i++)
								{
									int curBufferRemaining = destinations[i].remaining();
									scratchStart[i] = destinations[i].position();
									if (scratchBuffer.length - bufferOffset < curBufferRemaining)
									{
										curBufferRemaining = scratchBuffer.length - bufferOffset;
									}
									destinations[i].put(scratchBuffer, bufferOffset, curBufferRemaining);
									bufferOffset += curBufferRemaining;
									totalBytes += curBufferRemaining;
									destinations[i].limit(destinations[i].position());
									destinations[i].position(scratchStart[i]);
								}
							}
						}
						status = ProtoSSLEngineResult.Status.OK;
						bytesProduced = totalBytes;
						break;
					default:
						break;
				}
			}
		}
		for (int i = 0; i < packets.length; i++)
			bytesConsumed += packets[i].position() - startPositions[i];
		return new ProtoSSLEngineResult(status, bytesConsumed, bytesProduced);
	}

	/**
	 * Returns the inbound handler.
	 */
	@Override
	public InboundHandler getInboundHandler()
	{
		return inboundHandler;
	}

	// Resets the handshake mechanism
	private void resetHandshaker()
	{
		if (serverMode)
		{
			handshaker = new ServerHandshaker(this, context, protocols, clientAuthMode);
		}
		else
		{
			handshaker = new ClientHandshaker(this, context, protocols);
		}
		handshaker.forEngine = true;
		// A new handshake has no FINISHED pending yet
		finishedPending = false;
		// Updates the cipher suites field and session creation behavior
		handshaker.enabledCipherSuites = cipherSuites;
		handshaker.setEnableSessionCreation(sessionCreationEnabled);
		if (state == STATE_RENEGOTIATING) handshaker.messageStream.record.setHelloVersion(securityLevel);
	}

	/**
	 * Starts the handshake if it has not been started yet.
	 */
	private synchronized void ensureHandshaker() throws IOException
	{
		switch (state)
		{
			case STATE_INITIAL:
				break;
			case STATE_RENEGOTIATING:
				return;
			case STATE_APP_PENDING:
				resetHandshaker();
				break;
			default:
				throw new SocketException(decode(""));
		}
		// Starts the handshake
		if (!handshaker.isStarted())
		{
			if (handshaker instanceof ClientHandshaker)
			{
				// The client sends the first message immediately
				handshaker.startHandshake();
			}
			else
			{
				if (state != STATE_INITIAL)
				{
					// A server only starts on renegotiation
					handshaker.startHandshake();
					// Flush the handshake output
					handshaker.output.flush();
				}
			}

		}
	}

	// Sends alert messages
	@Override
	public void sendWarning(byte description) throws IOException
	{
		sendAlert((byte) 1, description);
	}

	@Override
	public synchronized void fatal(byte description, String msg) throws SSLException
	{
		fatal(description, msg, null);
	}

	@Override
	public synchronized void fatal(byte description, Throwable err) throws SSLException
	{
		fatal(description, null, err);
	}

	// Main fatal implementation
	@Override
	public synchronized void fatal(byte description, String msg, Throwable err) throws SSLException
	{
		// Invalidates session on any fatal
		session.invalidate();
		// Tries to send an alert, but will not loop if called again
		if (pendingException == null)
		{
			// Close the inbound side
			this.closeInboundInternal(false);
			// Send alert if needed
			try
			{
				sendAlert((byte) 2, description);
			}
			catch (IOException e)
			{
				// Error during alert writing, so close connection
				if (recordLayer.isEmpty())
				{
					forceClose();
				}
			}
			// Choose which exception to throw
			if (err instanceof SSLException)
			{
				pendingException = (SSLException) err;
			}
			else
			{
				pendingException = Alerts.getSSLException(description, err, msg);
			}
		}
		else
		{
			// Recursive fatal occurred, so force close
			forceClose();
		}
		throw pendingException;
	}

	// Closes the connection without sending an alert
	void forceClose()
	{
		if (DebugLogger.isOn(decode(""))) DebugLogger.println(DebugLogger.out,
			decode(""));
		closeInboundInternal(false);
		closeOutboundInternal(false);
		state = STATE_CLOSED;
	}

	// Sends the alert specified
	private void sendAlert(byte level, byte alert) throws IOException
	{
		if (state >= STATE_CLOSED)
		{
			return;
		}
		// Record of content type alert
		OutputRecord r = new OutputRecord((byte) 21);
		boolean loggingEnabled = DebugLogger.isOn(decode(""));
		if (loggingEnabled)
		{
			DebugLogger.println(DebugLogger.out, new StringBuffer().append(getThreadName()).append(
				decode("")).append(securityLevel).append(
				decode("")).toString());
			// Level 2 is fatal, level 1 is warning
			if (level == 2)
			{
				DebugLogger.print(DebugLogger.out, decode(""));
			}
			else
				if (level == 1)
				{
					DebugLogger.print(DebugLogger.out, decode(""));
				}
				else
				{
					DebugLogger.print(DebugLogger.out, new StringBuffer().append(decode("")).append(0xff & level).append(
						decode("")).toString());
				}
			DebugLogger
				.println(DebugLogger.out, new StringBuffer().append(decode("")).append(Alerts.alertDescription(alert)).toString());
		}
		r.write(level);
		r.write(alert);
		try
		{
			writeOutbound(r);
		}
		catch (IOException e)
		{
			if (loggingEnabled)
				DebugLogger.println(DebugLogger.out, new StringBuffer().append(decode("")).append(e).toString());
			throw e;
		}
		closeAlertSent = true;
	}

	// Sets the cipher state for reading
	private void updateReadState() throws SSLException
	{
		if (state != STATE_INITIAL && state != STATE_RENEGOTIATING)
		{
			throw new SSLProtocolException(decode(""));
		}
		try
		{
			readParams = handshaker.newReadParams();
			readCipherState = handshaker.newReadCipherState();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw (SSLException) new SSLException(decode("")).initCause(e);
		}
	}

	// Sets the cipher state for writing
	@Override
	public void updateWriteState() throws SSLException
	{
		if (state != STATE_INITIAL && state != STATE_RENEGOTIATING)
		{
			throw new SSLProtocolException(decode(""));
		}
		try
		{
			writeParams = handshaker.newWriteParams();
			writeCipherState = handshaker.newWriteCipherState();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw (SSLException) new SSLException(decode("")).initCause(e);
		}
	}

	public synchronized void setSecurityLevel(ProtocolVersion level)
	{
		securityLevel = level;
		outboundHandler.record.setRecordVersion(level);
	}

	// Returns the current session info
	@Override
	public SSLSession getSession()
	{
		synchronized (this)
		{
			return session;
		}
	}

	@Override
	public synchronized void setNeedClientAuth(boolean b)
	{
		clientAuthMode = (b ? CLIENT_AUTH_NEED : CLIENT_AUTH_NONE);
		// Updates existing handshaker only if
		// 1) The object exists
		// 2) It is a server handshaker
		// 3) It has not been started yet
		if (handshaker != null && handshaker instanceof ServerHandshaker && !handshaker.isStarted())
		{
			((ServerHandshaker) handshaker).setClientAuth(clientAuthMode);
		}
	}

	@Override
	public synchronized boolean getNeedClientAuth()
	{
		return clientAuthMode == CLIENT_AUTH_NEED;
	}

	@Override
	public synchronized void setWantClientAuth(boolean b)
	{
		clientAuthMode = (b ? CLIENT_AUTH_WANT : CLIENT_AUTH_NONE);
		// Updates existing handshaker only if
		// 1) The object exists
		// 2) It is a server handshaker
		// 3) It has not been started yet
		if (handshaker != null && handshaker instanceof ServerHandshaker && !handshaker.isStarted())
		{
			((ServerHandshaker) handshaker).setClientAuth(clientAuthMode);
		}
	}

	@Override
	public synchronized boolean getWantClientAuth()
	{
		return clientAuthMode == CLIENT_AUTH_WANT;
	}

	@Override
	public synchronized boolean getUseClientMode()
	{
		return !serverMode;
	}

	@Override
	public String[] getSupportedCipherSuites()
	{
		CipherSuiteList.initialize();
		return CipherSuiteList.getSupported().toStringArray();
	}

	@Override
	public synchronized void setEnabledCipherSuites(String[] suites)
	{
		cipherSuites = new CipherSuiteList(suites);
		// Update cipher suites on existing handshaker
		if (handshaker != null && !handshaker.isStarted())
		{
			handshaker.enabledCipherSuites = cipherSuites;
		}
	}

	@Override
	public synchronized String[] getEnabledCipherSuites()
	{
		return cipherSuites.toStringArray();
	}

	@Override
	public String[] getSupportedProtocols()
	{
		return ProtocolList.getSupported().toStringArray();
	}

	@Override
	public synchronized void setEnabledProtocols(String[] protocols)
	{
		this.protocols = new ProtocolList(protocols);
		// Update protocols on existing handshaker
		if (handshaker != null && !handshaker.isStarted())
		{
			handshaker.setEnabledProtocols(this.protocols);
		}
	}

	@Override
	public synchronized String[] getEnabledProtocols()
	{
		return protocols.toStringArray();
	}

	/**
	 * Returns thread's name for debug output.
	 */
	private static String getThreadName()
	{
		return Thread.currentThread().getName();
	}

	/**
	 * This method is called in order to start the handshake process.
	 */
	@Override
	public void beginHandshake()
	{
		switch (state)
		{
			case STATE_ESTABLISHED:
			case STATE_APP_PENDING:
				// Start a renegotiation with a new handshaker
				state = STATE_RENEGOTIATING;
				resetHandshaker();
				break;
			case STATE_OUTBOUND_CLOSING:
			case STATE_CLOSING:
			case STATE_CLOSED:
				throw new IllegalStateException(decode(""));
		}
	}

	/**
	 * Wraps outgoing application data or pending handshake data into the output buffer.
	 * 
	 * @return ProtoSSLEngineResult produced
	 */
	@Override
	public ProtoSSLEngineResult wrap(ByteBuffer data, ByteBuffer output) throws SSLException, ReadOnlyBufferException
	{
		if (data != null)
		{
			if (state == STATE_ESTABLISHED)
			{
				state = STATE_APP_PENDING;
			}
			else
				if (state == STATE_INITIAL)
				{
					throw new SSLProtocolException(decode(""));
				}
		}
		if (output == null)
		{
			throw new NullPointerException();
		}
		if (output.isReadOnly())
		{
			throw new ReadOnlyBufferException();
		}
		ProtoSSLEngineResult result = null;
		int totalBytes = 0;
		ProtoSSLEngineResult.Status status = null;
		switch (state)
		{
			case STATE_OUTBOUND_CLOSING:
				if (!outboundClosed && data != null && data.remaining() != 0)
				{
					try
					{
						result = writeRecords(new ByteBuffer[]
						{ data }, new ByteBuffer[]
						{ output });
					}
					catch (BufferOverflowException e)
					{
						if (DebugLogger.isOn(decode("")))
						{
							DebugLogger.print(DebugLogger.out, decode("") + e.toString());
							e.printStackTrace();
						}
						result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
					}
					break;
				}
				// Falls through
			case STATE_CLOSING:
				if (!(recordLayer.isEmpty()))
				{
					try
					{
						totalBytes = recordLayer.drainTo(output);
					}
					catch (IOException e)
					{
						if (DebugLogger.isOn(decode("")))
						{
							DebugLogger.print(DebugLogger.out, decode("") + e.toString());
							e.printStackTrace();
						}
						forceClose();
						throw (SSLException) new SSLException(e.toString()).initCause(e);
					}
					if (!(recordLayer.isEmpty()))
					{
						status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					}
					else
					{
						forceClose();
						status = ProtoSSLEngineResult.Status.CLOSED;
					}
					result = new ProtoSSLEngineResult(status, 0, totalBytes);
				}
				else
				{
					forceClose();
					result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
				}
				break;
			case STATE_CLOSED:
				result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
				break;
			case STATE_INITIAL:
			case STATE_RENEGOTIATING:
				// Attempt to write data
				if (data != null)
				{
					try
					{
						result = writeRecords(new ByteBuffer[]
						{ data }, new ByteBuffer[]
						{ output });
					}
					catch (BufferOverflowException e)
					{
						if (DebugLogger.isOn(decode("")))
						{
							DebugLogger.print(DebugLogger.out, decode("") + e.toString());
							e.printStackTrace();
						}
						result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
					}
					break;
				}
				if (handshaker != null && handshaker.isStarted())
				{
					if (!(recordLayer.isEmpty()))
					{
						try
						{
							totalBytes = recordLayer.drainTo(output);
						}
						catch (IOException e)
						{
							if (DebugLogger.isOn(decode("")))
							{
								DebugLogger.print(DebugLogger.out, decode("") + e.toString());
								e.printStackTrace();
							}
							if (e.getCause() instanceof BufferOverflowException)
							{
								return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
							}
							handleException(e);
						}
						if (!(recordLayer.isEmpty()))
						{
							status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
						}
						else
							if (finishedPending)
							{
								status = ProtoSSLEngineResult.Status.HS_FINISHED;
								session = handshaker.getSession();
								handshaker = null;
								state = STATE_ESTABLISHED;
							}
							else
								try
								{
									status = handshaker.getHandshakeStatus();
									if (status == ProtoSSLEngineResult.Status.HS_FINISHED)
									{
										finishedPending = true;
										status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
									}
								}
								catch (IOException e)
								{
									if (DebugLogger.isOn(decode("")))
									{
										DebugLogger.print(DebugLogger.out, decode("")
											+ e.toString());
										e.printStackTrace();
									}
									handleException(e);
								}
						result = new ProtoSSLEngineResult(status, 0, totalBytes);
						break;
					}
					try
					{
						status = handshaker.processWrap();
						totalBytes = recordLayer.drainTo(output);
						if (status == ProtoSSLEngineResult.Status.HS_FINISHED && !(recordLayer.isEmpty()))
						{
							// If FINISHED and there was a pending record,
							// return HS_WRAP, otherwise, return status from hs
							status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
							// Flag set to true to indicate FINISHED pending
							finishedPending = true;
						}
					}
					catch (IOException e)
					{
						if (DebugLogger.isOn(decode("")))
						{
							DebugLogger.print(DebugLogger.out, decode("") + e.toString());
							e.printStackTrace();
						}
						if (e.getCause() instanceof BufferOverflowException)
						{
							return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
						}
						handleException(e);
					}
					result = new ProtoSSLEngineResult(status, 0, totalBytes);
					break;
				}
				else
					// No handshaker running, so start one
					try
					{
						restartHandshake();
						totalBytes = recordLayer.drainTo(output);
						result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, totalBytes);
						break;
					}
					catch (IOException e)
					{
						if (DebugLogger.isOn(decode("")))
						{
							DebugLogger.print(DebugLogger.out, decode("") + e.toString());
							e.printStackTrace();
						}
						if (e.getCause() instanceof BufferOverflowException)
						{
							result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
							break;
						}
						handleException(e);
						break;
					}
			case STATE_APP_PENDING:
				try
				{
					result = writeRecords(data == null ? new ByteBuffer[0] : new ByteBuffer[]
					{ data }, new ByteBuffer[]
					{ output });
				}
				catch (BufferOverflowException e)
				{
					result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
					break;
				}
				break;
			case STATE_ESTABLISHED:
			default:
				// Nothing to wrap
				result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, 0, 0);
				break;
		}
		if (DebugLogger.isOn(decode(""))) DebugLogger.println(DebugLogger.out,
			new StringBuffer().append(decode("")).append(result.inBytesConsumed()).append(
				decode("")).append(result.outBytesProduced()).append(decode("")).append(result.getStatus())
				.toString());
		return result;
	}

	/**
	 * Wraps outgoing application data or pending handshake data into the output buffers.
	 * 
	 * @return ProtoSSLEngineResult produced
	 */
	@Override
	public ProtoSSLEngineResult wrap(ByteBuffer[] data, ByteBuffer[] output) throws SSLException, ReadOnlyBufferException
	{
		boolean dataPresent = false;
		ProtoSSLEngineResult result = null;
		int totalBytes = 0;
		ByteBuffer[] buf = data;
		if (data != null && data.length > 0)
		{
			// Check whether any buffer has data
			for (int i = 0; i < data.length; i++)
				if (data[i] != null && data[i].hasRemaining())
				{
					dataPresent = true;
					break;
				}
			if (dataPresent)
			{
				// Drop null buffers
				int j = 0;
				for (int i = 0; i < data.length; i++)
					if (data[i] != null)
					{
						j++;
					}
				if (j < data.length)
				{
					buf = new ByteBuffer[j];
					for (int i = 0, k = 0; i < data.length; i++, k++)
					{
						if (data[i] != null)
						{
							buf[k] = data[i];
						}
						else
						{
							k--;
						}
					}
				}
				if (state == STATE_ESTABLISHED)
				{
					state = STATE_APP_PENDING;
				}
				else
					if (state == STATE_INITIAL)
					{
						throw new SSLProtocolException(decode(""));
					}
			}
		}
		if (output == null || output.length == 0)
		{
			throw new NullPointerException();
		}
		ProtoSSLEngineResult.Status status = null;
		for (int i = 0; i < output.length; i++)
		{
			if (output[i] == null)
			{
				throw new NullPointerException();
			}
			if (output[i].isReadOnly())
			{
				throw new ReadOnlyBufferException();
			}
		}
		switch (state)
		{
			case STATE_OUTBOUND_CLOSING:
				if (!outboundClosed && dataPresent)
				{
					try
					{
						result = writeRecords(buf, output);
					}
					catch (BufferOverflowException e)
					{
						if (DebugLogger.isOn(decode("")))
						{
							DebugLogger.print(DebugLogger.out, decode("") + e.toString());
							e.printStackTrace();
						}
						result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
					}
					break;
				}
			case STATE_CLOSING:
				if (!(recordLayer.isEmpty()))
				{
					try
					{
						totalBytes = recordLayer.drainTo(output);
					}
					catch (IOException e)
					{
						if (DebugLogger.isOn(decode("")))
						{
							DebugLogger.print(DebugLogger.out, decode("") + e.toString());
							e.printStackTrace();
						}
						if (e.getCause() instanceof BufferOverflowException)
						{
							return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
						}
						forceClose();
						throw (SSLException) new SSLException(e.toString()).initCause(e);
					}
					if (!(recordLayer.isEmpty()))
					{
						status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					}
					else
					{
						forceClose();
						status = ProtoSSLEngineResult.Status.CLOSED;
					}
					result = new ProtoSSLEngineResult(status, 0, totalBytes);
				}
				else
				{
					forceClose();
					result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
				}
				break;
			case STATE_CLOSED:
				result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
				break;
			case STATE_INITIAL:
			case STATE_RENEGOTIATING:
				if (dataPresent)
				{
					// has data
					try
					{
						result = writeRecords(buf, output);
					}
					catch (BufferOverflowException e)
					{
						if (DebugLogger.isOn(decode("")))
						{
							DebugLogger.print(DebugLogger.out, decode("") + e.toString());
							e.printStackTrace();
						}
						result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
					}
					break;
				}
				if (handshaker != null && handshaker.isStarted())
				{
					if (!(recordLayer.isEmpty()))
					{
						try
						{
							totalBytes = recordLayer.drainTo(output);
						}
						catch (IOException e)
						{
							if (DebugLogger.isOn(decode("")))
							{
								DebugLogger.print(DebugLogger.out, decode("") + e.toString());
								e.printStackTrace();
							}
							if (e.getCause() instanceof BufferOverflowException)
							{
								return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
							}
							handleException(e);
						}
						if (!(recordLayer.isEmpty()))
						{
							status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
						}
						else
							if (finishedPending)
							{
								status = ProtoSSLEngineResult.Status.HS_FINISHED;
								session = handshaker.getSession();
								handshaker = null;
								state = STATE_ESTABLISHED;
							}
							else
								try
								{
									status = handshaker.getHandshakeStatus();
									if (status == ProtoSSLEngineResult.Status.HS_FINISHED)
									{
										finishedPending = true;
										status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
									}
								}
								catch (IOException e)
								{
									if (DebugLogger.isOn(decode("")))
									{
										DebugLogger.print(DebugLogger.out, decode("")
											+ e.toString());
										e.printStackTrace();
									}
									handleException(e);
								}
						result = new ProtoSSLEngineResult(status, 0, totalBytes);
						break;
					}
					try
					{
						status = handshaker.processWrap();
						totalBytes = recordLayer.drainTo(output);
						if (status == ProtoSSLEngineResult.Status.HS_FINISHED && !(recordLayer.isEmpty()))
						{
							// If FINISHED and there was a pending record,
							// return HS_WRAP, otherwise, return status from hs
							status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
							// Flag set to true to indicate FINISHED pending
							finishedPending = true;
						}
					}
					catch (IOException e)
					{
						if (DebugLogger.isOn(decode("")))
						{
							DebugLogger.print(DebugLogger.out, decode("") + e.toString());
							e.printStackTrace();
						}
						if (e.getCause() instanceof BufferOverflowException)
						{
							return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
						}
						handleException(e);
					}
					result = new ProtoSSLEngineResult(status, 0, totalBytes);
					break;
				}
				else
					// No handshaker running, so start one
					try
					{
						restartHandshake();
						totalBytes = recordLayer.drainTo(output);
						result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, totalBytes);
						break;
					}
					catch (IOException e)
					{
						if (DebugLogger.isOn(decode("")))
						{
							DebugLogger.print(DebugLogger.out, decode("") + e.toString());
							e.printStackTrace();
						}
						if (e.getCause() instanceof BufferOverflowException)
						{
							result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
							break;
						}
						handleException(e);
						break;
					}
			case STATE_APP_PENDING:
				if (dataPresent)
				{
					try
					{
						result = writeRecords(buf, output);
					}
					catch (BufferOverflowException e)
					{
						if (DebugLogger.isOn(decode("")))
						{
							DebugLogger.print(DebugLogger.out, decode("") + e.toString());
							e.printStackTrace();
						}
						result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
					}
				}
				else
				{
					result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, 0, 0);
				}
				break;
			case STATE_ESTABLISHED:
			default:
				// Nothing to wrap
				result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, 0, 0);
				break;
		}
		if (DebugLogger.isOn(decode(""))) DebugLogger.println(DebugLogger.out,
			new StringBuffer().append(decode("")).append(result.inBytesConsumed()).append(
				decode("")).append(result.outBytesProduced()).append(decode("")).append(result.getStatus())
				.toString());
		return result;
	}

	/**
	 * Unwraps incoming records into application data.
	 * 
	 * @return ProtoSSLEngineResult produced
	 */
	@Override
	public ProtoSSLEngineResult unwrap(ByteBuffer data, ByteBuffer output) throws SSLException, ReadOnlyBufferException
	{
		ProtoSSLEngineResult result = null;
		switch (state)
		{
			case STATE_CLOSED:
				return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
			case STATE_OUTBOUND_CLOSING:
			case STATE_CLOSING:
				if ((inboundClosed) || data == null || data.remaining() == 0)
				{
					if (!(recordLayer.isEmpty()))
					{
						return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
					}
					else
					{
						forceClose();
						return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
					}
				}
		}
		if (data == null || data.remaining() == 0)
		{
			if (state != STATE_INITIAL)
			{
				return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
			}
			if (!(recordLayer.isEmpty()))
			{
				return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
			}
			else
			{
				// Report the handshaker's status
				try
				{
					return new ProtoSSLEngineResult(handshaker.getHandshakeStatus(), 0, 0);
				}
				catch (IOException e)
				{
					if (DebugLogger.isOn(decode("")))
					{
						DebugLogger.print(DebugLogger.out, decode("") + e.toString());
						e.printStackTrace();
					}
					handleException(e);
				}
			}
		}
		if (output != null && output.isReadOnly())
		{
			throw new ReadOnlyBufferException();
		}
		try
		{
			if (DebugLogger.isOn(decode(""))) DebugLogger.println(DebugLogger.out, decode(""));
			result = readRecords(inboundHandler.record, new ByteBuffer[]
			{ data }, output == null ? new ByteBuffer[0] : new ByteBuffer[]
			{ output });
		}
		catch (IOException e)
		{
			if (DebugLogger.isOn(decode("")))
			{
				DebugLogger.print(DebugLogger.out, decode("") + e.toString());
				e.printStackTrace();
			}
			Throwable t = e.getCause();
			if (t != null)
			{
				if (t instanceof BufferOverflowException)
				{
					return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
				}
				else
				{
					handleException(e);
				}
			}
			else
			{
				handleException(e);
			}
		}
		if (DebugLogger.isOn(decode(""))) DebugLogger.println(DebugLogger.out,
			new StringBuffer().append(decode("")).append(result.inBytesConsumed()).append(
				decode("")).append(result.outBytesProduced()).append(decode("")).append(result.getStatus())
				.toString());
		return result;
	}

	/**
	 * Unwraps incoming records into application data spread over the output buffers.
	 * 
	 * @return ProtoSSLEngineResult produced
	 */
	@Override
	public ProtoSSLEngineResult unwrap(ByteBuffer[] data, ByteBuffer[] output) throws SSLException, ReadOnlyBufferException
	{
		boolean dataEmpty = false;
		ByteBuffer[] buf = data;
		ProtoSSLEngineResult result = null;
		if (data == null || data.length == 0)
			dataEmpty = true;
		else
		{
			for (int i = 0; i < data.length; i++)
				if (data[i] != null && data[i].remaining() != 0)
				{
					dataEmpty = false;
					break;
				}
				else
				{
					dataEmpty = true;
				}
			if (!dataEmpty)
			{
				// Drop null buffers
				int j = 0;
				for (int i = 0; i < data.length; i++)
					if (data[i] != null)
					{
						j++;
					}
				if (j < data.length)
				{
					buf = new ByteBuffer[j];
					for (int i = 0, k = 0; i < data.length; i++, k++)
					{
						if (data[i] != null)
						{
							buf[k] = data[i];
						}
						else
						{
							k--;
						}
					}
				}
			}
		}
		switch (state)
		{
			case STATE_CLOSED:
				return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
			case STATE_OUTBOUND_CLOSING:
			case STATE_CLOSING:
				if ((inboundClosed) || (dataEmpty))
				{
					if (!(recordLayer.isEmpty()))
					{
						return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
					}
					else
					{
						forceClose();
						return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
					}
				}
		}
		if (dataEmpty)
		{
			if (state != STATE_INITIAL)
			{
				return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
			}
			if (!(recordLayer.isEmpty()))
			{
				return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
			}
			else
			{
				// Report the handshaker's status
				try
				{
					return new ProtoSSLEngineResult(handshaker.getHandshakeStatus(), 0, 0);
				}
				catch (IOException e)
				{
					if (DebugLogger.isOn(decode("")))
					{
						DebugLogger.print(DebugLogger.out, decode("") + e.toString());
						e.printStackTrace();
					}
					handleException(e);
				}
			}
		}
		if (output != null)
		{
			for (int i = 0; i < output.length; i++)
			{
				if (output[i].isReadOnly())
				{
					throw new ReadOnlyBufferException();
				}
			}
		}
		try
		{
			if (DebugLogger.isOn(decode(""))) DebugLogger.println(DebugLogger.out, decode(""));
			result = readRecords(inboundHandler.record, buf, output);
		}
		catch (IOException e)
		{
			if (DebugLogger.isOn(decode("")))
			{
				DebugLogger.print(DebugLogger.out, decode("") + e.toString());
				e.printStackTrace();
			}
			if (e.getCause() instanceof BufferOverflowException)
			{
				return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
			}
			else
			{
				handleException(e);
			}
		}
		if (DebugLogger.isOn(decode(""))) DebugLogger.println(DebugLogger.out,
			new StringBuffer().append(decode("")).append(result.inBytesConsumed()).append(
				decode("")).append(result.outBytesProduced()).append(decode("")).append(result.getStatus())
				.toString());
		return result;
	}

	/**
	 * Returns the handshaker's next delegated task, or null if there is no handshaker.
	 * 
	 * @return Runnable task delegated
	 */
	@Override
	public Runnable getDelegatedTask()
	{
		if (handshaker != null)
		{
			return handshaker.getDelegatedTask();
		}
		else
			return null;

	}

	/**
	 * Creates a new handshaker and starts it.
	 */
	private void restartHandshake() throws IOException
	{
		resetHandshaker();
		if (handshaker instanceof ClientHandshaker)
		{
			// The client sends the first message immediately
			handshaker.startHandshake();
		}
		else
		{
			if (state != STATE_INITIAL)
			{
				// A server only starts on renegotiation
				handshaker.startHandshake();
				// Flush the handshake output
				handshaker.output.flush();
			}
		}
	}

	/**
	 * Returns the peer's host component, if available.
	 * 
	 * @see javax.net.ssl.SSLEngine#getPeerHost()
	 * @return the peer's host component
	 */
	@Override
	public String getPeerHost()
	{
		return peerHost;
	}

	/**
	 * Returns the peer's port component.
	 * 
	 * @see javax.net.ssl.SSLEngine#getPeerPort()
	 * @return the peer's port component
	 */
	@Override
	public int getPeerPort()
	{
		return peerPort;
	}

	/**
	 * Returns true if the inbound side has been closed.
	 * 
	 * @see javax.net.ssl.SSLEngine#isInboundDone()
	 * @return true if the inbound side has been closed
	 */
	@Override
	public boolean isInboundDone()
	{
		return inboundClosed;
	}

	/**
	 * Returns true once the engine is fully closed.
	 * 
	 * @see javax.net.ssl.SSLEngine#isOutboundDone()
	 * @return true if the engine is closed
	 */
	@Override
	public boolean isOutboundDone()
	{
		if (state == STATE_CLOSED)
		{
			outboundClosed = true;
			return true;
		}
		return false;
	}

	/**
	 * Causes the outbound side of the SSLEngine to close, sending a close_notify alert if none was sent yet.
	 * 
	 * @see javax.net.ssl.SSLEngine#closeOutbound()
	 */
	@Override
	public void closeOutbound()
	{
		closeOutboundInternal(true);
	}

	private void closeOutboundInternal(boolean sendAlert)
	{
		if (!outboundClosed)
		{
			if (state == STATE_INITIAL)
			{
				state = STATE_CLOSING;
			}
			else
			{
				state = STATE_OUTBOUND_CLOSING;
			}
			outboundClosed = true;
			// Warning level close_notify alert
			if (sendAlert & !closeAlertSent) try
			{
				sendAlert((byte) 1, (byte) 0);
			}
			catch (IOException e)
			{}
		}
	}

	/**
	 * Causes the inbound side of the SSLEngine to close, sending a close_notify alert if none was sent yet.
	 * 
	 * @see javax.net.ssl.SSLEngine#closeInbound()
	 */
	@Override
	public void closeInbound()
	{
		closeInboundInternal(true);
	}

	private void closeInboundInternal(boolean sendAlert)
	{
		if (!inboundClosed)
		{
			if (state == STATE_INITIAL)
			{
				state = STATE_CLOSING;
			}
			else
			{
				state = STATE_OUTBOUND_CLOSING;
			}
			inboundClosed = true;
			// Warning level close_notify alert
			if (sendAlert & !closeAlertSent) try
			{
				sendAlert((byte) 1, (byte) 0);
			}
			catch (IOException e)
			{}
		}
	}

	/**
	 * Controls whether new sessions may be established by this engine. Applies to a handshaker that has not been
	 * started yet.
	 * 
	 * @param enable
	 *           This argument controls whether sessions may be established.
	 */
	@Override
	public synchronized void setEnableSessionCreation(boolean enable)
	{
		sessionCreationEnabled = enable;
		if (handshaker != null && !handshaker.isStarted())
		{
			handshaker.setEnableSessionCreation(sessionCreationEnabled);
		}
	}

	/**
	 * Returns true if the engine is allowed to establish new sessions.
	 * 
	 * @return true if future handshaking will be able to establish new connections; else false
	 */
	@Override
	public synchronized boolean getEnableSessionCreation()
	{
		return sessionCreationEnabled;
	}

	/**
	 * Returns the buffer size for packets.
	 * 
	 * @return the size of the buffer for bytes after protocol, encryption and cipher are applied to it
	 */
	@Override
	public int getPacketBufferSize()
	{
		return PACKET_BUFFER_SIZE;
	}

	/**
	 * Returns the buffer size for application data.
	 * 
	 * @return the size of the buffer for plain application data
	 */
	@Override
	public int getApplicationBufferSize()
	{
		return APP_BUFFER_SIZE;
	}

	/**
	 * Handles a received alert. A warning close_notify closes the engine, other warnings go to the handshaker, and
	 * fatal alerts end the connection.
	 * 
	 * @param input
	 *           inputRecord object that contains alert level and description.
	 */
	private ProtoSSLEngineResult.Status handleAlert(InputRecord input) throws IOException
	{
		ProtoSSLEngineResult.Status status = null;
		// First byte is the alert level
		byte level = (byte) input.read();
		// Second byte is the alert description
		byte description = (byte) input.read();
		if (description == -1)
		{
			fatal((byte) 47, decode(""));
		}
		boolean debugLoggingEnabled = DebugLogger.isOn(decode(""));
		if (debugLoggingEnabled)
		{
			DebugLogger.print(DebugLogger.out, getThreadName());
			DebugLogger.print(DebugLogger.out, new StringBuffer().append(decode("")).append(securityLevel).append(
				decode("")).toString());
			if (level == 2)
			{
				DebugLogger.print(DebugLogger.out, decode(""));
			}
			else
				if (level == 1)
				{
					DebugLogger.print(DebugLogger.out, decode(""));
				}
				else
				{
					DebugLogger.print(DebugLogger.out, new StringBuffer().append(decode("")).append(level & 0xff).append(
						decode("")).toString());
				}
			DebugLogger.println(DebugLogger.out, Alerts.alertDescription(description));
		}
		// Warning level
		if (level == 1)
		{
			// close_notify
			if (description == 0)
			{

				if (state == STATE_INITIAL)
				{
					fatal((byte) 10, decode(""));
				}
				else
				{
					forceClose();
					status = ProtoSSLEngineResult.Status.CLOSED;
				}
			}
			else
			{
				if (handshaker != null)
				{
					handshaker.handleWarning(description);
				}
			}
		}
		else
		{
			String message = new StringBuffer().append(
				decode("")).append(Alerts.alertDescription(description)).toString();
			if (pendingException == null)
			{
				pendingException = Alerts.createSSLException(description, message);
			}
			fatal((byte) 10, message);
		}
		return status;
	}

	@Override
	public void onStateChange(boolean inHandShake) throws IOException
	{}


	@Override
	public String getHost()
	{
		return getPeerHost();
	}

	@Override
	public int getPort()
	{
		return getPeerPort();
	}

	@Override
	public int getLocalPort()
	{
		return -1;
	}

	@Override
	public void close()
	{
		forceClose();
	}

	@Override
	public String getPeerAddress()
	{
		try
		{
			return InetAddress.getByName(getHost()).getHostAddress();
		}
		catch (UnknownHostException e)
		{
			return null;
		}
	}

	/**
	 * Turns an exception into a fatal alert while the engine is open; once closing or closed it is rethrown as an
	 * SSLException.
	 * 
	 * @param e
	 *           Exception to examine
	 */
	@Override
	public void handleException(Exception e) throws SSLException
	{
		if (state == STATE_OUTBOUND_CLOSING || state == STATE_CLOSING || state == STATE_CLOSED)
		{
			throw (SSLException) new SSLException(e.toString()).initCause(e);
		}
		else
		{
			boolean isSSLException = false;
			if (e instanceof SSLException)
			{
				isSSLException = true;
			}
			else
				if (e instanceof IOException)
				{
					try
					{
						fatal((byte) 10, e);
					}
					catch (IOException ex)
					{
						throw (SSLException) new SSLException(e.toString()).initCause(ex);
					}
				}
			fatal(isSSLException ? (byte) 10 : (byte) 80, e);
		}
	}

	private ProtoSSLEngineResult writeRecords(ByteBuffer[] buf, ByteBuffer[] output) throws SSLException
	{
		int bytesProduced = 0, bytesConsumed = 0, totalBufSize = 0;
		// start positions of buffers so we can reset if there is an error
		int[] startPos = new int[buf.length];
		for (int i = 0; i < buf.length; i++)
		{
			startPos[i] = buf[i].position();
		}
		for (int i = 0; i < output.length; i++)
		{
			totalBufSize += output[i].remaining();
		}
		try
		{
			synchronized (lock)
			{ // Needs sync because of how record layer writes to streams
				for (int i = 0; i < buf.length; i++)
				{
					bytesConsumed += buf[i].remaining();
					if (bytesConsumed <= APP_BUFFER_SIZE)
					{ // to check length of packet remaining >
						// 16384
						if (buf[i].hasArray())
						{
							outboundHandler.record.write(buf[i].array(), buf[i].position() + buf[i].arrayOffset(), buf[i]
								.remaining());
							buf[i].position(buf[i].position() + buf[i].remaining());
						}
						else
						{
							byte[] dest = new byte[buf[i].remaining()];
							buf[i].get(dest, 0, dest.length);
							outboundHandler.record.write(dest);
						}
					}
					else
					{
						// write up to max buffer size, record the amt written, break
						bytesConsumed -= buf[i].remaining();
						byte[] dest = new byte[APP_BUFFER_SIZE - bytesConsumed];
						buf[i].get(dest, 0, dest.length);
						outboundHandler.record.write(dest);
						bytesConsumed += dest.length;
						break;
					}
				}
				if (outboundHandler.record.wouldOverflow(totalBufSize, writeCipherState, writeParams))
				{
					outboundHandler.record.reset(); // need to clear buffers
					throw new BufferOverflowException();
				}
				// Apply the write cipher state
				outboundHandler.record.writeMessage(writeCipherState);
				// Encrypt final record if needed
				outboundHandler.record.encryptRecord(writeParams);
				// Flush all complete packets to buffer list
				bytesProduced = outboundHandler.record.flushToBuffers(output);
			}
		}
		catch (IOException e)
		{
			handleException(e);
			// need to reset buf here
			for (int i = 0; i < buf.length; i++)
			{
				buf[i].position(startPos[i]);
			}
		}
		catch (RuntimeException re)
		{
			// If this is a buffer overflow then reset buffers and return that
			// status
			for (int i = 0; i < buf.length; i++)
			{
				buf[i].position(startPos[i]);
			}
			if (re instanceof BufferOverflowException)
			{
				return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
			}
			handleException(re);
		}
		return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, bytesConsumed, bytesProduced);
	}

	// Decodes an obfuscated string constant
	private static String decode(String encodedString)
	{
		char[] chars = encodedString.toCharArray();
		int length = chars.length;
		int index = 0;
		boolean checkEnd;
		if (length <= 1)
		{
			checkEnd = false;
		}
		else
		{
			checkEnd = true;
		}
		while (true)
		{
			if (checkEnd)
			{
				if (index >= length)
				{
					return new String(chars);
				}
				checkEnd = false;
				continue;
			}
			char[] target = chars;
			int position = index;
			while (true)
			{
				char current = target[position];
				int k;
				switch (index % 5)
				{
					case 0:
						k = 40;
						break;
					case 1:
						k = 40;
						break;
					case 2:
						k = 107;
						break;
					case 3:
						k = 81;
						break;
					default:
						k = 32;
						break;
				}
				// now, k is the value of the next character in the key
				target[position] = (char) (current ^ k);
				index++;
				if (length != 0)
				{
					checkEnd = true;
					break;
				}
				target = chars;
				position = length;
			}
		}
	}
}
