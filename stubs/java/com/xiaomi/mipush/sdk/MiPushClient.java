package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Xiaomi push SDK's MiPushClient. Plain stand-in: there is no push server, so a
 * registration is reported to the app's PushMessageReceiver as done (result code 0), and a click
 * report only goes to the SDK's log.
 */
public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
        Intent result = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        result.setPackage(context.getPackageName());
        result.putExtra(PushMessageReceiver.EXTRA_COMMAND, "register");
        result.putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, 0L);
        context.sendBroadcast(result);
    }

    public static void reportMessageClicked(Context context, String messageId) {
        Logger.log("message clicked: " + messageId);
    }
}
