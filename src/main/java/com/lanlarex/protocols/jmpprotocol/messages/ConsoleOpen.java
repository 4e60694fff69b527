/*
 * Builds the "Console Open" message, which has only the base Message and Meta fields.
 */
package com.lanlarex.protocols.jmpprotocol.messages;

public class  ConsoleOpen extends JniorMessage{
    public ConsoleOpen() {
        super("Console Open");
    }
}
