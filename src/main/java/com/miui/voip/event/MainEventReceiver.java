/*
 * Receives broadcasts by action and turns most of them into EngineEvents queued on
 * EngineEventManager's handler thread. The activation detail broadcast is the exception: it is
 * answered here by broadcasting a failed completion when the reported code counts as a failure.
 */
package com.miui.voip.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miui.log.Log;
import com.miui.voip.utils.LogUtils;

public class MainEventReceiver extends BroadcastReceiver {

    private static final String TAG = LogUtils.getEngineTag(MainEventReceiver.class);

    public static final String ACTIVATE_STATUS_DETAIL_ACTION = "miui.intent.action.ACTIVATE_STATUS_DETAIL";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive: " + intent.getAction());
        if ("com.miui.voip.action.TURN_ON_VOIP".equals(intent.getAction())) {
            EngineEventManager.getInstance().post(new EngineEvent(EngineEvent.EventMsg.EVENT_TURN_ON_ENGINE, intent.getExtras()));
        } else if ("com.miui.voip.action.TURN_OFF_VOIP".equals(intent.getAction())) {
            EngineEventManager.getInstance().post(new EngineEvent(EngineEvent.EventMsg.EVENT_TURN_OFF_ENGINE, intent.getExtras()));
        } else if ("com.miui.voip.action.REACTIVATE_VOIP".equals(intent.getAction())) {
            // Both posts go to the same single-thread handler and run in order, so the SIM status
            // is refreshed before the engine is activated with the intent extras.
            EngineEventManager.getInstance().post(new EngineEvent(EngineEvent.EventMsg.EVENT_UPDATE_SIM_STATUS));
            EngineEventManager.getInstance().post(new EngineEvent(EngineEvent.EventMsg.EVENT_ACTIVATE_ENGINE, intent.getExtras()));
        } else if (ACTIVATE_STATUS_DETAIL_ACTION.equals(intent.getAction())) {
            // A missing message extra defaults to 1, which is not in the failure list, so nothing
            // is sent; only a failure broadcasts a completion, with extra_activate_status false.
            if (isActivateFailed(intent.getIntExtra("message", 1))) {
                Intent broadcast = new Intent("com.miui.voip.action.ACTIVATE_COMPLETE");
                broadcast.putExtra("extra_activate_status", false);
                context.sendBroadcast(broadcast);
            }
        } else if ("com.xiaomi.action.ACTIVATE_STATUS_CHANGED"
                .equals(intent.getAction())) {
            EngineEventManager.getInstance().post(new EngineEvent(EngineEvent.EventMsg.EVENT_SAVE_ACTIVATED_INFO, intent.getExtras()));
        }
    }

    /**
     * True only for the listed codes: for example, 4 returns true, while 5 falls to the default
     * and returns false.
     */
    private boolean isActivateFailed(int message) {
        Log.i(TAG, "isActivateFailed: " + message);
        switch (message) {
            case 3:
            case 4:
            case 6:
            case 7:
            case 11:
            case 12:
            case 13:
            case 15:
            case 17:
            case 19:
            case 21:
            case 24:
            case 28:
                return true;
            default:
                break;
        }
        return false;
    }

}
