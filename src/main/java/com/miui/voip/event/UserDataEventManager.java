/*
 * Drives contact and activated-user data loading from broadcasts on a dedicated handler thread. A
 * runtime receiver turns power-connected and load-now broadcasts into UserDataEvents. post hands
 * them to the default EventBus from that thread, so onEvent runs there as well. The power and
 * load-now events only re-post the actual load events, and only when VoIP is enabled and the
 * engines are running. init registers with the bus and the receiver, and destroy reverses both.
 */
package com.miui.voip.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.engine.manager.EngineFactory;
import com.miui.voip.manager.ContactManager;
import com.miui.voip.manager.UserManager;
import com.miui.voip.utils.LogUtils;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.voip.utils.NetworkUtils;

import de.greenrobot.event.EventBus;

public class UserDataEventManager implements UserDataEvent.EventMsg {

    private static final String TAG = LogUtils.getDataTag(UserDataEventManager.class);

    /**
     * Built along with the singleton, so its thread starts on the first getInstance call; it is
     * separate from the engine thread, so data loading never queues behind engine work.
     */
    private UserDataHandler mUserDataHandler = new UserDataHandler();

    /**
     * Null while unregistered; registerMyReceiver and unregisterMyReceiver check it so the
     * receiver is never registered twice or unregistered when absent.
     */
    private MyReceiver mMyReceiver;

    private UserDataEventManager() {

    }

    public void init() {
        EventBus.getDefault().register(this);
        registerMyReceiver();
    }

    public void destroy() {
        EventBus.getDefault().unregister(this);
        unregisterMyReceiver();
    }

    public void onEvent(UserDataEvent event) {
        Log.i(TAG, "onEvent: " + event.getMsg());
        if (EVENT_UPDATE_CONTACTS_DATA.equals(event.getMsg())) {
            ContactManager.getInstance().addContactsFromProvider();
        } else if (EVENT_QUERY_ACTIVATED_DATA.equals(event.getMsg())) {
            UserManager.getInstance().queryUnActivatedUsers();
            ContactManager.getInstance().queryActivatedUsers();
        } else if (EVENT_POWER_CONNECTED.equals(event.getMsg())) {
            if (MiuiVoipSettings.isVoipEnabled()
                    && EngineFactory.getInstance().isEnginesRunning()) {
                // Re-posting instead of calling directly gives each load its own handler step,
                // placed after any events already queued.
                post(new UserDataEvent(EVENT_UPDATE_CONTACTS_DATA));
                if (NetworkUtils.isWifiAccessible()) {
                    post(new UserDataEvent(EVENT_QUERY_ACTIVATED_DATA));
                }
            }
        } else if (EVENT_LOAD_DATA_IMMEDIATELY.equals(event.getMsg())) {
            if (MiuiVoipSettings.isVoipEnabled()
                    && EngineFactory.getInstance().isEnginesRunning()) {
                post(new UserDataEvent(EVENT_UPDATE_CONTACTS_DATA));
                post(new UserDataEvent(EVENT_QUERY_ACTIVATED_DATA));
            }
        }
    }

    /**
     * Events run in post order because the handler thread has a single queue.
     */
    public void post(final UserDataEvent event) {
        mUserDataHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(event);
            }
        });
    }

    public void postDelay(final UserDataEvent event, long delay) {
        mUserDataHandler.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(event);
            }
        }, delay);
    }

    public static UserDataEventManager getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        static final UserDataEventManager INSTANCE = new UserDataEventManager();
    }

    private static class UserDataHandler {

        HandlerThread mHandlerThread;

        Handler mHandler;

        UserDataHandler() {
            mHandlerThread = new HandlerThread("UserDataHandlerThread");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }

        Handler getHandler() {
            return mHandler;
        }

    }

    private void registerMyReceiver() {
        if (mMyReceiver == null) {
            mMyReceiver = new MyReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            intentFilter.addAction("com.miui.voip.action.LOAD_USER_DATA_IMMEDIATELY");
            GlobalManager.getAppContext().registerReceiver(mMyReceiver, intentFilter);
        }
    }

    private void unregisterMyReceiver() {
        if (mMyReceiver != null) {
            GlobalManager.getAppContext().unregisterReceiver(mMyReceiver);
            mMyReceiver = null;
        }
    }

    /**
     * It only forwards events, leaving the work to the handler thread, so onReceive returns at
     * once.
     */
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
                post(new UserDataEvent(EVENT_POWER_CONNECTED));
            } else if ("com.miui.voip.action.LOAD_USER_DATA_IMMEDIATELY"
                    .equals(intent.getAction())) {
                post(new UserDataEvent(EVENT_LOAD_DATA_IMMEDIATELY));
            }
        }
    }
}
