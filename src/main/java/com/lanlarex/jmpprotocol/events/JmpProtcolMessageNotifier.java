/*
 * Hands each received protocol message to every registered message listener, in the order they
 * were added.
 */
package com.lanlarex.jmpprotocol.events;

public class JmpProtcolMessageNotifier extends EventListenerNotifier<JmpProtocolMessageListener> {

  public void fireMessageReceived(JmpProtocolMessageReceivedEvent messageReceivedEvent) {
    super.notifyListeners(l -> l.onMessage(messageReceivedEvent));
  }
}
