package com.miui.voip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miui.log.Log;
import com.miui.voip.base.GlobalUIManager;
import com.miui.voip.utils.ConstantsUtils;
import com.miui.voip.utils.LogUtils;

/**
 * Receives the incoming call that the SDK broadcasts when no call listener of the UI process is
 * bound (the UI process was not running); receiving it starts the UI process, and the session is
 * handed to the Voip wrapper, which takes the call once it is bound to the SDK service.
 */
public class BgIncomingCallReceiver extends BroadcastReceiver {
    private static final String TAG = LogUtils.getCallTag(BgIncomingCallReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConstantsUtils.ACTION_BG_INCOMING_CALL.equals(intent.getAction())) {
            String sessionId = intent.getStringExtra("strSessionId");
            Log.i(TAG, "background incoming call: " + sessionId);
            GlobalUIManager.getVoip().onBgIncomingCallBoardCast(sessionId);
        }
    }
}
