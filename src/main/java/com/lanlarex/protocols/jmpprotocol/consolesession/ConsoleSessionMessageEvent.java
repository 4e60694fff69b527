/*
 * Carries one chunk of console stdout and the session that received it. It extends EventObject
 * directly rather than ConsoleSessionEvent, so it repeats the casting getter.
 */
package com.lanlarex.protocols.jmpprotocol.consolesession;

import java.util.EventObject;

public class ConsoleSessionMessageEvent extends EventObject
{
    
    private final String _message;
    
    public ConsoleSessionMessageEvent(ConsoleSession source, String message)
    {
        super(source);
        _message = message;
    }
    
    public ConsoleSession getConsoleSession()
    {
        return (ConsoleSession) this.getSource();
    }

    public String getMessage() {
        return _message;
    }
}
