/*
 * Connection lifecycle callbacks; onError receives the exception raised while reading or handling
 * messages.
 */
package com.lanlarex.protocols.events;

public interface ConnectionListener {
    void onConnecting(ConnectionEvent connectionEvent);
    void onConnected(ConnectionEvent connectionEvent);
    void onClosed(ConnectionEvent connectionEvent);
    void onError(ConnectionEvent connectionEvent, Exception e);
}
