/*
 * Listens for connectivity-change broadcasts and passes the new availability to registered
 * listeners. init registers one receiver instance with the given context. onReceive works out
 * whether the network is up, resets YYTimeouts, and then notifyChanged posts the flag to each
 * listener through a Handler. Listeners are held by weak references, so registering does not keep
 * them alive, and entries whose referent was collected are pruned during notification. release
 * empties the list and unregisters the receiver, after which init registers a fresh one. Every
 * read or change of the list holds the list's monitor.
 */
package com.yy.sdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.yy.sdk.outlet.YYTimeouts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetworkReceiver extends BroadcastReceiver {
    private static final List<WeakReference<NetworkStateListener>> mListeners;
    private static NetworkReceiver mNetworkReceiver;
    private static final Handler mUIHandler;
    private static final String TAG = "lorlator-svc";

    public interface NetworkStateListener {
        void onNetworkStateChanged(boolean available);
    }

    static {
        mListeners = new ArrayList<>();
        // new Handler() binds to the looper of the thread that first loads this class, so listener
        // callbacks run on that thread; loading the class on a thread without a looper makes this
        // throw.
        mUIHandler = new Handler();
    }

    private NetworkReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Registration happens in the constructor, so creating the instance is all init needs to
        // start receiving broadcasts.
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults to true, so if reading the intent or querying Utils throws, listeners are told
        // the network is available.
        boolean hasConnectivity = true;
        try {
            // When the extra is present, true means there is no connection; without it, the state
            // is queried directly.
            if (intent.hasExtra("noConnectivity")) {
                hasConnectivity = !intent.getBooleanExtra("noConnectivity", false);
            } else {
                hasConnectivity = Utils.isNetworkAvailable(context);
            }
        } catch (Exception e) {
            Log.i(TAG, "Exception thrown when get ConnectivityManager.EXTRA_NO_CONNECTIVITY. " + e.getMessage());
        }
        Log.d(TAG, "network change, has connectivity ->" + hasConnectivity);
        // Timeouts are reset on every change, before any listener callback is queued.
        YYTimeouts.reset(context);
        notifyChanged(hasConnectivity);
    }

    public static void init(Context context) {
        // Once a receiver exists this is a no-op, and the context passed is not used.
        if (mNetworkReceiver == null) {
            mNetworkReceiver = new NetworkReceiver(context);
        }
    }

    public static void release(Context context) {
        synchronized (mListeners) {
            for (WeakReference<NetworkStateListener> weakRef : mListeners) {
                weakRef.clear();
            }
            mListeners.clear();
        }
        if (mNetworkReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException if the receiver was not
            // registered on this context.
            context.unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
    }

    public static void addNetworkStateListener(NetworkStateListener l) {
        synchronized (mListeners) {
            for (WeakReference<NetworkStateListener> weakRef : mListeners) {
                // Matching uses equals, so a listener equal to one already held is not added
                // twice; a collected referent yields null, which never matches.
                if (l.equals(weakRef.get())) {
                    return;
                }
            }
            mListeners.add(new WeakReference<>(l));
        }
    }

    public static void removeNetworkStateListener(NetworkStateListener l) {
        synchronized (mListeners) {
            Iterator<WeakReference<NetworkStateListener>> iterator = mListeners.iterator();
            while (iterator.hasNext()) {
                WeakReference<NetworkStateListener> weakRef = iterator.next();
                // Only the first matching entry is removed before returning.
                if (l.equals(weakRef.get())) {
                    weakRef.clear();
                    iterator.remove();
                    return;
                }
            }
        }
    }

    // Posts the new state to live listeners on the UI thread and drops collected ones.
    private static void notifyChanged(boolean hasConnectivity) {
        synchronized (mListeners) {
            Iterator<WeakReference<NetworkStateListener>> iterator = mListeners.iterator();
            while (iterator.hasNext()) {
                WeakReference<NetworkStateListener> weakRef = iterator.next();
                // Taking a strong local reference keeps the listener reachable until the posted
                // Runnable has run, even if it is collected elsewhere meanwhile.
                final NetworkStateListener l = weakRef.get();
                if (l != null) {
                    mUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            l.onNetworkStateChanged(hasConnectivity);
                        }
                    });
                } else {
                    iterator.remove();
                }
            }
        }
    }
}
