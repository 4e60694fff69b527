/*
 * Builds a Control "Close" command for one channel; setPulseDuration adds a Duration field and
 * returns the message for chaining.
 */
package com.lanlarex.protocols.jmpprotocol.messages;

public class CloseOutput extends ControlCommand{
    public CloseOutput(int outputChannel) {
        super("Close");
        super.put("Channel", outputChannel);
    }

    public JniorMessage setPulseDuration(int duration) {
        super.put("Duration", duration);
        return this;
    }
}
