package com.lorlator.mobile.media.utils;

/**
 * Process-wide settings of the media SDK.
 */
public class SdkConfig {
    private static final SdkConfig sInstance = new SdkConfig();

    /**
     * Number of volume levels the SDK maps onto a stream's range (AudioDeviceManager.setPlayStreamVolume).
     */
    private int mMaxVolumeLevel = 10;
    /**
     * True only in a microphone test, when AudioRecordThread reports to MicTestReport.
     */
    private boolean mMicTest = false;

    public static SdkConfig instance() {
        return sInstance;
    }

    public int getMaxVolumeLevel() {
        return mMaxVolumeLevel;
    }

    public boolean isMicTest() {
        return mMicTest;
    }
}
