/*
 * Listens for statistics broadcasts and writes each event to the log. init registers a receiver on
 * the application context, and release removes it. onReceive reads a category, a command and a
 * bundle of parameters from the intent, then chooses count or calculate recording by two boolean
 * flags.
 */
package com.miui.voip.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.utils.ConstantsUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the statistics events that AnalyticsManager broadcasts from any process (count events,
 * and calculate events with a value) and records each one. The statistics service they were
 * uploaded to is not reachable here, so recording is writing the event to the log.
 */
public class MiStatManager {
    private static final String TAG = MiStatManager.class.getSimpleName();

    private StatReceiver mReceiver;

    private MiStatManager() {
    }

    public static MiStatManager getInstance() {
        // The nested holder creates the instance lazily, on the first call.
        return Holder.INSTANCE;
    }

    public synchronized void init() {
        // Synchronized and guarded by the null check, so repeated calls register only one
        // receiver. After release, init can register again.
        if (mReceiver == null) {
            mReceiver = new StatReceiver();
            GlobalManager.getAppContext().registerReceiver(mReceiver,
                    new IntentFilter(ConstantsUtils.ACTION_UPLOAD_MISTAT));
        }
    }

    public synchronized void release() {
        if (mReceiver != null) {
            GlobalManager.getAppContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private void recordCountEvent(String category, String command, Map<String, String> params) {
        Log.i(TAG, "count event: " + category + " " + command + " " + params);
    }

    private void recordCalculateEvent(String category, String command, long value, Map<String, String> params) {
        Log.i(TAG, "calculate event: " + category + " " + command + " = " + value + " " + params);
    }

    private static Map<String, String> toParams(Bundle bundle) {
        Map<String, String> params = new HashMap<String, String>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // Bundle.getString gives null for values that are not strings, so those keys map
                // to null. A null bundle gives an empty map.
                params.put(key, bundle.getString(key));
            }
        }
        return params;
    }

    private class StatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String category = intent.getStringExtra(ConstantsUtils.EXTRA_CATEGORY);
            String command = intent.getStringExtra(ConstantsUtils.EXTRA_COMMAND);
            Map<String, String> params = toParams(intent.getBundleExtra(ConstantsUtils.EXTRA_PARAMS));
            // The count flag wins when both are set, and an intent with neither records nothing. A
            // missing value defaults to 0.
            if (intent.getBooleanExtra(ConstantsUtils.EXTRA_COUNT_EVENT, false)) {
                recordCountEvent(category, command, params);
            } else if (intent.getBooleanExtra(ConstantsUtils.EXTRA_CALCULATE_EVENT, false)) {
                recordCalculateEvent(category, command,
                        intent.getLongExtra(ConstantsUtils.EXTRA_CALCULATE_VALUE, 0L), params);
            }
        }
    }

    private static class Holder {
        static final MiStatManager INSTANCE = new MiStatManager();
    }
}
