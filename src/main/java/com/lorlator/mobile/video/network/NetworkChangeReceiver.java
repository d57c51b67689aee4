/*
 * Turns connectivity broadcasts into a single boolean availability callback and passes it to every
 * registered listener. onReceive reads the no-connectivity extra and sends its negation to
 * notifyChanged. Listeners are held through weak references, so registering one does not keep it
 * alive. Add, remove, notify and release all lock the same list.
 */
package com.lorlator.mobile.video.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lorlator.mobile.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "yy-audio";
    /**
     * Entries whose referent has been collected are not pruned here; notifyChanged skips them and
     * release drops them.
     */
    private List<WeakReference<INetworkStateListener>> mListeners = new ArrayList<WeakReference<INetworkStateListener>>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra defaults to false, so a broadcast without it counts as connected.
        boolean noConnectivity = intent.getBooleanExtra(
                ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        notifyChanged(!noConnectivity);
    }

    public void release() {
        synchronized (mListeners) {
            if (mListeners != null) {
                for (WeakReference<INetworkStateListener> listener : mListeners) {
                    listener.clear();
                }
                mListeners.clear();
            }
        }

    }

    public void addNetworkStateListener(INetworkStateListener listener) {
        synchronized (mListeners) {
            if (listener == null || mListeners == null) {
                return;
            }
            // Duplicate guard: a listener already present by equals is not added a second time.
            for (WeakReference<INetworkStateListener> item : mListeners) {
                if (listener.equals(item.get())) {
                    return;
                }
            }
            WeakReference<INetworkStateListener> weakref = new WeakReference<INetworkStateListener>(
                    listener);
            mListeners.add(weakref);
        }
    }

    public void removeNetworkStateListener(INetworkStateListener listener) {
        synchronized (mListeners) {
            if (listener == null || mListeners == null) {
                return;
            }
            Iterator<WeakReference<INetworkStateListener>> iter = mListeners
                    .iterator();
            while (iter.hasNext()) {
                WeakReference<INetworkStateListener> item = iter.next();
                // Only the first matching entry is removed; the add guard keeps there from being
                // more than one.
                if (listener.equals(item.get())) {
                    item.clear();
                    iter.remove();
                    return;
                }
            }
        }
    }

    private void notifyChanged(boolean available) {
        Log.w(TAG, "[network-change-receiver]set notifyChanged available="
                + available);
        // Callbacks run on the receiving thread while the list lock is held, so adds and removes
        // from other threads wait until every listener has returned.
        synchronized (mListeners) {
            for (WeakReference<INetworkStateListener> weakref : mListeners) {
                INetworkStateListener listener = weakref.get();
                if (listener != null) {
                    listener.onNetworkStateChanged(available);
                }
            }
        }
    }

}
