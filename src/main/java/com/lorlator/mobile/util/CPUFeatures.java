package com.lorlator.mobile.util;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the CPU's ABI and feature flags once per process, before the native modules load, and
 * logs them, so a failed library load can be told apart from an unsupported CPU.
 */
public class CPUFeatures {
    private static final String TAG = "yy-media";
    private static String sFeatures = null;

    public static synchronized void init(Context context) {
        if (sFeatures != null) {
            return;
        }
        sFeatures = "";
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // "Features" on ARM, "flags" on x86.
                if (line.startsWith("Features") || line.startsWith("flags")) {
                    sFeatures = line.substring(line.indexOf(':') + 1).trim();
                    break;
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot read cpu features: " + e.getMessage());
        }
        Log.i(TAG, "cpu abi=" + Build.CPU_ABI + ", features=" + sFeatures);
    }
}
