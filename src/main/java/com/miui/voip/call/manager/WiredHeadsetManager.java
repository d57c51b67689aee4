/*
 * Tracks whether a wired headset is plugged in and passes each change to registered listeners.
 * setUp registers a receiver for headset plug broadcasts once and seeds the cached flag from
 * AudioManager; tearDown unregisters it. Each broadcast's "state" extra updates the flag, and then
 * each registered listener is called in registration order with the new value. Before setUp runs,
 * isHeadsetPlugged reads false.
 */
package com.miui.voip.call.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import com.google.android.collect.Lists;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.utils.LogUtils;

import java.util.List;

public class WiredHeadsetManager {
    private static final String TAG = LogUtils.getCallTag(WiredHeadsetManager.class);

    // Wired Headset state.
    private boolean mIsHeadsetPlugged = false;

    private final List<WiredHeadsetListener> mListeners = Lists.newArrayList();

    /**
     * Taken when the object is built, so the global app context must already exist at construction
     * time.
     */
    private final Context mContext = GlobalManager.getAppContext();
    private WiredHeadsetBroadcastReceiver mReceiver;

    private class WiredHeadsetBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                Log.d(TAG, "mReceiver: "
                        + "ACTION_HEADSET_PLUG    "
                        + "state: " + intent.getIntExtra("state", 0) + "    "
                        + "name: " + intent.getStringExtra("name"));
                // Only a "state" extra of 1 counts as plugged; any other value, or a missing extra
                // (default 0), counts as unplugged.
                onHeadsetConnection(intent.getIntExtra("state", 0) == 1);
            }
        }
    }

    public interface WiredHeadsetListener {
        void onWiredHeadsetConnection(boolean connected);
    }

    /**
     * Initialization
     */
    public void setUp() {
        // The null check means repeated setUp calls register a single receiver, while the plugged
        // flag is still re-read from AudioManager on every call.
        if (mReceiver == null) {
            mReceiver = new WiredHeadsetBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            mContext.registerReceiver(mReceiver, intentFilter);
        }
        final AudioManager audioManager = (AudioManager)
                mContext.getSystemService(Context.AUDIO_SERVICE);
        mIsHeadsetPlugged = audioManager.isWiredHeadsetOn();
        Log.i(TAG, "wired headset manager setup. headSetPlugged : " + mIsHeadsetPlugged);
    }

    public void tearDown() {
        // Guards against unregistering a receiver that is not registered, which makes
        // unregisterReceiver throw IllegalArgumentException, for example on a second tearDown.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        Log.i(TAG, "headsetManager tearDown");
    }

    public boolean isHeadsetPlugged() {
        return mIsHeadsetPlugged;
    }

    public void addWiredHeadsetListener(WiredHeadsetListener listener) {
        // Duplicates are skipped so a listener hears each change only once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeWiredHeadsetListener(WiredHeadsetListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Receive the message of wired headset state.
     *
     * @param pluggedIn - if true, headset is plugged;
     *                  if false, headset is unplugged.
     */
    private void onHeadsetConnection(boolean pluggedIn) {
        Log.d(TAG, "Wired headset connected: " + pluggedIn);
        // The flag is set before notifying so listeners that call isHeadsetPlugged see the new
        // value.
        mIsHeadsetPlugged = pluggedIn;
        notifyListeners();
    }

    private void notifyListeners() {
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onWiredHeadsetConnection(mIsHeadsetPlugged);
        }
    }
}
