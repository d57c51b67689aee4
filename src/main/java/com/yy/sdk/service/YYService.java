/*
 * Runs as an Android service that owns a YYClient, hands it to binding clients as their IBinder,
 * and keeps its linkd connection alive. onCreate sets up network tracking, timeouts, the app
 * secret and the client. Each start intent runs onStartCommand, which takes a short partial wake
 * lock, may send a keepalive for ACTION_KEEPALIVE, and then calls checkConnection. checkConnection
 * reconnects when the network and cookie allow it. The wake lock is released at once unless the
 * keepalive or the reconnect callback took responsibility for it. onDestroy tears down the client,
 * the NIO runner, the notification and the network receiver.
 */
package com.yy.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import com.miui.voiptalk.engine.PingManager;
import com.yy.sdk.client.YYClient;
import com.yy.sdk.engine.VoipEngine;
import com.yy.sdk.network.NIORunner;
import com.yy.sdk.outlet.YYTimeouts;
import com.yy.sdk.sleep.SafeWakeLock;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.NetworkReceiver;
import com.yy.sdk.util.Utils;
import com.yy.sdk.util.YYDebug;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class YYService extends Service {
    public static final String ACTION_CHECK = "com.yy.nmob.voip.service.CHECK";
    public static final String ACTION_KEEPALIVE = "com.yy.nmob.voip.service.KEEPALIVE";
    public static final String ACTION_RECONNECT = "com.yy.nmob.voip.service.RECONNECT";
    private static final String TAG = "lorlator-svc";
    public static final String WAKELOCK_SERVICE_START = "yy.nmob.voip.serviceStart";
    private YYClient mClient;
    /**
     * This holds the elapsedRealtime of the last check that was not throttled; checkConnection
     * uses it to skip repeated start intents.
     */
    private long mLastConnectionCheckTime = 0;

    static class URLConnectionNoCache extends URLConnection {
        protected URLConnectionNoCache(URL url) {
            super(url);
            // turns off caching for all URLConnections created afterwards
            setDefaultUseCaches(false);
        }

        public void connect() throws IOException {
        }
    }

    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "[YYService]onCreate");
        NetworkReceiver.init(getApplicationContext());
        YYTimeouts.reset(this);
        // LBS and linkd send the secret from this process, whether or not VoipEngine.init ran here.
        VoipEngine.APP_SECRET = Utils.getSignature(this);
        this.mClient = new YYClient(this);
        // The connection notification is updated from the current uid and linkd state before the
        // client is initialised.
        YYDebug.updateConnNotification(this, this.mClient.config().uid(), this.mClient.linkd().isConnected());
        this.mClient.init();
        try {
            // The object is built only so that its constructor switches off default URLConnection
            // caching; the instance itself is discarded.
            new URLConnectionNoCache(new URL("http://host.example/"));
        } catch (MalformedURLException e) {
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        boolean wakeLockUsed = true;
        // "power" is Context.POWER_SERVICE, and level 1 is PARTIAL_WAKE_LOCK, which keeps the CPU
        // running while the screen may be off.
        PowerManager.WakeLock wl = ((PowerManager) getSystemService("power")).newWakeLock(1, WAKELOCK_SERVICE_START);
        SafeWakeLock swl = new SafeWakeLock(wl, "[yy.nmob.voip.serviceStart@" + SystemClock.elapsedRealtime() + "]");
        swl.acquire();
        // The lock is acquired and also scheduled for release after 5000 ms. Even if no later step
        // releases it, it is held only briefly.
        swl.releaseDelayed(5000);
        if (intent != null) {
            action = intent.getAction();
        } else {
            // A null intent, as on a system restart of the service, is treated as the empty
            // action, so only checkConnection runs.
            action = "";
        }
        Log.i(TAG, "[YYService]onStartCommand:" + action);
        if (ACTION_KEEPALIVE.equals(action)) {
            Log.d("lorlator-clock", "ACTION_KEEPALIVE time=" + SystemClock.elapsedRealtime());
            Log.i(PingManager.TAG, "ping alarm");
            // When sendKeepAlive returns true, it has taken the wake lock, so the lock must not be
            // released here.
            if (!this.mClient.linkd().sendKeepAlive(swl)) {
                wakeLockUsed = false;
            }
        } else {
            // Other actions, including ACTION_CHECK and ACTION_RECONNECT, keep the lock only if
            // checkConnection starts a connect.
            wakeLockUsed = false;
            if (ACTION_RECONNECT.equals(action)) {
                Log.d("lorlator-clock", "ACTION_RECONNECT time=" + SystemClock.elapsedRealtime());
            }
        }
        if (checkConnection(action, swl)) {
            wakeLockUsed = true;
        }
        if (!wakeLockUsed) {
            swl.release();
        }
        // 2 is START_NOT_STICKY, so the system does not restart the service with a null intent
        // after killing it.
        return 2;
    }

    private boolean checkConnection(final String action, final SafeWakeLock swl) {
        long nowTime = SystemClock.elapsedRealtime();
        // Checks less than 1000 ms apart are ignored. For example, with the last check at 10000
        // ms, a call at 10500 is skipped (difference 500), while a call at 11000 proceeds
        // (difference 1000).
        if (nowTime - this.mLastConnectionCheckTime >= 0 && nowTime - this.mLastConnectionCheckTime < 1000) {
            Log.v(TAG, "[yyservice]ignore action: " + action);
        } else {
            this.mLastConnectionCheckTime = SystemClock.elapsedRealtime();
            boolean network = Utils.isNetworkAvailable(this);
            boolean isConnected = this.mClient.linkd().isConnected();
            boolean isConnecting = this.mClient.linkd().isConnecting();
            boolean cookie = this.mClient.config().isCookieValid();
            boolean logouted = this.mClient.config().isLogouted();
            Log.d(TAG, "[yyservice]onStartCommand:" + action + ", network=" + network + ", cookie=" + cookie + ", logouted=" + logouted + ", isConnected=" + isConnected + ", isConnecting=" + isConnecting);
            // A connect is started only when the network is up, the cookie is valid, the user has
            // not logged out, and linkd is neither connected nor connecting.
            if (network && cookie && !logouted && !isConnected && !isConnecting) {
                final long startTime = SystemClock.elapsedRealtime();
                // Both callbacks release the wake lock, so returning true hands ownership of the
                // lock to this connect attempt.
                this.mClient.linkd().connect(new IResultListener() {
                    public void onOpSuccess() {
                        Log.i(YYService.TAG, "[yyservice] doReconnect success, wake up:" + (SystemClock.elapsedRealtime() - startTime));
                        swl.release();
                    }

                    public void onOpFailed(int errorCode) {
                        Log.i(YYService.TAG, "[yyservice] doReconnect failed, wake up:" + (SystemClock.elapsedRealtime() - startTime));
                        swl.release();
                    }

                    public IBinder asBinder() {
                        return null;
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * This starts the service with ACTION_CHECK. The service then only throttles and, if needed,
     * reconnects linkd.
     */
    public static void check(Context context) {
        Intent i = new Intent(context, YYService.class);
        i.setAction(ACTION_CHECK);
        context.startService(i);
    }

    public IBinder onBind(Intent intent) {
        Log.d(TAG, "[YYService]onBind");
        // Every binder client receives the same YYClient instance that this service created in
        // onCreate.
        return this.mClient;
    }

    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "[YYService]onUnbind");
        return super.onUnbind(intent);
    }

    public void onDestroy() {
        this.mClient.deinit();
        NIORunner.getInstance().tryStop();
        YYDebug.hideConnNotification(this);
        NetworkReceiver.release(getApplicationContext());
        Log.d(TAG, "[YYService]onDestroy");
        super.onDestroy();
    }
}
