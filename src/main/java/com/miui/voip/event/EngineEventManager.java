/*
 * Turns activation status callbacks and posted engine events into calls on EngineManager, all run
 * on one dedicated handler thread. post and postDelay wrap an event in a Runnable on that thread,
 * which hands it to the default EventBus. EventBus delivers onEvent on the posting thread by
 * default, so every EngineManager call runs there, one at a time and in queue order. init must run
 * before events reach onEvent, and destroy removes the registration with both the bus and the
 * activation receiver.
 */
package com.miui.voip.event;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.engine.manager.EngineManager;
import com.miui.voip.utils.LogUtils;
import com.xiaomi.accountsdk.activate.ActivateStatusReceiver;

import de.greenrobot.event.EventBus;

public class EngineEventManager implements ActivateStatusReceiver.ActivateStatusListener, EngineEvent.EventMsg {

    private static final String TAG = LogUtils.getEngineTag(EngineEventManager.class);

    /**
     * Built along with the singleton, so the handler thread starts on the first getInstance call,
     * even before init.
     */
    private EngineHandler mEngineHandler = new EngineHandler();

    private EngineEventManager() {

    }

    public void init() {
        EventBus.getDefault().register(this);
        ActivateStatusReceiver.register(GlobalManager.getAppContext());
        ActivateStatusReceiver.addListener(this);
    }

    public void destroy() {
        EventBus.getDefault().unregister(this);
        ActivateStatusReceiver.removeListener(this);
        ActivateStatusReceiver.unregister(GlobalManager.getAppContext());
    }

    /**
     * extra must be non-null because it is read before the switch. EVENT_ACTIVATING queues only
     * the SIM status update and the activation attempt. EVENT_ACTIVATED queues update, save, try
     * and a delayed check. EVENT_UNACTIVATED queues update, try and the check. Any other event is
     * logged and ignored.
     */
    public void onActivateStatusChanged(int simIndex, ActivateStatusReceiver.Event event, Bundle extra) {
        int featureIndex = extra.getInt("extra_activate_feature_indices");
        Log.i(TAG, " onActivateStatusChanged: " + event + " simIndex: " + simIndex + " activateFeature: " + featureIndex);
        switch (event) {
            case EVENT_ACTIVATED:
            case EVENT_ACTIVATING:
            case EVENT_UNACTIVATED:
                post(new EngineEvent(EVENT_UPDATE_SIM_STATUS));
                if(event == ActivateStatusReceiver.Event.EVENT_ACTIVATED
                        || event == ActivateStatusReceiver.Event.EVENT_UNACTIVATED) {
                    // 1 * 60 * 1000 = 60000 ms, so the status check runs a minute after the
                    // change.
                    postDelay(new EngineEvent(EVENT_CHECK_ACTIVATED_STATUS), 1 * 60 * 1000);
                }
                if (event == ActivateStatusReceiver.Event.EVENT_ACTIVATED) {
                    post(new EngineEvent(EVENT_SAVE_ACTIVATED_INFO, extra));
                }
                // Queued last, so on the single handler thread it runs after the SIM status update
                // and any saved info.
                post(new EngineEvent(EVENT_TRY_ACTIVATE_ENGINE));
                break;
            default:
                break;
        }
    }

    /**
     * EventBus calls this for each posted EngineEvent; each message maps to one EngineManager
     * method given the event's bundle, which is null for events built without one. Messages not
     * listed are logged and dropped.
     */
    public void onEvent(EngineEvent engineEvent) {
        Log.i(TAG, "onEvent: " + engineEvent.getMsg());
        if (EVENT_INIT_ENGINES.equals(engineEvent.getMsg())) {
            EngineManager.getInstance().initEngines(engineEvent.getBundle());
        } else if (EVENT_UPDATE_SIM_STATUS.equals(engineEvent.getMsg())) {
            EngineManager.getInstance().updateSimStatus(engineEvent.getBundle());
        } else if (EVENT_TURN_ON_ENGINE.equals(engineEvent.getMsg())) {
            EngineManager.getInstance().turnOnEngine(engineEvent.getBundle());
        } else if (EVENT_TURN_OFF_ENGINE.equals(engineEvent.getMsg())) {
            EngineManager.getInstance().turnOffEngine(engineEvent.getBundle());
        } else if (EVENT_SAVE_ACTIVATED_INFO.equals(engineEvent.getMsg())) {
            EngineManager.getInstance().saveActivatedInfo(engineEvent.getBundle());
        } else if (EVENT_ACTIVATE_COMPLETE.equals(engineEvent.getMsg())) {
            EngineManager.getInstance().activateComplete(engineEvent.getBundle());
        } else if (EVENT_TRY_ACTIVATE_ENGINE.equals(engineEvent.getMsg())) {
            EngineManager.getInstance().tryActivateEngine(engineEvent.getBundle());
        } else if (EVENT_ACTIVATE_ENGINE.equals(engineEvent.getMsg())) {
            EngineManager.getInstance().activateEngine(engineEvent.getBundle());
        } else if (EVENT_CHECK_ACTIVATED_STATUS.equals(engineEvent.getMsg())) {
            EngineManager.getInstance().checkActivatedStatus(engineEvent.getBundle());
        } else if (EVENT_CHECK_LOGOUTED_STATUS.equals(engineEvent.getMsg())) {
            EngineManager.getInstance().checkLogoutedStatus();
        }
    }

    public void post(final EngineEvent engineEvent) {
        mEngineHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(engineEvent);
            }
        });
    }

    public void postDelay(final EngineEvent engineEvent, long delay) {
        mEngineHandler.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(engineEvent);
            }
        }, delay);
    }

    /**
     * Asks an external service to report activation progress for one SIM index by firing the
     * PendingIntent, whose action MainEventReceiver handles. Request code 0 with
     * FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent, so all SIM indices share the
     * same callback.
     */
    public void setActivateCallBack(int index) {
        Intent intent = new Intent("com.xiaomi.action.ACTION_SET_ACTIVATE_PROGRESS_CALLBACK");
        intent.setPackage("com.xiaomi.xmsf");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(GlobalManager.getAppContext(),
                0, new Intent(MainEventReceiver.ACTIVATE_STATUS_DETAIL_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
        intent.putExtra("EXTRA_CALLBACK", pendingIntent);
        intent.putExtra("extra_sim_index", index);
        GlobalManager.getAppContext().startService(intent);
    }

    public static EngineEventManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Holder idiom: class initialization builds the instance lazily on the first getInstance call,
     * and the JVM runs it only once.
     */
    private static class Holder {
        static final EngineEventManager INSTANCE = new EngineEventManager();
    }

    private static class EngineHandler {

        HandlerThread mHandlerThread;

        Handler mHandler;

        EngineHandler() {
            mHandlerThread = new HandlerThread("EngineHandlerThread");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }

        Handler getHandler() {
            return mHandler;
        }

    }

}
