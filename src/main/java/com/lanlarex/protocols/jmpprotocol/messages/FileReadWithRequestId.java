/*
 * A File Read request tagged with a random RequestID that is kept for later matching.
 */
package com.lanlarex.protocols.jmpprotocol.messages;

import java.util.Random;

public class FileReadWithRequestId extends FileReadMessage{
    private final long _requestId;

    public FileReadWithRequestId(String filename) {
        super(filename);
        // Masking with 0xFFFFFFFFL widens the int to an unsigned value, so -1 becomes 4294967295
        // and the ID is never negative.
        _requestId = ((new Random()).nextInt() & 0xFFFFFFFFL);
        super.put("RequestID", _requestId);
    }

    public long getRequestId() {
        return _requestId;
    }
}
