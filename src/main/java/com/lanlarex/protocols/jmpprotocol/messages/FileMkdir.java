/*
 * Builds a "File Mkdir" request for one folder and keeps the folder name so getFolder can return
 * it later.
 */
package com.lanlarex.protocols.jmpprotocol.messages;

public class FileMkdir extends JniorMessage {
    private final String _folder;

    public FileMkdir(String folder) {
        super("File Mkdir");
        _folder = folder;
        super.put("Folder", folder);
    }

    public String getFolder() {
        return _folder;
    }
}
