package com.lanlarex.protocols.events;

import com.lanlarex.protocols.JniorConnection;

import java.util.EventObject;

public class ConnectionEvent extends EventObject {

    /**
     * Constructs a ConnectionEvent object.
     *
     * @param source the object on which the Event occurred
     * @throws IllegalArgumentException if source is null
     */
    public ConnectionEvent(Object source) {
        super(source);
    }

    public JniorConnection getClient() {
        return (JniorConnection) getSource();
    }
}
