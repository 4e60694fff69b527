/*
 * Event for a rejected request, carrying the nonce from the host's unauthorized error, which a
 * LoginMessage takes.
 */
package com.lanlarex.protocols.events;

import java.util.EventObject;

public class AuthenticationFailedEvent extends EventObject {

    private final String _nonce;

    public AuthenticationFailedEvent(Object source, String nonce) {
        super(source);
        _nonce = nonce;
    }

    public String getNonce() {
        return _nonce;
    }

}
