/*
 * Base console event; its constructor takes only a ConsoleSession, so getConsoleSession's cast
 * always holds.
 */
package com.lanlarex.jmpprotocol.consolesession;

import java.util.EventObject;

public class ConsoleSessionEvent extends EventObject {

  public ConsoleSessionEvent(ConsoleSession source) {
    super(source);
  }

  public ConsoleSession getConsoleSession() {
    return (ConsoleSession) getSource();
  }

}
