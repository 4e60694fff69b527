/*
 * Connection event whose source is the protocol client; getClient casts the source back, so any
 * other source type throws ClassCastException.
 */
package com.lanlarex.jmpprotocol.events;

import com.lanlarex.jmpprotocol.JmpProtocolClient;

import java.util.EventObject;

public class JmpConnectionEvent extends EventObject {

  public JmpConnectionEvent(Object source) {
    super(source);
  }

  public JmpProtocolClient getClient() {
    return (JmpProtocolClient) super.getSource();
  }
}
