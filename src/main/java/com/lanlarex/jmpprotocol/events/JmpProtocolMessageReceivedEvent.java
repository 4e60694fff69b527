/*
 * Connection event that also carries a received JSON message; the constructor only accepts a
 * JmpProtocolClient, so the inherited getClient cast always succeeds.
 */
package com.lanlarex.jmpprotocol.events;

import com.lanlarex.jmpprotocol.JmpProtocolClient;

import org.json.JSONObject;

public class JmpProtocolMessageReceivedEvent extends JmpConnectionEvent {

  private final JSONObject _jsonMessage;
  public JmpProtocolMessageReceivedEvent(JmpProtocolClient source, JSONObject jsonMessage) {
    super(source);
    this._jsonMessage = jsonMessage;
  }

  public JSONObject getJsonMessage() {
    return this._jsonMessage;
  }
}
