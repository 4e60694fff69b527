/*
 * Carries one chunk of console output that was not a login or password prompt, with the session as
 * source; it extends EventObject directly, not ConsoleSessionEvent.
 */
package com.lanlarex.jmpprotocol.consolesession;

import java.util.EventObject;

public class ConsoleSessionMessageEvent extends EventObject {

  private final String _message;

  public ConsoleSessionMessageEvent(ConsoleSession source, String message) {
    super(source);
    _message = message;
  }

  public ConsoleSession getConsoleSession() {
    return (ConsoleSession) getSource();
  }

  public String getMessage() {
    return _message;
  }


}
