/*
 * Relays the connecting, connected and closed stages to every registered connection listener; each
 * fire method hands the same event to all listeners in registration order.
 */
package com.lanlarex.jmpprotocol.events;

public class JmpConnectionNotifier extends EventListenerNotifier<JmpProtocolConnectionListener> {

  public void fireConnectionConnecting(JmpConnectionEvent connectionEvent) {
    super.notifyListeners(l -> l.onConnecting(connectionEvent));
  }

  public void fireConnectionConnected(JmpConnectionEvent connectionEvent) {
    super.notifyListeners(l -> l.onConnected(connectionEvent));
  }

  public void fireConnectionClosed(JmpConnectionEvent connectionEvent) {
    super.notifyListeners(l -> l.onClosed(connectionEvent));
  }
}
