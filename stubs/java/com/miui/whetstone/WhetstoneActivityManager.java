package com.miui.whetstone;

/**
 * Stand-in for MIUI's Whetstone process manager, a system service that keeps a promoted app's
 * process from being killed. Plain stand-in: stock Android keeps no such level, so a promotion
 * and its release change nothing.
 */
public class WhetstoneActivityManager {

    public static void promoteApplicationLevel(int level) {
    }

    /**
     * The promotion lasts timeoutMs.
     */
    public static void promoteApplicationLevel(int level, long timeoutMs) {
    }

    public static void releaseApplicationPromoteLevel() {
    }
}
