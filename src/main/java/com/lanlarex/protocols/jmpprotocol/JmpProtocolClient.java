/*
 * Client for a JSON protocol framed as "[length,body]" over the base socket, on port 9220 unless
 * another is given. After connect, connected sends an empty message and runReceiverThread starts
 * two threads: one reads frames through getMessage and queues the parsed JSON, the other drains
 * the queue into handleMessage. handleMessage turns unauthorized errors and authenticated replies
 * into authentication events, gives a reply whose Meta Hash matches a listener registered by
 * send(message, listener) to that listener once, and passes every other message to the message
 * listeners. Credentials follow the last LoginMessage sent and seed the console session.
 */
package com.lanlarex.protocols.jmpprotocol;

import com.lanlarex.protocols.JniorConnection;
import com.lanlarex.protocols.events.AuthenticationFailedEvent;
import com.lanlarex.protocols.events.AuthenticationSuccessEvent;
import com.lanlarex.protocols.events.ConnectionEvent;
import com.lanlarex.protocols.events.JmpProtcolMessageNotifier;
import com.lanlarex.protocols.events.JmpProtocolMessageListener;
import com.lanlarex.protocols.events.JmpProtocolMessageReceivedEvent;
import com.lanlarex.protocols.jmpprotocol.consolesession.ConsoleSession;
import com.lanlarex.protocols.jmpprotocol.messages.ConsoleStdIn;
import com.lanlarex.protocols.jmpprotocol.messages.JniorMessage;
import com.lanlarex.protocols.jmpprotocol.messages.LoginMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JmpProtocolClient extends JniorConnection implements AutoCloseable {

	private static final int DEFAULT_PORT = 9220;

	private final JmpProtcolMessageNotifier _jmpProtcolMessageNotifier = new JmpProtcolMessageNotifier();
	/**
	 * One-shot reply listeners keyed by the request's hash; each is removed after its first reply,
	 * and a later send with the same hash replaces a pending one.
	 */
	private final Map<String, JmpProtocolMessageListener> _metaListeners = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Set at the first unauthorized error, so the default login is tried at most once per client,
	 * even if enabled later.
	 */
	private boolean _loginAttempted = false;
	private boolean _isLoggedIn;

	private final Object _consoleSessionLock = new Object();
	private ConsoleSession _consoleSession;

	/**
	 * Replaced by setCredentials or by any LoginMessage sent; getConsoleSession copies it into the
	 * new session.
	 */
	protected Credentials _credentials = DEFAULT_CREDENTIALS;

	public JmpProtocolClient(String hostAddress) {
		super(hostAddress, DEFAULT_PORT);
	}

	public JmpProtocolClient(String hostAddress, int port) {
		super(hostAddress, port);
	}

	public void addMessageListener(JmpProtocolMessageListener listener) {
		_jmpProtcolMessageNotifier.addEventListener(listener);
	}
	public void removeMessageListener(JmpProtocolMessageListener listener) {
		_jmpProtcolMessageNotifier.removeEventListener(listener);
	}

	public void fireErrorEvent(ConnectionEvent connectionEvent, Exception ex) {
		_connectionNotifier.fireConnectionError(connectionEvent, ex);
	}
	@Override
	protected void connected() throws Exception {
		// The first message after the streams open; its replies are read by the threads started
		// next.
		send(JniorMessage.Empty);
	}

	public void setCredentials(String username, String password) {
		_credentials = new Credentials(username, password);
	}

	@Override
	public void runReceiverThread() {

		// Shared by both threads and used as their monitor: the reader appends and notifies, the
		// processor removes from the front, so messages are handled in arrival order.
		ArrayList<JSONObject> messageJsonObjectQueue = new ArrayList<>();

		Thread messageReceiverThread = new Thread(() -> {
			while(isConnected()) {
				try {

					byte[] messageBytes = getMessage();
					if (null != messageBytes) {
						String messageJsonString = new String(messageBytes);
						System.out.println(String.format("%s: <-- %s", getClientString(), messageJsonString));

                        JSONObject messageJson = new JSONObject(messageJsonString);
                        System.out.println(messageJson.toString());

                        synchronized (messageJsonObjectQueue) {
							System.out.println(String.format("%s: queue message and notify", getClientString()));
							messageJsonObjectQueue.add(messageJson);
							messageJsonObjectQueue.notify();
						}
					}
				} catch (Exception ex) {
					// Errors are reported only while connected; any failure then closes the
					// connection, which nulls the socket and ends this loop.
					if(isConnected()) {
						_connectionNotifier.fireConnectionError(new ConnectionEvent(this), ex);
					}

					try {
						close();
					} catch (Exception ignored) { }
				}
			}
			// Wakes a processor blocked on an empty queue so it sees the closed state; queued
			// messages are still drained before it stops.
			synchronized (messageJsonObjectQueue) {
				messageJsonObjectQueue.notify();
			}
		});
		messageReceiverThread.start();

		Thread messageProcessorThread = new Thread(() -> {
			while (isConnected() || !messageJsonObjectQueue.isEmpty()) {
				if (!messageJsonObjectQueue.isEmpty()) {
					System.out.println(String.format("%s: process queued message", getClientString()));
					synchronized (messageJsonObjectQueue) {
						// handleMessage runs while the queue lock is held, so the reader cannot
						// queue the next message until the handler returns.
						JSONObject messageJson = messageJsonObjectQueue.remove(0);
						try {
							handleMessage(messageJson);
						} catch (Exception ex) {
							// A message that can't be handled is reported; the next ones are still handled.
							_connectionNotifier.fireConnectionError(new ConnectionEvent(this), ex);
						}
					}
				} else {
					synchronized (messageJsonObjectQueue) {
						try {
							System.out.println(String.format("%s: wait for message", getClientString()));
							// Rechecked under the lock, so a message or close signalled after the
							// unlocked isEmpty test is not waited past.
							if (isConnected() && messageJsonObjectQueue.isEmpty()) {
								messageJsonObjectQueue.wait();
							}
						} catch (InterruptedException ignored) {
						}
					}
				}
			}
		});
		messageProcessorThread.start();
	}

    @Override
	protected byte[] getMessage() {
		StringBuilder stringBuffer = new StringBuilder();
		byte[] messageBytes = null;

		try {
			
			// A frame is '[', a decimal byte count, ',', that many body bytes, then ']'; for
			// example "[2,{}]" gives length 2 and body "{}".
			byte currentByte = _dataInputStream.readByte();
			if ((byte) '[' != currentByte) {
				throw new Exception("left bracket expected");
			}
			stringBuffer.append((char) currentByte);
			
			int currentMessageLength = 0;
			while(true) {
				currentByte = _dataInputStream.readByte();
				stringBuffer.append((char) currentByte);

				// Digits accumulate left to right: "12," gives 1, then 1*10+2 = 12. The check
				// stops a count above Integer.MAX_VALUE, and no digits means an empty body.
				if ((byte) '0' <= currentByte && currentByte <= (byte) '9') {
					int digit = currentByte - ((byte) '0');
					if (currentMessageLength > (Integer.MAX_VALUE - digit) / 10) {
						throw new Exception("message length out of range");
					}
					currentMessageLength *= 10;
					currentMessageLength += digit;
				} else {
					break;
				}
			}

			if ((byte) ',' != currentByte) {
				throw new Exception("command expected");
			}
			
			// Grows the buffer toward the frame length but never past 8192 bytes and never shrinks
			// it; a 20000-byte body with an 8192 buffer is read as 8192, 8192, then 3616 bytes.
			if (_inputBuffer.length < 8192 && currentMessageLength > _inputBuffer.length) {
				_inputBuffer = new byte[Math.min(currentMessageLength, 8192)];
			}
			
			ByteArrayOutputStream messageStream = new ByteArrayOutputStream();
			int remaining = currentMessageLength;
			while (remaining > 0) {
				int count = Math.min(remaining, _inputBuffer.length);
				this._dataInputStream.readFully(_inputBuffer, 0, count);
				messageStream.write(_inputBuffer, 0, count);
				remaining -= count;
			}
			// The body decodes with the platform default charset, and the returned bytes are that
			// string encoded again.
			String dataString = new String(messageStream.toByteArray());
			stringBuffer.append(dataString);

			currentByte = _dataInputStream.readByte();
			if ((byte) ']' != currentByte) {
				throw new Exception("right bracket expected");
			}
			stringBuffer.append((char) currentByte);
			
			messageBytes = dataString.getBytes();

		} catch (Exception ex) {
			// A failure on an already closed socket returns null, which the reader skips; any
			// other failure is rethrown.
			if(!_socket.isClosed()) {
				throw new RuntimeException("Unable to read message", ex);
			}
		}

		return messageBytes;
	}

	private void handleMessage(JSONObject messageJson)
	{
		// A message without a Message string throws here, and the processor reports that as a
		// connection error.
		String message = messageJson.getString("Message");

		System.out.println(String.format("%s: message = %s", getClientString(), message));

		if ("error".equalsIgnoreCase(message)) {
			String text = messageJson.getString("Text");

			// Only error text containing "unauthorized" in any case is acted on, and it must carry
			// a Nonce; other errors fire no event.
			if (text.toLowerCase().contains("unauthorized")) {
                String nonce = messageJson.getString("Nonce");
				// With default credentials enabled, the first rejection sends a default login with
				// the nonce; a later rejection or a failed send fires authentication failed.
				if (_attemptDefaultCredentials && !_loginAttempted) {
					try {
						send(new LoginMessage(DEFAULT_CREDENTIALS.getUsername(), DEFAULT_CREDENTIALS.getPassword(), nonce));
					} catch (IOException ex) {
						_authenticationNotifier.fireAuthenticaionFailed(new AuthenticationFailedEvent(this, nonce));
					}
				} else {
					_authenticationNotifier.fireAuthenticaionFailed(new AuthenticationFailedEvent(this, nonce));
				}
				_loginAttempted = true;
			}

		} else if ("authenticated".equalsIgnoreCase(message)) {

			_isLoggedIn = true;

			boolean isAdministrator = messageJson.getBoolean("Administrator");

			boolean canControl = messageJson.getBoolean("Control");

			_authenticationNotifier.fireAuthenticaionSuccess(new AuthenticationSuccessEvent(this, isAdministrator, canControl));
			
		} else {

			boolean handled = false;

			// A reply whose Meta.Hash matches a pending send goes only to that listener, which is
			// then removed; everything else reaches the message listeners.
			if (messageJson.has("Meta")) {
				JSONObject metaJson = messageJson.getJSONObject("Meta");
				System.out.println("metaJson = " + metaJson);

				String hash = metaJson.getString("Hash");
				System.out.println("hash = " + hash);

				if (_metaListeners.containsKey(hash)) {
					handled = true;
					JmpProtocolMessageListener listener = _metaListeners.get(hash);
					listener.onMessage(new JmpProtocolMessageReceivedEvent(this, messageJson));
					_metaListeners.remove(hash);
					System.out.println("removed message handler for " + hash + ": " + _metaListeners.size());
				}

			}

			if (!handled) {
				System.out.println(String.format("%s: fire notifier for %s", getClientString(), message));
				_jmpProtcolMessageNotifier.fireMessageReceived(new JmpProtocolMessageReceivedEvent(this, messageJson));
			}
		} 
	}



	@Override
	public boolean isConnected() {
		return (null != _socket && _socket.isConnected());
	}

	public boolean isLoggedIn() {
		return _isLoggedIn;
	}


	public void send(JniorMessage jniorMessage,
					 JmpProtocolMessageListener jmpProtocolMessageListener) throws IOException {

		// Registered before sending so a quick reply handled on the processor thread finds its
		// listener; a message with a null hash drops the listener.
		if (null != jniorMessage.getHash()) {
			_metaListeners.put(jniorMessage.getHash(), jmpProtocolMessageListener);
			System.out.println("added message handler for " + jniorMessage.getHash() + ": " + _metaListeners.size());
		}

		send(jniorMessage);
	}

	public void send(JniorMessage jniorMessage) throws IOException {

		if (jniorMessage instanceof LoginMessage) {
			LoginMessage loginMessage = (LoginMessage) jniorMessage;
			// Any LoginMessage sent, including the default retry, becomes the current credentials.
			_credentials = new Credentials(loginMessage.getUsername(), loginMessage.getPassword());
		}

		String jniorMessageString = jniorMessage.toString();
		// The count is the body's byte length in the default charset, matching how getMessage
		// reads it; body "{}" is sent as "[2,{}]".
		String outputMessage = String.format("[%d,%s]", jniorMessageString.getBytes().length, jniorMessageString);
		// Console input may answer a password prompt, so its text is not printed.
		System.out.println(String.format("%s: --> %s", this.toString(), jniorMessage instanceof ConsoleStdIn ? "Console Stdin" : outputMessage));
		_outputStream.write(outputMessage.getBytes());
		_outputStream.flush();
	}

	public ConsoleSession getConsoleSession() {
		// The lock makes concurrent first calls create and open a single session.
		synchronized (_consoleSessionLock) {
			System.out.println(String.format("%s - _consoleSessionLock = _consoleSession", this.toString(), _consoleSession));
			if (null == _consoleSession) {
				_consoleSession = new ConsoleSession(this);
				System.out.println(String.format("%s - got ConsoleSession", this.toString()));
				_consoleSession.setCredentials(_credentials.getUsername(), _credentials.getPassword());
				System.out.println(String.format("%s - got ConsoleSession", this.toString()));
				_consoleSession.open();
				System.out.println(String.format("%s - got ConsoleSession", this.toString()));
				// Polls every 100 ms for up to 2000 ms for the session to log in; on timeout the
				// session is returned anyway, and later calls return it without waiting.
				long timeoutExpire = System.currentTimeMillis() + 2000;
				while (System.currentTimeMillis() < timeoutExpire && !_consoleSession.isLoggedIn()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ignored) {
					}
				}
			}
		}
		return _consoleSession;
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
