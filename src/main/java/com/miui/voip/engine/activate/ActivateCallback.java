/*
 * Handles the server's answer to an account-activation request for one engine. The result is
 * reported to the engine event bus, to other components through an ACTIVATE_COMPLETE broadcast,
 * and to analytics. A persisted retry counter also decides whether VoIP stays agreed-on or is
 * switched off after repeated failures. Whatever the outcome, the engine's activating flag is
 * cleared last.
 */
package com.miui.voip.engine.activate;

import android.content.Intent;
import android.os.Bundle;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.base.ProcessManager;
import com.miui.voip.engine.manager.EngineFactory;
import com.miui.voip.engine.manager.SimStatusManager;
import com.miui.voip.event.EngineEvent;
import com.miui.voip.event.EngineEventManager;
import com.miui.voip.manager.AnalyticsManager;
import com.miui.voip.utils.DebugUtils;
import com.miui.voip.utils.LogUtils;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.voiptalk.engine.Account;

import java.util.List;

public class ActivateCallback implements Account.IAccountResultCallback {
    private static final String TAG = LogUtils.getEngineTag(ActivateCallback.class);
    private static final int RETRY_ACTIVATE_LIMIT = 5;
    private int mEngineId;
    private int mActivateFrom;
    private String mActivateMsg;

    /**
     * engineId picks the engine to mark activated. activateFrom and msg are passed through to logs
     * and analytics only.
     */
    public ActivateCallback(int engineId, int activateFrom, String msg) {
        mEngineId = engineId;
        mActivateFrom = activateFrom;
        mActivateMsg = msg;
    }
    @Override
    public void onResult(List<String> phoneNumbers, List<Long> results) {
        Log.i(TAG, "onResult: " + results + " activateFrom: " + mActivateFrom +
                " activateMsg: " + mActivateMsg);
        DebugUtils.addMsg(1, "ActivateCallback: " + results + " from: " + mActivateFrom + " msg: " + mActivateMsg);
        // Only the first result is checked, and success means it equals Account.RESULT_TRUE. A
        // null or empty list counts as failure.
        boolean rlt = results != null && results.size() > 0 &&
                results.get(0).longValue() == Account.RESULT_TRUE;
        if (rlt) {
            // The engine is marked activated before listeners are told, so receivers of the
            // completion event already see it as activated.
            EngineFactory.getInstance().setEngineActivated(mEngineId);
            ProcessManager.getInstance().initProcessLevel();
        }
        notifyActivateComplete(rlt);
    }

    private void notifyActivateComplete(boolean status) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("extra_activate_status", status);
        EngineEventManager.getInstance().post(new EngineEvent("event_activate_complete", bundle));
        // ActivateSelectActivity listens for this broadcast under the same extra key to close its
        // progress dialog.
        Intent allIntent = new Intent("com.miui.voip.action.ACTIVATE_COMPLETE");
        allIntent.putExtra("extra_activate_status", status);
        GlobalManager.getAppContext().sendBroadcast(allIntent);

        AnalyticsManager.COMMAND.doActivateAccount(status, mEngineId, mActivateFrom, mActivateMsg);

        if (!status) {
            Log.i(TAG, "activate failed");
            // Traced from 0: the first five failures store 1 through 5. The sixth failure reads 5,
            // which reaches the limit, and switches VoIP off. The counter is not reset on that
            // path, so every later failure takes it too, until a success.
            int retryActivateCount = MiuiVoipSettings.getInt("miui_voip_retry_activate_count", 0);
            if (retryActivateCount >= RETRY_ACTIVATE_LIMIT) {
                // open VoIP failed
                MiuiVoipSettings.EngineSettings.setUserAgreeEnableVoip(false);
                if (SimStatusManager.getInstance().hasActivatedNumber()) {
                    Log.i(TAG, "activate failed and show notification");
                    GlobalManager.getNotificationMgr().showActivateFailedNotification();
                }
            } else {
                MiuiVoipSettings.setInt("miui_voip_retry_activate_count", ++retryActivateCount);
            }
        } else {
            // A success resets the counter to 0, so a later run of failures starts its count
            // again.
            MiuiVoipSettings.EngineSettings.setUserAgreeEnableVoip(true);
            MiuiVoipSettings.setInt("miui_voip_retry_activate_count", 0);
        }

        // Cleared on both outcomes, after the settings are written.
        EngineFactory.getInstance().setActivating(false);
    }
}
