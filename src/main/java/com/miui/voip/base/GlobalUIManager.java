/*
 * Holds the call engine and the status bar service for the UI process, set up in init and torn
 * down in release. init builds the engine wrapper, wires its call-state listener, forces the
 * CallManager singleton into existence and starts the remote engine manager. release must follow
 * an init in the same process, because it dereferences the stored status bar manager.
 */
package com.miui.voip.base;

import android.app.StatusBarManager;
import android.content.Context;

import com.miui.log.Log;
import com.miui.voip.call.manager.CallManager;
import com.miui.voip.engine.manager.VoipCallStateListener;
import com.miui.voip.service.RemoteEngineManager;
import com.miui.voiptalk.engine.Voip;
import com.yy.sdk.engine.VoipWrapper;

public class GlobalUIManager {
    private static final String TAG = GlobalUIManager.class.getSimpleName();
    private static Voip sVoip = null;
    private static StatusBarManager sStatusBarManager;

    public static void init(Context context) {
        sVoip = new VoipWrapper(context);
        sVoip.setCallStateListener(new VoipCallStateListener());
        CallManager.getInstance();
        sStatusBarManager = (StatusBarManager) context.getSystemService(Context.STATUS_BAR_SERVICE);
        RemoteEngineManager.getInstance().init(context);
        Log.i(TAG, "Voip global init end!");
    }

    public static void release(Context context) {
        // Resets the status bar disable flags to none, so nothing stays blocked after release.
        sStatusBarManager.disable(StatusBarManager.DISABLE_NONE);
        RemoteEngineManager.getInstance().release(context);
        Log.i(TAG, "voip global release end");
    }

    public static Voip getVoip() {
        return sVoip;
    }

    public static StatusBarManager getStatusBarManager() {
        return sStatusBarManager;
    }

    public static String getVoipDebugInfo(String callId) {
        StringBuilder info = new StringBuilder("");
        int voipDelay = getVoip().getDelayMs(callId);
        float voippktLostRate = getVoip().getPacketLossRate(callId);
        // A negative delay is shown as MAX instead of a number. For example, a delay of 120 and a
        // loss rate of 1.5 give 网络延迟：120 ms\t 网络丢包率：1.5% and a newline, followed by the engine's
        // debug text.
        if (voipDelay < 0) {
            info.append("网络延迟：MAX");
        } else {
            info.append("网络延迟：").append(voipDelay).append(" ms");
        }
        info.append("\t 网络丢包率：").append(voippktLostRate).append("% \n");
        info.append(getVoip().getDebugInformation());

        return info.toString();
    }
}
