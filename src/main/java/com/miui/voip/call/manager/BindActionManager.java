/*
 * Uses one lazily created singleton, with its own HandlerThread, to start VoipHelperService with
 * bind or unbind actions and to briefly start LocalVoipService. Unbind and stop requests are
 * delayed on that thread, so a bind that comes within the delay cancels them. It also stores a
 * service-connected flag and sends each change to registered handlers.
 */
package com.miui.voip.call.manager;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RegistrantList;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.call.service.LocalVoipService;
import com.miui.voip.service.VoipHelperService;
import com.miui.voip.utils.LogUtils;

public class BindActionManager {
    private static final String TAG = LogUtils.getCallTag(BindActionManager.class);

    private static final long DELAY_TIME_OF_UNBIND_SERVICE = 10 * 1000;
    private static final long DELAY_TIME_OF_STOP_SERVICE = 3000;

    private Handler mHandler = null;

    private boolean mServiceConnected = false;
    private final RegistrantList mServiceConnectRegistrantList = new RegistrantList();

    /**
     * Stops LocalVoipService three seconds after startLocalVoipService starts it, unless a bind
     * cancels it first.
     */
    private Runnable mStopServiceAction = new Runnable() {
        public void run() {
            Log.i(TAG, "stopLocalService");
            Intent i = new Intent(GlobalManager.getAppContext(), LocalVoipService.class);
            GlobalManager.getAppContext().stopService(i);
        }
    };

    /**
     * Sends the unbind action to VoipHelperService as a start command; it runs ten seconds after
     * an unbind request.
     */
    private Runnable mUnbindAction = new Runnable() {
        public void run() {
            Log.i(TAG, "notifyUnbindService");
            Intent intent = new Intent("com.miui.voip.action.VOIP_UNBIND_SERVICE");
            intent.setClass(GlobalManager.getAppContext(), VoipHelperService.class);
            GlobalManager.getAppContext().startService(intent);
        }
    };

    private BindActionManager() {
        HandlerThread bindThread = new HandlerThread(TAG);
        bindThread.start();
        // The delayed actions run on this dedicated thread, not on the caller's thread.
        mHandler = new Handler(bindThread.getLooper());
    }

    public void notifyBindService(boolean isBindAction) {
        if (isBindAction) {
            // removeCallbacks drops every pending copy of the unbind and stop actions, so a bind
            // cancels all earlier unbind requests and any pending stop of LocalVoipService.
            mHandler.removeCallbacks(mUnbindAction);
            mHandler.removeCallbacks(mStopServiceAction);
            Intent intent = new Intent("com.miui.voip.action.VOIP_BIND_SERVICE");
            intent.setClass(GlobalManager.getAppContext(), VoipHelperService.class);
            GlobalManager.getAppContext().startService(intent);
        } else {
            // Each unbind request posts another delayed copy; every copy still pending after ten
            // seconds runs unless a bind removes them first.
            mHandler.postDelayed(mUnbindAction, DELAY_TIME_OF_UNBIND_SERVICE);
        }

        Log.i(TAG, "notifyBindService: " + isBindAction + "  time: " + System.currentTimeMillis());
    }

    public void startLocalVoipService(){
        Log.i(TAG, "startLocalVoipService");

        Intent i = new Intent(GlobalManager.getAppContext(), LocalVoipService.class);
        GlobalManager.getAppContext().startService(i);
        mHandler.postDelayed(mStopServiceAction, DELAY_TIME_OF_STOP_SERVICE);
    }

    public void setServiceConnected(boolean isConnected) {
        Log.d(TAG, "setServiceConnected " + isConnected);
        mServiceConnected = isConnected;
        // Handlers are sent the new value even when it equals the previous one.
        mServiceConnectRegistrantList.notifyResult(mServiceConnected);
    }

    public void registerForServiceConnection(Handler h, int what, Object obj) {
        mServiceConnectRegistrantList.add(h, what ,obj);
    }

    public void unregisterForServiceConnection(Handler h) {
        mServiceConnectRegistrantList.remove(h);
    }

    /**
     * The holder class creates the instance, and with it the HandlerThread, on the first call to
     * getInstance.
     */
    private static final class Holder {
        private static BindActionManager INSTANCE = new BindActionManager();
    }

    public static BindActionManager getInstance() {
        return Holder.INSTANCE;
    }
}
