/*
 * Sets up the push client and reports taps on push messages. init does not register at once; it
 * posts a task to the UI thread, which after a delay registers the app with MiPushClient and
 * forwards the push SDK's log output to the app log at debug level. A single instance is created
 * lazily through a holder class.
 */
package com.miui.voip.manager;

import android.text.TextUtils;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.utils.ThreadUtils;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

public class VoipPushManager {

	private static final String DEV_APP_ID = "YOUR_MIPUSH_APP_ID";
	private static final String DEV_APP_KEY = "YOUR_MIPUSH_APP_KEY";

	private static final String TAG = VoipPushManager.class.getSimpleName();

	public void init() {
		// The delay is 3 * 60 * 1000 = 180000 ms, or three minutes, so registration happens well
		// after init is called. Each call to init posts another registration.
		ThreadUtils.postDelayOnUI(new Runnable() {

			@Override
			public void run() {
				Log.i(TAG, "registerPush");
				MiPushClient.registerPush(GlobalManager.getAppContext(), DEV_APP_ID, DEV_APP_KEY);
				// 打开Log
				LoggerInterface newLogger = new LoggerInterface() {

					@Override
					public void setTag(String tag) {
						// ignore
					}

					@Override
					public void log(String content, Throwable t) {
						Log.d(TAG, content, t);
					}

					@Override
					public void log(String content) {
						Log.d(TAG, content);
					}
				};
				Logger.setLogger(GlobalManager.getAppContext(), newLogger);
			}
		}, (long) (3 * 60 * 1000));
	}

	public void reportMessageClicked(String messageId) {
		// Empty or null ids are skipped. Any exception from the push client is printed and
		// swallowed, so a failed report never reaches the caller.
		if (!TextUtils.isEmpty(messageId)) {
			try {
				MiPushClient.reportMessageClicked(GlobalManager.getAppContext(), messageId);
				Log.d(TAG, "reportMessageClicked: " + messageId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static VoipPushManager getInstance() {
		return Holder.INSTANCE;
	}

	private VoipPushManager() {
	}

	/**
	 * The JVM creates INSTANCE when Holder is first used, on the first getInstance call, and class
	 * loading makes that creation thread-safe without locks.
	 */
	private static class Holder {
		final static VoipPushManager INSTANCE = new VoipPushManager();
	}
}
