/*
 * Builds a "Console Stdin" message whose Data field holds the given text.
 */
package com.lanlarex.protocols.jmpprotocol.messages;

public class ConsoleStdIn extends JniorMessage {
    public ConsoleStdIn(String data) {
        super("Console Stdin");
        super.put("Data", data);
    }
}
