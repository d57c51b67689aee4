/*
 * Keeps one receiver for the process, registered with the Application context, plus a static
 * listener list. Each broadcast that names an event is passed to every listener with its slot (-1
 * when the slot is missing) and the intent's extras.
 */
package com.xiaomi.accountsdk.activate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Xiaomi account SDK's ActivateStatusReceiver: once registered, it passes each
 * change of a SIM's activation that ActivateManager broadcasts to the added listeners.
 */
public class ActivateStatusReceiver extends BroadcastReceiver {
    static final String ACTION_ACTIVATE_STATUS_CHANGED = "com.xiaomi.action.ACTIVATE_STATUS_CHANGED";
    static final String EXTRA_EVENT = "extra_activate_event";

    private static final CopyOnWriteArrayList<ActivateStatusListener> sListeners =
            new CopyOnWriteArrayList<ActivateStatusListener>();
    private static ActivateStatusReceiver sReceiver;
    /** The Application that sReceiver is registered with. */
    private static Context sContext;

    public enum Event {
        EVENT_UNACTIVATED, EVENT_ACTIVATING, EVENT_ACTIVATED
    }

    public interface ActivateStatusListener {
        void onActivateStatusChanged(int simIndex, Event event, Bundle extra);
    }

    public static synchronized void register(Context context) {
        Context app = context.getApplicationContext();
        if (sContext != app) {
            sReceiver = new ActivateStatusReceiver();
            app.registerReceiver(sReceiver, new IntentFilter(ACTION_ACTIVATE_STATUS_CHANGED));
            sContext = app;
        }
    }

    public static synchronized void unregister(Context context) {
        if (sContext != null) {
            sContext.unregisterReceiver(sReceiver);
            sContext = null;
            sReceiver = null;
        }
    }

    public static void addListener(ActivateStatusListener listener) {
        sListeners.addIfAbsent(listener);
    }

    public static void removeListener(ActivateStatusListener listener) {
        sListeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String event = intent.getStringExtra(EXTRA_EVENT);
        if (event == null) {
            return;
        }
        int simIndex = intent.getIntExtra("sim_index", -1);
        for (ActivateStatusListener listener : sListeners) {
            listener.onActivateStatusChanged(simIndex, Event.valueOf(event), intent.getExtras());
        }
    }
}
