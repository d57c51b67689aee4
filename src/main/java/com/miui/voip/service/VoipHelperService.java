/*
 * Background helper built on IntentService, so intents queue and run one at a time on a worker
 * thread. It dispatches three actions: recording the daily active status, and binding or unbinding
 * the remote VoIP service through RemoteVoipManager with the application context.
 * createRecordActiveStatus builds the intent for the first action. An intent with none of these
 * actions does nothing.
 */
package com.miui.voip.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.call.manager.RemoteVoipManager;
import com.miui.voip.manager.AnalyticsManager;
import com.miui.voip.utils.MiuiVoipSettings;

public class VoipHelperService extends IntentService {

    private static final String TAG = VoipHelperService.class.getSimpleName();

    private static final String ACTION_PREFIX = "com.miui.voip.action.";
    private static final String ACTION_RECORD_ACTIVE_STATUS = ACTION_PREFIX + "RECORD_ACTIVE_STATUS";
    private static final String ACTION_VOIP_BIND_SERVICE = ACTION_PREFIX + "VOIP_BIND_SERVICE";
    private static final String ACTION_VOIP_UNBIND_SERVICE = ACTION_PREFIX + "VOIP_UNBIND_SERVICE";

    public VoipHelperService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, "onHandleIntent: " + action + " " + System.currentTimeMillis());
        if (ACTION_RECORD_ACTIVE_STATUS.equals(action)) {
            recordActiveStatus();
        } else if (ACTION_VOIP_BIND_SERVICE.equals(action)) {
            RemoteVoipManager.getInstance().bindVoipService(GlobalManager.getAppContext());
        } else if (ACTION_VOIP_UNBIND_SERVICE.equals(action)) {
            RemoteVoipManager.getInstance().unbindVoipService(GlobalManager.getAppContext());
        }
    }

    // Reports the active status at most once per calendar day
    private void recordActiveStatus() {
        Log.d(TAG, "recordActiveStatus...");
        // 0 means no report was ever stored; it skips the date comparison and leaves sameDay
        // false.
        long lastRecTime = MiuiVoipSettings.getLong("miui_voip_active_daily_report_time", 0);
        boolean sameDay = false;
        Time time = new Time();
        Time now = new Time();
        now.setToNow();
        if (lastRecTime > 0) {
            time.set(lastRecTime);
            // Compares calendar fields in the default time zone rather than a 24-hour gap. A
            // report at 23:50 on the 5th and a run at 00:10 on the 6th count as different days.
            sameDay = (now.year == time.year) && (now.month == time.month) && (now.monthDay == time.monthDay);
        }
        if (!sameDay && MiuiVoipSettings.isVoipEnabled()) {
            Log.i(TAG, "report active status to stats server");
            AnalyticsManager.COMMAND.doReportActiveStatus();
            AnalyticsManager.COMMAND.doReportActiveDataStatus();
            // The timestamp is written only after reporting. While VoIP is disabled nothing is
            // stored, so the first run after enabling reports.
            MiuiVoipSettings.setLong("miui_voip_active_daily_report_time", System.currentTimeMillis());
        }
    }

    public static Intent createRecordActiveStatus(Context context) {
        Intent intent = new Intent(context, VoipHelperService.class);
        intent.setAction(ACTION_RECORD_ACTIVE_STATUS);
        return intent;
    }

}
