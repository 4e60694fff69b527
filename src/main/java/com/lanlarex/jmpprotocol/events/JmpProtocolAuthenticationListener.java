/*
 * Callbacks for authentication results: failure events carry a nonce, success events carry
 * permission flags.
 */
package com.lanlarex.jmpprotocol.events;

public interface JmpProtocolAuthenticationListener {
  void onAuthenticaionFailed(JmpProtocolAuthenticationFailedEvent authenticationFailedEvent);
  void onAuthenticationSuccess(JmpProtocolAuthenticationSuccessEvent authenticationSuccessEvent);
}
