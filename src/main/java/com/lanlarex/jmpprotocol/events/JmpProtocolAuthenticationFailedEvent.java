package com.lanlarex.jmpprotocol.events;

import java.util.EventObject;

/**
 * <l> event class for when JMP protocol authentication fails </l>
 */
public class JmpProtocolAuthenticationFailedEvent extends EventObject {

  /**
   * Nonce reported with the failed authentication attempt; may be null if the caller passed null.
   */
  private final String _nonce;

  public JmpProtocolAuthenticationFailedEvent(Object source, String nonce) {
    super(source);
    this._nonce = nonce;
  }

  public String getNonce() {
    return _nonce;
  }
}
