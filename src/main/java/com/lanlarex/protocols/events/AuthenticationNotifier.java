/*
 * Passes an authentication result to every registered AuthenticationListener through
 * notifyListeners, so listeners run one after another on the caller's thread while the listener
 * list is locked.
 */
package com.lanlarex.protocols.events;

public class AuthenticationNotifier extends EventListenerNotifier<AuthenticationListener> {

    public void fireAuthenticaionFailed(AuthenticationFailedEvent authenticationFailedEvent) {
        super.notifyListeners(listener -> {
            listener.onAuthenticaionFailed(authenticationFailedEvent);
        });
    }

    public void fireAuthenticaionSuccess(AuthenticationSuccessEvent authenticationSuccessEvent) {
        super.notifyListeners(listener -> {
            listener.onAuthenticationSuccess(authenticationSuccessEvent);
        });
    }

}
