/*
 * Callback for a received JSON message, used for broadcast and per-request replies.
 */
package com.lanlarex.protocols.events;

public interface JmpProtocolMessageListener {
    void onMessage(JmpProtocolMessageReceivedEvent jmpProtocolMessageReceivedEvent);
}
