/*
 * Counts taps toward switching debug mode. Each call decrements a shared static countdown. When it
 * reaches zero, the code shows a toast, stores the inverted debug flag, re-initializes Log, sends
 * the new mode to the engine, and resets the countdown. Calls do nothing while the engines are not
 * running or on stable builds.
 */
package com.miui.voip.utils;

import android.widget.Toast;

import com.miui.log.Log;
import com.miui.voip.R;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.service.RemoteEngineManager;

public class DevModeUtils {

    /**
     * 7 taps on alpha builds and 20 otherwise, fixed once when the class loads.
     */
    private static final int TAPS_TO_BE_A_DEVELOPER = GlobalManager.isAlphaVersion() ? 7 : 20;
    private static int mDevHitCountdown = TAPS_TO_BE_A_DEVELOPER;
    private static Toast mDevHitToast;

    public static void changeDevMode() {
        if (!RemoteEngineManager.getInstance().isEnginesRunning()) {
            return;
        }

        if (GlobalManager.isStableVersion()) {
            return;
        }
        int doneMsg = 0;
        int concise_mode_countdown = 0;
        // Both the final message and the countdown plural are picked from the current debug state.
        if (GlobalManager.isDebug()) {
            doneMsg = R.string.show_nondev_on;
        } else {
            doneMsg = R.string.show_dev_on;
        }
        if (GlobalManager.isDebug()) {
            concise_mode_countdown = R.plurals.show_nondev_countdown;
        } else {
            concise_mode_countdown = R.plurals.show_dev_countdown;
        }

        if (mDevHitCountdown > 0) {
            mDevHitCountdown--;
            if (mDevHitCountdown == 0) {
                // The previous toast is cancelled so quick taps replace it rather than queue
                // behind it.
                if (mDevHitToast != null) {
                    mDevHitToast.cancel();
                }
                mDevHitToast = Toast.makeText(GlobalManager.getAppContext(), doneMsg,
                        Toast.LENGTH_LONG);
                mDevHitToast.show();
                mDevHitCountdown = TAPS_TO_BE_A_DEVELOPER;
                // Stores the opposite of the current GlobalManager.isDebug() value.
                MiuiVoipSettings.setBoolean("miui_voip_debug_mode",
                        GlobalManager.isDebug() ? false : true);
                Log.init();
                RemoteEngineManager.getInstance().setDebugMode(GlobalManager.isDebug());
            } else if (mDevHitCountdown > 0 && mDevHitCountdown <
                    (TAPS_TO_BE_A_DEVELOPER - 2) && GlobalManager.isAlphaVersion()) {
                if (mDevHitToast != null) {
                    mDevHitToast.cancel();
                }
                mDevHitToast = Toast.makeText(GlobalManager.getAppContext(),
                        GlobalManager.getResources().getQuantityString(concise_mode_countdown, mDevHitCountdown, mDevHitCountdown),
                        Toast.LENGTH_SHORT);
                mDevHitToast.show();
            }
        } else if (mDevHitCountdown < 0) {
            if (mDevHitToast != null) {
                mDevHitToast.cancel();
            }
            mDevHitToast = Toast.makeText(GlobalManager.getAppContext(), doneMsg,
                    Toast.LENGTH_LONG);
            mDevHitToast.show();
        }
    }
}
