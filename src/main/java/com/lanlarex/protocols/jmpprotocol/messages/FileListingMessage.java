/*
 * Builds a "File List" request that names the directory in its Folder field.
 */
package com.lanlarex.protocols.jmpprotocol.messages;

public class FileListingMessage extends JniorMessage {
    public FileListingMessage(String directory) {
        super("File List");
        super.put("Folder", directory);
    }
}
