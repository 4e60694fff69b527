/*
 * A File Read request that starts with Offset 0 and a fixed Limit stored as a short. The overrides
 * only narrow the return type, so chained calls keep this subclass.
 */
package com.lanlarex.protocols.jmpprotocol.messages;

public class FileReadWithOffset extends FileReadMessage{
    public FileReadWithOffset(String filename) {
        super(filename);
        super.put("Offset", 0);
        super.put("Limit", Short.MAX_VALUE);
    }

    @Override
    public FileReadWithOffset setOffset(int offset) {
        super.put("Offset", offset);
        return this;
    }

    @Override
    public FileReadWithOffset setLimit(int limit) {
        super.put("Limit", limit);
        return this;
    }
}
