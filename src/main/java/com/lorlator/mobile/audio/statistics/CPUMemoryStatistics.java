package com.lorlator.mobile.audio.statistics;

import android.os.Debug;
import android.os.Process;
import android.os.SystemClock;

/**
 * Memory and CPU use of this process, for the native engine's statistics.
 */
public class CPUMemoryStatistics {
    private long mLastCpuTime = Process.getElapsedCpuTime();
    private long mLastWallTime = SystemClock.elapsedRealtime();

    /**
     * Proportional set size of the process in kilobytes.
     */
    public int getMemoryUsage() {
        return (int) Debug.getPss();
    }

    /**
     * CPU time used since the previous call as a percentage of the wall time that passed (one
     * fully busy core is 100). 0 when no time has passed.
     */
    public synchronized int getCPUUsage() {
        long cpu = Process.getElapsedCpuTime();
        long wall = SystemClock.elapsedRealtime();
        long wallDiff = wall - mLastWallTime;
        int usage = wallDiff > 0 ? (int) ((cpu - mLastCpuTime) * 100 / wallDiff) : 0;
        mLastCpuTime = cpu;
        mLastWallTime = wall;
        return usage;
    }
}
