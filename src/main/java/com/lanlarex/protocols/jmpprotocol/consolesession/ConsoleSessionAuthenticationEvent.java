/*
 * Event passed to prompt listeners when a console prompt is matched; it adds nothing to its base.
 */
package com.lanlarex.protocols.jmpprotocol.consolesession;

public class ConsoleSessionAuthenticationEvent extends ConsoleSessionEvent
{
    public ConsoleSessionAuthenticationEvent(ConsoleSession source)
    {
        super(source);
    }
}
