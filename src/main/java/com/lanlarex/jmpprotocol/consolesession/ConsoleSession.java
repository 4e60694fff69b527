/*
 * Runs a remote console over a JmpProtocolClient, registering for the client's messages in its
 * constructor. open sends ConsoleOpen and blocks until a Console Response with status Established
 * arrives. Console Stdout asking for login or password is answered with the stored credentials;
 * other output goes to message listeners and is collected until it ends with a shell prompt. exec
 * sends one command line, waits for that prompt and returns the output collected before it, with
 * _connectionLock and _promptLock carrying these hand-offs between the caller's thread and the
 * thread delivering messages.
 */
package com.lanlarex.jmpprotocol.consolesession;

import com.lanlarex.jmpprotocol.JmpProtocolClient;
import com.lanlarex.jmpprotocol.events.JmpProtocolMessageListener;
import com.lanlarex.jmpprotocol.events.JmpProtocolMessageReceivedEvent;
import com.lanlarex.protocols.jmpprotocol.messages.ConsoleClose;
import com.lanlarex.protocols.jmpprotocol.messages.ConsoleOpen;
import com.lanlarex.protocols.jmpprotocol.messages.ConsoleStdIn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ConsoleSession implements JmpProtocolMessageListener {

  /**
   * Matches a prompt at the end of the output: optional line breaks, a hostname of word characters
   * and hyphens as group 1, a space, one or more /path segments, then "> ". Example: "jnior /> "
   * gives hostname jnior.
   */
  private final Pattern PROMPT_PATTERN = Pattern.compile("[\\r?\\n]*([\\w-]*) (\\/\\w*)+> $");

  private final JmpProtocolClient _jmpProtocolClient;

  private final ArrayList<ConsoleSessionPromptListener> _promptListeners = new ArrayList<>();

  private final ArrayList<ConsoleSessionMessageListener> _messageListeners = new ArrayList<>();

  /**
   * Volatile because callers read it while the message thread clears it on a Closed response.
   */
  private volatile boolean _isOpen;

  private boolean _isLoggedIn;

  private final Object _connectionLock = new Object();

  private final Object _promptLock = new Object();

  /**
   * Output since the last exec started; it is cut at the prompt only while an exec waits,
   * otherwise it keeps growing until the next exec clears it.
   */
  private final StringBuffer _response = new StringBuffer();

  /**
   * True only between exec clearing the buffer and its wait ending; it decides whether a matched
   * prompt is cut off and the waiter woken.
   */
  private volatile boolean _waitingForPrompt = false;

  private String _username;

  private String _password;

  private String _hostname = null;

  private Logger _logger = Logger.getGlobal();

  public ConsoleSession(JmpProtocolClient jmpProtocolClient) {
    _jmpProtocolClient = jmpProtocolClient;
    // onMessage then filters on the Message field and ignores every type but Console Response and
    // Console Stdout.
    _jmpProtocolClient.getMessageNotifier().addEventListener(this);
  }

  public ConsoleSession addPromptListener(ConsoleSessionPromptListener listener) {
    _promptListeners.add(listener);
    return this;
  }

  public ConsoleSession addMessageListener(ConsoleSessionMessageListener listener) {
    _messageListeners.add(listener);
    return this;
  }

  public String getHostname() {
    return _hostname;
  }

  @Override
  public void onMessage(JmpProtocolMessageReceivedEvent event) {

    try {
      JSONObject jsonMessage = event.getJsonMessage();

      if (null == jsonMessage || "".equals(jsonMessage)) return;

      String message = jsonMessage.getString("Message");
      if ("Console Response".equalsIgnoreCase(message)) {

        String status = jsonMessage.getString("Status");
        // "Established" wakes the thread waiting in open. "Closed" wakes any exec still waiting
        // for a prompt, and the next send opens the console again.
        if ("Established".equalsIgnoreCase(status)) {
          synchronized (_connectionLock) {
            _connectionLock.notifyAll();
          }
        } else if ("Closed".equalsIgnoreCase(status)) {
          _isOpen = false;
          synchronized (_promptLock) {
            _promptLock.notifyAll();
          }
        }

      } else if ("Console Stdout".equalsIgnoreCase(message)) {

        String data = jsonMessage.getString("Data");

        if (data.contains(" login: ")) {
          send(_username + '\n');

        } else if (data.contains(" password: ")) {
          send(_password + '\n');

        } else if (data.contains("login failed")) {
          // login failures are ignored

        } else {

          alertMessageReceivedListeners(data);

          _response.append(data);

          // The whole buffer is matched, not just this chunk, because a prompt can arrive split
          // across several Stdout messages.
          Matcher matcher = PROMPT_PATTERN.matcher(_response.toString());
          if (matcher.find()) {

            // Updated on every prompt, so getHostname returns null until the first prompt is seen.
            _hostname = matcher.group(1);
            System.out.println("Hostname: " + _hostname);

            if (!_isLoggedIn) {
              _isLoggedIn = true;
            }

            if (_waitingForPrompt) {
              // Example: "ls\r\nfile.txt\r\njnior /> " matches from the line break before jnior,
              // so the buffer becomes "ls\r\nfile.txt" and exec returns that.
              int start = matcher.start();
              _response.setLength(start);
              synchronized (_promptLock) {
                _promptLock.notifyAll();
              }
            }

            // Prompt listeners are told on every match, whether or not an exec is waiting.
            alertPromptListeners();
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void open() {
    synchronized (_connectionLock) {
      if (!_isOpen) {
        try {
          // Set before sending: the login prompt can be handled before this wait ends, and its
          // reply must not open the console again.
          _isOpen = true;
          _jmpProtocolClient.send(new ConsoleOpen());
          // No timeout: the wait ends only when onMessage handles Established, so open must not
          // run on the thread that delivers messages.
          _connectionLock.wait();
        } catch (IOException ex) {
          throw new RuntimeException("Error opening console session", ex);
        } catch (InterruptedException ex) {
          throw new RuntimeException("Error opening console session", ex);
        }
      }
    }
  }

  public void close() {
    // _isOpen is cleared only when the device answers with Closed, not here.
    if (_isOpen) {
      try {
        _jmpProtocolClient.send(new ConsoleClose());
      } catch (IOException ex) {
        throw new RuntimeException("Error closing console session", ex);
      }
    }
  }

  public void send(String data) {
    if (!_isOpen) open();
    try {
      _jmpProtocolClient.send(new ConsoleStdIn(data));
    } catch (IOException ex) {
      throw new RuntimeException("Error sending to console session", ex);
    }
  }

  public String exec(String command) {
    // The default 120000 ms becomes a wait of up to 150000 ms in the two-argument exec.
    return exec(command, 120_000);
  }

  public String exec(String command, int timeout) {

    command = String.format("%s\n", command);

    String s;

    // send runs while holding _promptLock, and onMessage needs that lock to notify, so the prompt
    // cannot be signaled before this thread is waiting.
    synchronized (_promptLock) {

      _waitingForPrompt = true;
      _response.setLength(0);
      send(command);

      try {
        // set in a good amount of padding for the timout to ensure
        // we dont wait for the prompt indefinatly
        _promptLock.wait(timeout + 30_000);
      } catch (InterruptedException ex) {
        throw new RuntimeException("prompt was not found in specified time", ex);
      }

      _waitingForPrompt = false;

      // A timeout or a Closed response also ends the wait; then the buffer is returned as
      // collected, without the prompt cut off.
      s = _response.toString();
    }
    return s;
  }

  public void setLogger(Logger logger) {
    _logger = logger;
  }

  public void setCredentials(String username, String password) {
    _username = username;
    _password = password;
  }

  private void alertMessageReceivedListeners(String message) {
    for (ConsoleSessionMessageListener messageListener : _messageListeners) {
      // A new event is built for each listener, all with the same text.
      ConsoleSessionMessageEvent messageEvent = new ConsoleSessionMessageEvent(this, message);
      messageListener.onMessage(messageEvent);
    }
  }

  private void alertPromptListeners() {
    for (ConsoleSessionPromptListener promptListener : _promptListeners) {
      ConsoleSessionAuthenticationEvent promptEvent = new ConsoleSessionAuthenticationEvent(this);
      promptListener.onPrompt(promptEvent);

    }

  }
}
