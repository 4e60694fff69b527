package com.lanlarex.jmpprotocol.events;

import java.util.EventObject;

/**
 * <l>event class for when JMP protocol authentication is successful</l>
 */
public class JmpProtocolAuthenticationSuccessEvent extends EventObject {

  /**
   * Permission flags granted with a successful authentication, fixed at construction.
   */
  private final boolean _administrator, _control;

  public JmpProtocolAuthenticationSuccessEvent(Object source, boolean admin, boolean control) {
    super(source);
    this._administrator = admin;
    this._control = control;
  }

  /**
   * @return <tt>true</tt> for administrator user
   */
  public boolean isAdministrator() {
    return _administrator;
  }

  /**
   * @return <tt>true</tt> to allow remote control capabilities
   */
  public boolean canControl() {
    return _control;
  }
}
