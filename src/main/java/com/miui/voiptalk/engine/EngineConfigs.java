package com.miui.voiptalk.engine;

/**
 * What the app gives the engine at init. Timeouts are in milliseconds; 0 takes the engine's
 * default.
 */
public class EngineConfigs {
    public boolean mSupprotVideo;
    public int mScreenWidth;
    public int mScreenHeight;

    public long mCallTimeout;
    public long mRingTimeout;
    public long mCommandTimeout_gprs;
    public long mCommandTimeout_3g;
    public long mCommandTimeout_wifi;
    public long mPacketTimeout_gprs;
    public long mPacketTimeout_3g;
    public long mPacketTimeout_wifi;
}
