/*
 * Builds the "Console Close" message, which has only the base Message and Meta fields.
 */
package com.lanlarex.protocols.jmpprotocol.messages;

public class ConsoleClose extends JniorMessage{
    public ConsoleClose() {
        super("Console Close");
    }
}
