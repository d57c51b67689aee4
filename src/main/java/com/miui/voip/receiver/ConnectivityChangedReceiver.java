/*
 * Reacts to connectivity broadcasts but does work only when the network returns after being lost.
 * On that transition, if the engines are running, it starts VoipHelperService to record the daily
 * active status. If the current account is also logged out, it posts an event asking for the
 * logout state to be checked.
 */
package com.miui.voip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.miui.voip.engine.manager.EngineFactory;
import com.miui.voip.event.EngineEvent;
import com.miui.voip.event.EngineEventManager;
import com.miui.voip.service.VoipHelperService;

public class ConnectivityChangedReceiver extends BroadcastReceiver {

    // Tracks the last known connectivity so work runs only on a lost -> available transition
    private static boolean sLastAccessible = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            sLastAccessible = false;
        } else if (!sLastAccessible) {
            if (EngineFactory.getInstance().isEnginesRunning()) {
                startRecordActiveStatusService(context);
                if (EngineFactory.getInstance().getCurrentEngine().getAccount().isLogouted()) {
                    EngineEventManager.getInstance().post(new EngineEvent("event_check_logouted_status"));
                }
            }
            // Set even when the engines are not running, so no retry happens until connectivity is
            // lost and regained.
            sLastAccessible = true;
        }
    }

    private void startRecordActiveStatusService(Context context) {
        Intent intent = VoipHelperService.createRecordActiveStatus(context);
        context.startService(intent);
    }

}
