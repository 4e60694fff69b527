/*
 * Event for a successful login, carrying the host's Administrator and Control flags from the
 * authenticated message, read back through isAdministrator and canControl.
 */
package com.lanlarex.protocols.events;

import java.util.EventObject;

public class AuthenticationSuccessEvent extends EventObject {

    private final boolean _administrator;
    private final boolean _control;

    public AuthenticationSuccessEvent(Object source, boolean administrator, boolean control) {
        super(source);
        _administrator = administrator;
        _control = control;
    }

    public boolean isAdministrator() {
        return _administrator;
    }

    public boolean canControl() {
        return _control;
    }

}
