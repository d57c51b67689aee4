/*
 * Each received broadcast becomes a start request for YYService with the keep-alive action, so the
 * service does the work instead of this receiver.
 */
package com.yy.sdk.sleep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miui.voiptalk.engine.PingManager;
import com.yy.sdk.service.YYService;
import com.yy.sdk.util.Log;

public class PingBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i(PingManager.TAG, "ping broadcast received");
		
		Intent serviceIntent = new Intent(context, YYService.class);
		serviceIntent.setAction("com.yy.nmob.voip.service.KEEPALIVE");
		
		context.startService(serviceIntent);
	}
}
