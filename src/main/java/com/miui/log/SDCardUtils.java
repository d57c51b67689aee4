package com.miui.log;

import android.os.Environment;

/**
 * The state of the external storage that the file logs are written to.
 */
public class SDCardUtils {
    /**
     * Below this many free bytes the card counts as full.
     */
    private static final long MIN_FREE_BYTES = 1024 * 1024;

    public static boolean isSDCardExist() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Busy while the card cannot be written now: shared over USB, read only, or not mounted.
     */
    public static boolean isSDCardBusy() {
        return !isSDCardExist();
    }

    public static boolean isSDCardFull() {
        return Environment.getExternalStorageDirectory().getUsableSpace() < MIN_FREE_BYTES;
    }
}
