/*
 * Callbacks for a connection's lifecycle: while connecting, once connected, and after closing.
 */
package com.lanlarex.jmpprotocol.events;

public interface JmpProtocolConnectionListener {
  void onConnecting(JmpConnectionEvent connectionEvent);
  void onConnected(JmpConnectionEvent connectionEvent);
  void onClosed(JmpConnectionEvent connectionEvent);
}
