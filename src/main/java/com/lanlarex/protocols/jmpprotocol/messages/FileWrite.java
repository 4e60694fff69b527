/*
 * Builds a "File Write" request that carries the first byteReadCount bytes of a buffer as base64.
 * It also sets a Size field and puts the current time in milliseconds in Mod.
 */
package com.lanlarex.protocols.jmpprotocol.messages;

import java.util.Base64;

public class FileWrite extends JniorMessage {
    private final String _filename;

    public FileWrite(String remotePath, byte[] fileContentBytes, int byteReadCount) {
        super("File Write");
        _filename = remotePath;
        super.put("File", remotePath);
        super.put("Encoding", "base64");
        // Copying only the read count keeps stale bytes beyond a partly filled buffer out of the
        // payload.
        byte[] bytes = new byte[byteReadCount];
        System.arraycopy(fileContentBytes, 0, bytes, 0, byteReadCount);
        String encodedString = Base64.getEncoder().encodeToString(bytes);
        super.put("Data", encodedString);
        super.put("Size", calcBase64SizeInBytes(encodedString));
        super.put("Mod", System.currentTimeMillis());
    }

    public String getFilename() {
        return this._filename;
    }

    /**
     * Gets the decoded length from the base64 text: each four characters give three bytes, minus
     * one per trailing '='. A four-character string ending in one '=' gives 3 - 1 = 2, and null
     * gives -1.
     */
    private int calcBase64SizeInBytes(String base64String) {
        double length = -1;
        if (null != base64String) {
            int padding = 0;
            if (base64String.endsWith("==")) padding = 2;
            else if (base64String.endsWith("=")) padding = 1;
            length = Math.floor(base64String.length() / 4) * 3 - padding;
        }
        return (int) length;
    }
}
