/*
 * Called with each received message that the message notifier dispatches.
 */
package com.lanlarex.jmpprotocol.events;

public interface JmpProtocolMessageListener {
  void onMessage(JmpProtocolMessageReceivedEvent messageReceivedEvent);
}
