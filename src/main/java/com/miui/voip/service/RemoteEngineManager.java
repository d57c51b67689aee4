/*
 * Process-wide singleton that binds to RemoteEngineService and forwards engine queries over its
 * IEngineService binder. init must run before any query: it binds the service and registers a
 * receiver that turns the SIM-status-loaded broadcast into an EventBus event. release undoes both.
 * Until onServiceConnected fires, and after a disconnect, each query returns a default of false, 0
 * or null. The same default is returned when the remote call throws, so callers cannot tell an
 * absent engine from a negative answer. The connected event on EventBus marks when queries start
 * returning real answers.
 */
package com.miui.voip.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.miui.log.Log;
import com.miui.voip.engine.manager.IEngineService;
import com.miui.voip.event.EngineEvent;
import com.miui.voip.utils.LogUtils;
import com.miui.voip.utils.VoipContract;

import de.greenrobot.event.EventBus;

import java.util.List;

public class RemoteEngineManager {

    private static final String TAG = LogUtils.getEngineTag(RemoteEngineManager.class);

    /**
     * Set by the connection callbacks and read under this object's lock by each query. Null means
     * not yet bound or disconnected.
     */
    private IEngineService mEngineService;

    private BroadcastReceiver mSimStatusReceiver;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mEngineService = IEngineService.Stub.asInterface(service);
            Log.d(TAG, "onServiceConnected");
            // Posted after the field is set, so listeners reacting to it see isServiceConnected
            // return true.
            EventBus.getDefault().post(new EngineEvent("event_local_service_connected"));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mEngineService = null;
            Log.d(TAG, "onServiceDisconnected");
        }
    };

    public synchronized void init(Context context) {
        Intent intent = new Intent(context, RemoteEngineService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, and the binding lasts until
        // release unbinds it.
        context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // The engine's process announces its first SIM load; screens here wait for it on EventBus.
        mSimStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                EventBus.getDefault().post(new EngineEvent(EngineEvent.EventMsg.EVENT_LOAD_SIM_STATUS_COMPLETE));
            }
        };
        context.registerReceiver(mSimStatusReceiver,
                new IntentFilter(VoipContract.LOAD_SIM_STATUS_COMPLETE_ACTION));
        Log.i(TAG, "init complete.");
    }

    public synchronized void release(Context context) {
        context.unbindService(mServiceConnection);
        // The null check skips unregistering when no receiver is held, and clearing the field
        // stops a second release from unregistering again.
        if (mSimStatusReceiver != null) {
            context.unregisterReceiver(mSimStatusReceiver);
            mSimStatusReceiver = null;
        }
        Log.i(TAG, "release complete");
    }

    public synchronized boolean isServiceConnected() {
        return (mEngineService != null);
    }

    public synchronized boolean isEnginesRunning() {
        try {
            return (mEngineService != null && mEngineService.isEnginesRunning());
        } catch (Exception ignored) {
        }
        return false;
    }

    public synchronized boolean isAccountOnline(String[] phones, boolean isVideo) {
        try {
            return (mEngineService != null && mEngineService.isAccountOnline(phones, isVideo));
        } catch (Exception ignored) {
        }
        return false;
    }

    public synchronized int getSubscriptionId() {
        try {
            // 0 stands for both no connection and a failed call, so a real id of 0 looks the same.
            return mEngineService != null ? mEngineService.getSubscriptionId() : 0;
        } catch (Exception ignored) {
        }
        return 0;
    }

    public synchronized void setDebugMode(boolean isDebuged) {
        try {
            if (mEngineService != null) {
                mEngineService.setDebugMode(isDebuged);
            }
        } catch (Exception ignored) {
        }
    }

    public synchronized boolean hasSimInserted() {
        try {
            return mEngineService != null && mEngineService.hasSimInserted();
        } catch (Exception ignored) {
        }
        return false;
    }

    public synchronized boolean hasMultipleActivatedNumbers() {
        try {
            return mEngineService != null && mEngineService.hasMultiActivatedNumbers();
        } catch (Exception ignored) {
        }
        return false;
    }

    public synchronized List<String> getMSimPhoneNumbers() {
        try {
            if (mEngineService != null) {
                return mEngineService.getMSimPhoneNumbers();
            }
        } catch (Exception ignored) {
        }
        // Callers must handle null, which is returned when not connected or when the remote call
        // fails.
        return null;
    }

    public static final RemoteEngineManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The nested holder delays creating the instance until getInstance first runs, and class
     * initialization creates it once.
     */
    private static final class Holder {

        private static RemoteEngineManager INSTANCE = new RemoteEngineManager();

    }

}
