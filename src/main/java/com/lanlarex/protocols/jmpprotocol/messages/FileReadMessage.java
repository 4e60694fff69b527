/*
 * Builds a "File Read" request for one remote file. setOffset and setLimit add or overwrite the
 * Offset and Limit fields and return this for chaining; each call also gives the message a new
 * hash.
 */
package com.lanlarex.protocols.jmpprotocol.messages;

public class FileReadMessage  extends JniorMessage{
    private final String _filename;
    public FileReadMessage(String filename) {
        super("File Read");
        _filename = filename;
        super.put("File", filename);
    }

    public String getFilename() {
        return _filename;
    }

    public FileReadMessage setOffset(int offset) {
        super.put("Offset", offset);
        return this;
    }

    public FileReadMessage setLimit(int limit) {
        super.put("Limit", limit);
        return this;
    }
}
