/*
 * Callbacks for a successful or failed console login, each given an event that names the session.
 */
package com.lanlarex.protocols.jmpprotocol.consolesession;

public interface ConsoleSessionAuthenticationListener
{
    public void onAuthenticationSuccess(ConsoleSessionAuthenticationEvent authenticationEvent);
    public void onAuthenticationFailed(ConsoleSessionAuthenticationEvent authenticationEvent);
}
