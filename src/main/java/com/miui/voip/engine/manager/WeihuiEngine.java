/*
 * Adapts the VoipEngine base class to the app's IEngine contract, starting, activating and
 * destroying the engine while tracking whether it is running. Starting is asynchronous: init
 * reports through a callback into onStartComplete, which records the result. On success,
 * onStartComplete opens the connection, sets the background incoming-call broadcast and applies
 * developer mode. activate uses the engine directly when it is running; otherwise it first runs
 * the same init and then activates. Each init installs a new StatReporter for this engine id.
 */
package com.miui.voip.engine.manager;

import android.content.Context;
import android.text.TextUtils;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.engine.activate.ActivateCallback;
import com.miui.voip.utils.DebugUtils;
import com.miui.voip.utils.LogUtils;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.voiptalk.engine.Engine;
import com.miui.voiptalk.engine.EngineConfigs;
import com.yy.sdk.engine.VoipEngine;

import java.util.ArrayList;
import java.util.List;

public class WeihuiEngine extends VoipEngine implements IEngine {
    private static final String TAG = LogUtils.getEngineTag(WeihuiEngine.class);

    private Context mContext;
    private int mEngineId;
    /**
     * Set only from an init result and cleared by onDestroy.
     */
    private boolean mIsRunning;

    public WeihuiEngine(int engineId) {
        mContext = GlobalManager.getAppContext();
        mEngineId = engineId;
        mIsRunning = false;
    }

    @Override
    public void onStart() {
        // Skips the start when voip is disabled in settings or a previous start has already
        // succeeded.
        if (!isEnable() || isRunning()) {
            Log.i(TAG, "start weihui engine failed by "
                    + " enable: " + isEnable() + " running: " + isRunning());
            return;
        }

        init(mContext, getConfigs(), new StatReporter(mEngineId), new Engine.EngineInitCallback() {
            @Override
            public void onComplete(boolean success) {
                onStartComplete(success);
            }
        });
    }

    @Override
    public void onStartComplete(boolean success) {
        Log.i(TAG, "start weihui engine completed: " + success);
        DebugUtils.addMsg(1, "start weihui engine completed: " + success);
        DebugUtils.addMsg(0, "start weihui engine completed: " + success);
        // A failed start leaves the engine marked as not running, so a later onStart or activate
        // runs init again.
        this.mIsRunning = success;
        if (success) {
            DebugUtils.addMsg(0, "open weihui connection");
            openConnection();
            setBgIncomingCallBoardCast("com.miui.voip.action.BG_INCOMING_CALL");
            setDeveloperMode(GlobalManager.isDebug());
        }
    }

    /**
     * The callback receives null, null for an empty account or a failed init. Activation sends a
     * one-element number list together with the device id from SimStatusUtils.
     */
    @Override
    public void activate(String account, final ActivateCallback callback) {
        if (TextUtils.isEmpty(account)) {
            Log.i(TAG, "activate failed: number is null");
            callback.onResult(null, null);
            return;
        }
        Log.i(TAG, "activate weihui engine running: " + isRunning());
        DebugUtils.addMsg(1, "activate weihui engine running: " + isRunning());

        final List<String> numbers = new ArrayList<String>();
        numbers.add(account);
        if (isRunning()) {
            getAccount().activateAccount(
                    SimStatusUtils.getDeviceId(),
                    numbers,
                    callback);
        } else {
            // Unlike onStart, this path does not check the enabled setting.
            init(mContext, getConfigs(), new StatReporter(mEngineId), new Engine.EngineInitCallback() {
                @Override
                public void onComplete(boolean success) {
                    // Runs first, so the running flag is set and the connection opened before
                    // activateAccount is called.
                    onStartComplete(success);
                    if (success) {
                        getAccount().activateAccount(
                                SimStatusUtils.getDeviceId(),
                                numbers, callback);
                    } else {
                        callback.onResult(null, null);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Does nothing unless a start has succeeded. Clearing the flag afterwards lets a later
        // onStart run init again.
        if (!isRunning()) {
            Log.i(TAG, "destroy weihui engine failed by running: " + isRunning());
            return;
        }

        Log.i(TAG, "weihui engine destroy");
        DebugUtils.addMsg(1, "destroy weihui engine");
        DebugUtils.addMsg(0, "destroy weihui engine");
        DebugUtils.addMsg(0, "close weihui connection");
        destroy();
        this.mIsRunning = false;
    }

    /**
     * Builds a new config on each call, with video support on and the current screen size.
     */
    @Override
    public EngineConfigs getConfigs() {
        EngineConfigs engineConfigs = new EngineConfigs();
        engineConfigs.mSupprotVideo = true;
        engineConfigs.mScreenWidth = GlobalManager.getScreenWidth();
        engineConfigs.mScreenHeight = GlobalManager.getScreenHeight();
        return engineConfigs;
    }

    @Override
    public boolean isRunning() {
        return mIsRunning;
    }

    @Override
    public boolean isEnable() {
        return MiuiVoipSettings.isVoipEnabled();
    }

    @Override
    public Engine getEngine() {
        return this;
    }
}
