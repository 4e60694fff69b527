/*
 * Builds a login request whose only field is Auth-Digest: "username:" followed by the uppercase
 * hex MD5 of username:nonce:password.
 */
package com.lanlarex.protocols.jmpprotocol.messages;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Logger;

public class LoginMessage extends JniorMessage {

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    private final String _username;
    private final String _password;

    /**
     * The no-argument base constructor runs here, so no Message or Meta key is added. If MD5 is
     * unavailable, the error is logged and Auth-Digest is left out.
     */
    public LoginMessage(String username, String password, String nonce) {
        _username = username;
        _password = password;
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input is hashed according
            // to that setting.
            md.update((username + ":" + nonce + ":" + password).getBytes());
            byte[] digest = md.digest();
            String digestString = bytesToHex(digest);
            digestString = username + ":" + digestString;
            put("Auth-Digest", digestString);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getGlobal().severe(ex.getMessage());
        }
    }

    public String getUsername() {
        return _username;
    }

    public String getPassword() {
        return _password;
    }

    /**
     * Turns each byte into two uppercase hex digits, high nibble first: 0xAB gives "AB", and -1
     * masked to 255 gives "FF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }
}
