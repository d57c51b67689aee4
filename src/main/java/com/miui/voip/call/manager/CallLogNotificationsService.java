package com.miui.voip.call.manager;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CallLog;
import android.text.TextUtils;

import com.miui.log.Log;
import com.miui.voip.utils.LogUtils;

/**
 * Marks the unread missed VoIP calls in the call log as read: those of the number in
 * extra_missed_call_number, or all of them when the extra is absent.
 */
public class CallLogNotificationsService extends IntentService {
    private static final String TAG = LogUtils.getCallTag(CallLogNotificationsService.class);

    public static final String ACTION_MARK_MISSED_CALL_AS_READ =
            "com.miui.voip.calllog.ACTION_MARK_MISSED_CALL_AS_READ";
    public static final String EXTRA_MISSED_CALL_NUMBER = "extra_missed_call_number";

    /**
     * The missed VoIP calls that VoipNotificationMgr counts for its notification.
     */
    private static final String UNREAD_MISSED_CALLS = "type=3 AND phone_call_type=1 AND new=1";

    public CallLogNotificationsService() {
        super("CallLogNotificationsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_MARK_MISSED_CALL_AS_READ.equals(intent.getAction())) {
            return;
        }
        String number = intent.getStringExtra(EXTRA_MISSED_CALL_NUMBER);
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NEW, 0);
        values.put(CallLog.Calls.IS_READ, 1);
        int count;
        if (TextUtils.isEmpty(number)) {
            count = getContentResolver().update(CallLog.Calls.CONTENT_URI, values,
                    UNREAD_MISSED_CALLS, null);
        } else {
            count = getContentResolver().update(CallLog.Calls.CONTENT_URI, values,
                    UNREAD_MISSED_CALLS + " AND number=?", new String[] { number });
        }
        Log.i(TAG, "marked " + count + " missed calls as read");
    }
}
