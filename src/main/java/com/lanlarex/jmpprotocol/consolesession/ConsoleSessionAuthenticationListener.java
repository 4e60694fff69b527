/*
 * Callbacks for the outcome of console authentication, one for success and one for failure.
 */
package com.lanlarex.jmpprotocol.consolesession;

public interface ConsoleSessionAuthenticationListener {

  void onAuthenticationSuccess(ConsoleSessionAuthenticationEvent event);

  void onAuthenticationFailed(ConsoleSessionAuthenticationEvent event);

}
