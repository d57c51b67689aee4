/*
 * Clears every missed-call notification when its broadcast arrives, whatever the intent's action
 * or extras. The work is delegated to VoipNotificationMgr with the receiving context.
 */
package com.miui.voip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miui.voip.manager.VoipNotificationMgr;

public class ClearMissedCallNotificationReceiver extends BroadcastReceiver {

    @SuppressWarnings("unused")
    private static final String TAG = ClearMissedCallNotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        VoipNotificationMgr.clearAllMissedCallNotifications(context);
    }
}
