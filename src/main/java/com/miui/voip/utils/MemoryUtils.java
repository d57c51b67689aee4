/*
 * Reads total memory once through MemInfoReader and caches it in a static field. The value -1
 * means not yet read, so later calls return the cached size.
 */
package com.miui.voip.utils;

import com.android.internal.util.MemInfoReader;

public final class MemoryUtils {
        private static long sTotalMemorySize = -1;

        private MemoryUtils() {
        }

        public static long getTotalMemorySize() {
            if (sTotalMemorySize < 0) {
                MemInfoReader reader = new MemInfoReader();
                reader.readMemInfo();
                sTotalMemorySize = reader.getTotalSize();
            }
            return sTotalMemorySize;
        }
}
