package com.lorlator.mobile.audio.cap;

import java.util.HashMap;
import java.util.Map;

/**
 * The audio parameters that the Java audio device code and the native engine share: a table of
 * int parameters by index, the output route, the headset state, the extra volume and the AEC and
 * OpenSL settings.
 * Indices used here: 19 system plus extra volume, 22 play buffer in 20 ms units, 23 record buffer
 * in 20 ms units.
 */
public class AudioParams {
    private static final int INDEX_COMBINED_VOLUME = 19;
    private static final int INDEX_PLAY_BUFFER = 22;
    private static final int INDEX_RECORD_BUFFER = 23;
    private static final int PARAMS_COUNT = 32;

    /**
     * Call config keys that set a parameter of the table (key to index). YYMediaJniProxy.onCallConfig
     * applies a key found here with setParamsFromIndex.
     */
    public static Map<Integer, Integer> mMap = new HashMap<Integer, Integer>();

    private static final AudioParams sInstance = new AudioParams();

    private final int[] mParams = new int[PARAMS_COUNT];
    private final int[] mAecModeConfig = new int[2];
    private boolean mUseOpenslPlay = false;
    /** 0 default, 1 speaker, 2 bluetooth SCO, 3 wired headset, 4 A2DP. */
    private int mAudioOutRoute = 0;
    /** -1 receiver not registered, 0 unplugged, 1 headset without mic, 2 headset with mic. */
    private int mHeadsetStatus = -1;
    private int mExtraVol = 0;
    private int mAudioDeviceCommand = 0;
    private long mRecorderReadTime = 0;

    private AudioParams() {
        mParams[INDEX_PLAY_BUFFER] = 8;
        mParams[INDEX_RECORD_BUFFER] = 4;
    }

    public static AudioParams inst() {
        return sInstance;
    }

    /**
     * mode 0 or 1 selects which of the two AEC settings value goes to.
     */
    public synchronized void setAecModeConfig(int mode, int value) {
        mAecModeConfig[mode] = value;
    }

    public synchronized void setUseOpenslPlay(boolean use) {
        mUseOpenslPlay = use;
    }

    public synchronized boolean isUsingOpenslPlay() {
        return mUseOpenslPlay;
    }

    public synchronized void setParamsFromIndex(int index, int value) {
        mParams[index] = value;
    }

    public synchronized int getParamsFromIndex(int index) {
        return mParams[index];
    }

    public synchronized void changeAudioOutRoute(int route) {
        mAudioOutRoute = route;
    }

    public synchronized void resetExtraVol() {
        mExtraVol = 0;
    }

    public synchronized int getExtraVol() {
        return mExtraVol;
    }

    /**
     * Takes the system volume the stream was set to; the table keeps it plus the extra volume.
     */
    public synchronized void changeSystemVol(int vol) {
        mParams[INDEX_COMBINED_VOLUME] = vol + mExtraVol;
    }

    /**
     * A command for the audio device, e.g. 2 resets the player. It stays until the next one.
     */
    public synchronized void writeAudioDeviceCommand(int command) {
        mAudioDeviceCommand = command;
    }

    public synchronized void setHeadsetStatus(int status) {
        mHeadsetStatus = status;
    }

    /**
     * The elapsedRealtime of the recorder's last read.
     */
    public synchronized void updateRecorderReadTime(long time) {
        mRecorderReadTime = time;
    }
}
