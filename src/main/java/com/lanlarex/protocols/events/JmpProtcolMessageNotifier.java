/*
 * Passes each received message event to every registered JmpProtocolMessageListener, in
 * registration order, on the caller's thread.
 */
package com.lanlarex.protocols.events;

public class JmpProtcolMessageNotifier extends EventListenerNotifier<JmpProtocolMessageListener> {

    public void fireMessageReceived(JmpProtocolMessageReceivedEvent messageReceivedEvent) {
        super.notifyListeners((listener) -> {
           listener.onMessage(messageReceivedEvent);
        });
    }
}
