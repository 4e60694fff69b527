/*
 * Connects to a device over TCP, writes messages framed as [length,json] and reads replies on a
 * background thread. connect opens the socket and streams, starts the receiver, sends an empty
 * message and only then fires the connected event, so send and getConsoleSession need a successful
 * connect first. The receiver thread parses each frame into JSON and routes it. Unauthorized
 * errors and authenticated replies go to the authentication notifier, and a reply whose Meta hash
 * was registered through send goes once to that listener. Everything else except other errors goes
 * to the message notifier, where a lazily created ConsoleSession subscribes.
 */
package com.lanlarex.jmpprotocol;

import com.lanlarex.jmpprotocol.consolesession.ConsoleSession;
import com.lanlarex.jmpprotocol.events.JmpAuthenticationNotifier;
import com.lanlarex.jmpprotocol.events.JmpConnectionEvent;
import com.lanlarex.jmpprotocol.events.JmpConnectionNotifier;
import com.lanlarex.jmpprotocol.events.JmpProtcolMessageNotifier;
import com.lanlarex.jmpprotocol.events.JmpProtocolAuthenticationFailedEvent;
import com.lanlarex.jmpprotocol.events.JmpProtocolAuthenticationSuccessEvent;
import com.lanlarex.jmpprotocol.events.JmpProtocolMessageListener;
import com.lanlarex.jmpprotocol.events.JmpProtocolMessageReceivedEvent;
import com.lanlarex.protocols.jmpprotocol.messages.ConsoleStdIn;
import com.lanlarex.protocols.jmpprotocol.messages.JniorMessage;
import com.lanlarex.protocols.jmpprotocol.messages.LoginMessage;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Client for a framed JSON protocol over one TCP socket. Each message is sent and read as
 * "[length,json]", and received messages are handled one at a time, in the order they arrive.
 */
public class JmpProtocolClient implements AutoCloseable {

  /**
   * Port used by the one-argument constructor.
   */
  private static final int DEFAULT_PORT = 9220;

  protected final String _hostString;

  protected final int _port;

  protected Socket _socket;

  /**
   * Receive buffer for frame data, used only by the receiver thread; it starts at 32 bytes, grows
   * by doubling up to the frame length, and is kept for later frames.
   */
  protected byte[] _inputBuffer = new byte[32];

  protected DataInputStream _dataInputStream;

  protected OutputStream _outputStream;

  private final JmpConnectionNotifier _jmpConnectionNotifier = new JmpConnectionNotifier();

  private final JmpAuthenticationNotifier _jmpAuthenticationNotifier = new JmpAuthenticationNotifier();

  private final JmpProtcolMessageNotifier _jmpProtcolMessageNotifier = new JmpProtcolMessageNotifier();

  /**
   * One-shot reply listeners keyed by message hash; synchronized because send adds entries on the
   * caller's thread while the receiver thread looks them up and removes them.
   */
  private final Map<String, JmpProtocolMessageListener> _metaListeners = Collections.synchronizedMap(new HashMap<>());

  /**
   * Replaced by setCredentials or by sending a LoginMessage; read only when getConsoleSession
   * creates the console, which answers login and password prompts with them.
   */
  protected String _username = "jnior";

  protected String _password = "jnior";

  private boolean _isLoggedIn;

  private ConsoleSession _consoleSession;

  public JmpProtocolClient(String hostString) {
    this(hostString, DEFAULT_PORT);
  }

  public JmpProtocolClient(String hostString, int port) {
    _hostString = hostString;
    _port = port;
  }

  public String getHostAddress() {
    return _hostString;
  }

  public void setCredentials(String username, String password) {
    _username = username;
    _password = password;
  }

  public JmpConnectionNotifier getConnectionNotifier() {
    return _jmpConnectionNotifier;
  }

  public JmpAuthenticationNotifier getAuthenticationNotifier() {
    return _jmpAuthenticationNotifier;
  }

  public JmpProtcolMessageNotifier getMessageNotifier() {
    return _jmpProtcolMessageNotifier;
  }

  public void connect() {
    try {
      _jmpConnectionNotifier.fireConnectionConnecting(new JmpConnectionEvent(this));
      _socket = new Socket(_hostString, _port);
      createStreams();
      // The receiver starts before anything is written so the reply to the empty message is read;
      // the connected event fires only after that write succeeds.
      runReceiverThread();
      send(JniorMessage.Empty);
      _jmpConnectionNotifier.fireConnectionConnected(new JmpConnectionEvent(this));
    } catch (Exception ex) {
      // A socket left open by a later step is closed, which also ends the receiver thread.
      try {
        close();
      } catch (Exception ignored) {
      }
      throw new RuntimeException("Unable to connect to " + toString(), ex);
    }
  }

  protected void createStreams() {
    try {
      _dataInputStream = new DataInputStream(_socket.getInputStream());
      _outputStream = _socket.getOutputStream();
    } catch (IOException ex) {
      throw new RuntimeException("unable to create streams", ex);
    }
  }

  /**
   * Loops until the socket closes. A read or parse failure is printed and the loop goes on, so one
   * bad frame does not stop reception; at the end of the stream the device has closed the
   * connection, and it is closed here too. A null message means the socket was closed.
   */
  public void runReceiverThread() {
    (new Thread(() -> {
      // Socket.isConnected stays true after close, so it is isClosed that ends this loop once
      // close runs on any thread.
      while (_socket.isConnected() && !_socket.isClosed()) {
        try {
          String messageJsonString = getMessage();
          System.out.println(String.format("<-- %s", messageJsonString));
          // getMessage returns null only when the read failed because the socket was already
          // closed, and the loop condition then exits.
          if (null != messageJsonString) {
            JSONObject messageJson = new JSONObject(messageJsonString);
            System.out.println(messageJson.toString());
            handleMessageThd(messageJson);
          }
        } catch (Exception ex) {
          ex.printStackTrace();
          // getMessage wraps every failure in a RuntimeException, so an EOFException from readByte
          // or from a read returning -1 shows up as the cause; any other failure leaves the socket
          // open and reading goes on with the next bytes.
          if (ex.getCause() instanceof EOFException) {
            try {
              close();
            } catch (Exception ignored) {
            }
          }
        }
      }

    })).start();
  }

  protected String getMessage() {

    StringBuilder stringBuffer = new StringBuilder();

    try {
      // read a message framed as [length,data] from the socket
      byte b = _dataInputStream.readByte();
      // Example: the bytes [2,{}] give length 2 from the digit loop, then the two bytes {} are
      // read and the closing ] is checked, so {} is returned.
      if ('[' != b) throw new Exception("left bracket expected");
      stringBuffer.append((char) b);

      int length = 0;
      b = _dataInputStream.readByte();
      stringBuffer.append((char) b);
      while ('0' <= b && b <= '9') {
        // The exact arithmetic throws ArithmeticException for a length beyond int range, which
        // surfaces as Unable to read message; no digits at all gives length 0.
        length = Math.addExact(Math.multiplyExact(length, 10), b - '0');
        b = _dataInputStream.readByte();
        stringBuffer.append((char) b);
      }
      if (',' != b) throw new Exception("command expected");

      // grow the buffer only as the data actually arrives
      int count = 0;
      while (count < length) {
        if (count == _inputBuffer.length) {
          // Example for length 100: the buffer grows from 32 to 64 at count 32, then to min(100,
          // 128) = 100 at count 64; the long math keeps the doubling from overflowing int.
          int capacity = (int) Math.min((long) length, 2L * _inputBuffer.length);
          _inputBuffer = Arrays.copyOf(_inputBuffer, capacity);
        }
        // Each read asks only for bytes still missing from this frame, so it never consumes the
        // closing bracket or the next frame, even when a larger buffer is left from an earlier
        // frame.
        int n = _dataInputStream.read(_inputBuffer, count, Math.min(length, _inputBuffer.length) - count);
        if (n < 0) throw new EOFException();
        count += n;
      }
      // Decoded with the platform default charset, the same one send uses to count and write the
      // bytes.
      String dataString = new String(_inputBuffer, 0, length);
      stringBuffer.append(dataString);

      b = _dataInputStream.readByte();
      if (']' != b) throw new Exception("right bracket expected");
      stringBuffer.append((char) b);

      return dataString;

    } catch (Exception ex) {
      // close shuts the socket from another thread, which makes the blocked read fail; that case
      // returns null instead of an error.
      if (!_socket.isClosed()) throw new RuntimeException("Unable to read message", ex);
      return null;
    }

  }

  /**
   * Handles the message on the receiver thread, so messages are handled in arrival order and
   * console output that comes in several messages is collected in order.
   */
  private void handleMessageThd(JSONObject messageJson) {
    handleMessage(messageJson);
  }

  private void handleMessage(JSONObject messageJson) {
    // getString, getJSONObject and getBoolean throw JSONException on a missing key; it reaches the
    // receiver loop, which prints it, and the message reaches no listener.
    String message = messageJson.getString("Message");
    System.out.println("message = " + message);
    if ("error".equalsIgnoreCase(message)) {
      String text = messageJson.getString("Text");
      // Only unauthorized errors are reported, carrying the Nonce from the reply; other errors are
      // dropped here.
      if (text.toLowerCase().contains("unauthorized")) {
        String nonce = messageJson.getString("Nonce");
        _jmpAuthenticationNotifier.fireAuthenticaionFailed(new JmpProtocolAuthenticationFailedEvent(this, nonce));
      }
    } else if ("authenticated".equalsIgnoreCase(message)) {
      _isLoggedIn = true;
      boolean isAdministrator = messageJson.getBoolean("Administrator");
      boolean canControl = messageJson.getBoolean("Control");
      _jmpAuthenticationNotifier.fireAuthenticaionSuccess(new JmpProtocolAuthenticationSuccessEvent(this, isAdministrator, canControl));
    } else {
      boolean handled = false;
      if (messageJson.has("Meta")) {
        JSONObject metaJson = messageJson.getJSONObject("Meta");
        System.out.println("metaJson = " + metaJson);
        String hash = metaJson.getString("Hash");
        System.out.println("hash = " + hash);
        // A registered listener gets the reply once and is then removed; an unknown hash or a
        // message without Meta goes to the general notifier.
        if (_metaListeners.containsKey(hash)) {
          handled = true;
          JmpProtocolMessageListener listener = _metaListeners.get(hash);
          listener.onMessage(new JmpProtocolMessageReceivedEvent(this, messageJson));
          _metaListeners.remove(hash);
          System.out.println("removed message handler for " + hash + ": " + _metaListeners.size());
        }
      }
      if (!handled) {
        System.out.println("fire notifier for " + message);
        _jmpProtcolMessageNotifier.fireMessageReceived(new JmpProtocolMessageReceivedEvent(this, messageJson));
      }
    }
  }

  public boolean isConnected() {
    // Because Socket.isConnected does not reset on close, this stays true for a client that
    // connected and was closed later.
    return null != _socket && _socket.isConnected();
  }

  public boolean isLoggedIn() {
    return _isLoggedIn;
  }

  @Override
  public void close() throws Exception {
    // Each call closes the socket again and fires the closed event again, since _socket stays set;
    // both a failed connect and the receiver thread at end of stream call this.
    if (null != _socket) {
      _socket.close();

      _jmpConnectionNotifier.fireConnectionClosed(new JmpConnectionEvent(this));
    }
  }

  public void send(JniorMessage jniorMessage, JmpProtocolMessageListener jmpProtocolMessageListener) throws IOException {
    // The listener is stored before the write so a fast reply already finds it; a message without
    // a hash is sent without storing it, and a repeated hash replaces the earlier listener.
    if (null != jniorMessage.getHash()) {
      _metaListeners.put(jniorMessage.getHash(), jmpProtocolMessageListener);
      System.out.println("added message handler for " + jniorMessage.getHash() + ": " + _metaListeners.size());
    }
    send(jniorMessage);
  }

  public void send(JniorMessage jniorMessage) throws IOException {
    // Credentials from a LoginMessage are kept so a console created later by getConsoleSession
    // logs in with the same account.
    if (jniorMessage instanceof LoginMessage) {
      LoginMessage loginMessage = (LoginMessage)jniorMessage;
      _username = loginMessage.getUsername();
      _password = loginMessage.getPassword();
    }


    String jniorMessageString = jniorMessage.toString();
    // The length counts the bytes that getBytes writes below.
    String outputMessage = String.format("[%d,%s]", jniorMessageString.getBytes().length, jniorMessageString);
    // Console input may answer a password prompt, so its text is not printed.
    System.out.println(String.format("--> %s", jniorMessage instanceof ConsoleStdIn ? "Console Stdin" : outputMessage));
    _outputStream.write(outputMessage.getBytes());
    _outputStream.flush();
  }

  public ConsoleSession getConsoleSession() {
    // Created once; credentials are copied at creation, so later setCredentials or LoginMessage
    // calls do not reach an existing session, and open blocks until the console reports
    // Established.
    if (null == _consoleSession) {
      _consoleSession = new ConsoleSession(this);
      _consoleSession.setCredentials(_username, _password);
      _consoleSession.open();
    }
    return _consoleSession;
  }

  @Override
  public String toString() {
    return String.format("%s:%d", _hostString, _port);
  }
}
