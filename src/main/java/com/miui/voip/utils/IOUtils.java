package com.miui.voip.utils;

import java.io.Closeable;

public class IOUtils {

    /**
     * Closes c, which may be null, and ignores a failure to close.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public static void closeQuietley(Closeable c) {
        closeQuietly(c);
    }
}
