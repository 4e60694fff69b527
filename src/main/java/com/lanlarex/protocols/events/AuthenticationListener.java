/*
 * Login outcome callbacks, fired by AuthenticationNotifier from the client's message processing
 * thread.
 */
package com.lanlarex.protocols.events;

public interface AuthenticationListener {
    void onAuthenticaionFailed(AuthenticationFailedEvent authenticationFailedEvent);
    void onAuthenticationSuccess(AuthenticationSuccessEvent authenticationSuccessEvent);
}
