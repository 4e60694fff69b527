/*
 * Base for Control messages: it sets Message to "Control" and stores the given Command name.
 */
package com.lanlarex.protocols.jmpprotocol.messages;

public class ControlCommand extends JniorMessage{
    public ControlCommand(String command) {
        super("Control");
        super.put("Command", command);
    }
}
