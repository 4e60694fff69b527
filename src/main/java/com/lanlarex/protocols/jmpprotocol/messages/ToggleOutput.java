/*
 * Builds a Control "Toggle" command for the given output channel.
 */
package com.lanlarex.protocols.jmpprotocol.messages;

public class ToggleOutput extends ControlCommand {
    public ToggleOutput(int outputChannel) {
        super("Toggle");
        super.put("Channel", outputChannel);
    }
}
