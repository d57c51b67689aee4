/*
 * Wraps android.util.Base64 with NO_WRAP, so encoded text has no line breaks, and decoding reports
 * malformed input as null instead of throwing.
 */
package com.miui.voip.utils;

public class Base64 {

    public static String base64Encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Returns null when content is not Base64.
     */
    public static byte[] base64Decode(String content) {
        try {
            return android.util.Base64.decode(content, android.util.Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
