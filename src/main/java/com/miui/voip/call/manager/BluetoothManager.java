/*
 * Call audio reaches a Bluetooth headset in two steps: setUp asks the adapter for a headset
 * profile proxy, which arrives later through mServiceListener, and the connect and disconnect
 * methods turn SCO on and off through AudioManager. The two availability checks read the stored
 * proxy, so they return false until onServiceConnected has run and again after tearDown or
 * onServiceDisconnected. No state is shared beyond mBluetoothHeadset.
 */
package com.miui.voip.call.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import com.miui.log.Log;
import com.miui.voip.utils.LogUtils;

import java.util.List;

/**
 * Bluetooth headset audio of a call: a headset profile proxy is held between setUp and tearDown,
 * and the call's audio goes to the headset over SCO.
 */
public class BluetoothManager {
    private static final String TAG = LogUtils.getCallTag(BluetoothManager.class);

    private final Context mContext;
    private final AudioManager mAudioManager;
    private final BluetoothAdapter mBluetoothAdapter;
    private BluetoothHeadset mBluetoothHeadset;

    private BluetoothProfile.ServiceListener mServiceListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.d(TAG, "onServiceConnected " + proxy);
            // The cast holds because setUp only ever requests the HEADSET profile.
            mBluetoothHeadset = (BluetoothHeadset) proxy;
        }

        @Override
        public void onServiceDisconnected(int profile) {
            Log.d(TAG, "onServiceDisconnected");
            mBluetoothHeadset = null;
        }
    };

    public BluetoothManager(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void setUp() {
        // A null adapter means the device has no Bluetooth, so nothing is requested; while a proxy
        // is held, no second one is asked for.
        if (mBluetoothAdapter != null && mBluetoothHeadset == null) {
            mBluetoothAdapter.getProfileProxy(mContext, mServiceListener, BluetoothProfile.HEADSET);
        }
    }

    public void tearDown() {
        if (mBluetoothAdapter != null && mBluetoothHeadset != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
        }
        // Cleared even when nothing was closed, so a later setUp requests a fresh proxy.
        mBluetoothHeadset = null;
        Log.i(TAG, "bluetooth manager tearDown");
    }

    /**
     * True when a headset is connected to the phone.
     */
    public boolean isBluetoothAvailable() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() || mBluetoothHeadset == null) {
            return false;
        }
        List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
        // Two connected headsets give true, and an empty or null list gives false.
        return devices != null && !devices.isEmpty();
    }

    /**
     * True when the audio of a connected headset is on.
     */
    public boolean isBluetoothAudioConnected() {
        if (mBluetoothHeadset == null) {
            return false;
        }
        List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
        if (devices != null) {
            for (BluetoothDevice device : devices) {
                if (mBluetoothHeadset.isAudioConnected(device)) {
                    return true;
                }
            }
        }
        // When no connected headset reports audio, AudioManager's SCO flag decides.
        return mAudioManager.isBluetoothScoOn();
    }

    public void connectBluetoothAudio() {
        Log.i(TAG, "connectBluetoothAudio");
        // SCO is started before the route is switched to it; disconnectBluetoothAudio undoes the
        // two steps in reverse order.
        mAudioManager.startBluetoothSco();
        mAudioManager.setBluetoothScoOn(true);
    }

    public void disconnectBluetoothAudio() {
        Log.i(TAG, "disconnectBluetoothAudio");
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.stopBluetoothSco();
    }
}
