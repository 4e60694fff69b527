/*
 * Passes each authentication outcome to every registered authentication listener, handing the same
 * event object to each in registration order while the list lock is held.
 */
package com.lanlarex.jmpprotocol.events;

public class JmpAuthenticationNotifier extends EventListenerNotifier<JmpProtocolAuthenticationListener> {


  public JmpAuthenticationNotifier() {
    super();
  }


  public void fireAuthenticaionFailed(JmpProtocolAuthenticationFailedEvent authenticationFailedEvent) {
    super.notifyListeners(l -> l.onAuthenticaionFailed(authenticationFailedEvent));
  }

  public void fireAuthenticaionSuccess(JmpProtocolAuthenticationSuccessEvent authenticationSuccessEvent) {
    super.notifyListeners(l -> l.onAuthenticationSuccess(authenticationSuccessEvent));
  }
}
