/*
 * Builds a Control message with Command "Block" and the given Mask and States integers.
 */
package com.lanlarex.protocols.jmpprotocol.messages;

public class BlockSet  extends ControlCommand{
    public BlockSet(int mask, int states) {
        super("Block");
        super.put("Mask", mask);
        super.put("States", states);
    }
}
