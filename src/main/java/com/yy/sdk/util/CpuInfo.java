/*
 * initCpuInfo sets CPU_COUNT from the runtime and CPU_FREQ to the largest per-core maximum; both
 * stay 0 until it is called.
 */
package com.yy.sdk.util;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The number of cores and the highest core frequency in kHz (from sysfs; 0 when unreadable).
 */
public class CpuInfo {
    public static int CPU_COUNT = 0;
    public static long CPU_FREQ = 0;

    public static void initCpuInfo() {
        CPU_COUNT = Runtime.getRuntime().availableProcessors();
        long max = 0;
        for (int i = 0; i < CPU_COUNT; i++) {
            String path = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq";
            try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
                max = Math.max(max, Long.parseLong(reader.readLine().trim()));
            } catch (Exception e) {
                Log.w("lorlator-cpu", "read " + path + " failed: " + e);
            }
        }
        CPU_FREQ = max;
    }
}
