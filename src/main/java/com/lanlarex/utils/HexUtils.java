package com.lanlarex.utils;

public class HexUtils {

    /**
     * Gives the bytes as upper-case hex pairs on one line, separated by spaces: {0x01, 0x7D} gives
     * "01 7D".
     */
    public static String hexDump(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            if (0 < hex.length()) {
                hex.append(' ');
            }
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
