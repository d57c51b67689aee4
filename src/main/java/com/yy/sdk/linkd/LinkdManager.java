/*
 * Keeps one logged-in TCP link to a linkd server. connect() queues a login listener and then, on
 * the Daemon handler, either fetches linkd addresses from lbs (doRequestLinkdIp) or dials the next
 * cached address (doConnect). The LinkdConn being dialed lives in mConnectingLinkdConn until its
 * login callback either promotes it to mLinkdConn through onLoginSuccess or routes the failure
 * through onDisconnected and notifyLoginResult. notifyLoginResult hands one outcome to every
 * queued listener and broadcasts it. mLinkdState pushes DISCONNECT/CONNECTING/CONNECTED to the
 * stat listeners, and ReconnectScheduler arms backoff alarms after failures. Incoming packets
 * reach onData, which informs EnsureSender and then the per-uri handlers; network changes clear
 * addresses and may post a reconnecting disconnect.
 */
package com.yy.sdk.linkd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.miui.voiptalk.engine.Account;
import com.yy.sdk.client.SeqIdGenerator;
import com.yy.sdk.config.SDKUserData;
import com.yy.sdk.config.YYConfig;
import com.yy.sdk.lbs.LbsManager;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.linkd.PCS_Logout;
import com.yy.sdk.proto.linkd.PCS_LogoutRes;
import com.yy.sdk.proto.sleep.PCS_IMSleepPingRes;
import com.yy.sdk.protocol.DataSource;
import com.yy.sdk.protocol.EnsureSender;
import com.yy.sdk.protocol.UriDataHandler;
import com.yy.sdk.service.IAccountResultListener;
import com.yy.sdk.service.IResultListener;
import com.yy.sdk.sleep.SafeWakeLock;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.NetworkReceiver;
import com.yy.sdk.util.Utils;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Serves as the ILinkd binder stub, as the ConnectionMonitor of each LinkdConn it creates, as the
 * DataSource given to EnsureSender and as the receiver of incoming uri data.
 */
public class LinkdManager extends ILinkd.Stub implements LinkdConn.ConnectionMonitor, DataSource, UriDataHandler,
        NetworkReceiver.NetworkStateListener {
    /**
     * Called from onDisconnected only when the current connection drops with reason 18.
     */
    public interface OnLinkdEventListener {
        public void onLinkdKickOff(int reason);
    }

    private static final String TAG = "lorlator-linkd";
    // min request interval is 30 seconds...
    private static final long MS_MIN_REQUEST_LINKD_INTERV = 30 * 1000;
    private static final long LINKD_CONNECT_ALERT_INTERNAL = 1 * 60 * 1000;

    /**
     * Values held in mLinkdState and passed to ILinkdConnStatListener.onLinkdConnStat.
     */
    public static final int LINKD_STATE_DISCONNECT = 0;
    public static final int LINKD_STATE_CONNECTING = 1;
    public static final int LINKD_STATE_CONNECTED = 2;

    @SuppressWarnings("UnusedDeclaration")
    private final Context mContext;
    @SuppressWarnings("UnusedDeclaration")
    private final YYConfig mConfig;
    private final SeqIdGenerator mSeqIdGenerator;
    private final LbsManager mLbs;
    private OnLinkdEventListener mEventListener;

    private final EnsureSender mEnsureSender;
    private final ReconnectScheduler mReconnectScheduler;

    /**
     * Written only through updateConnectStat, so every change reaches the stat listeners;
     * connectState and isConnected read it without the object lock.
     */
    private final AtomicInteger mLinkdState = new AtomicInteger(LINKD_STATE_DISCONNECT);
    /**
     * Callers waiting for the current login attempt. Being a set, the same listener added twice is
     * notified once; notifyLoginResult empties it, so each queued listener hears exactly one
     * outcome.
     */
    private final HashSet<IResultListener> mLoginListeners = new HashSet<IResultListener>();
    /**
     * The logged-in connection, set only in onLoginSuccess and cleared in onDisconnected and
     * disconnect.
     */
    private LinkdConn mLinkdConn;
    /**
     * The connection being dialed, held apart from mLinkdConn until its login callback decides
     * whether it becomes the current connection.
     */
    private LinkdConn mConnectingLinkdConn;
    /**
     * Wake lock held while a keep-alive ping is outstanding; released when a push response arrives
     * or the current link drops.
     */
    private SafeWakeLock mKeepAliveWakeLock = null;

    /**
     * Dialing, lbs requests, sends and the logout timeout are all posted to this handler from
     * Daemon.reqHandler().
     */
    private final Handler mHandler = Daemon.reqHandler();

    /**
     * Last observed network, compared by updateNetworkInfo to detect a type or Wi-Fi SSID change.
     */
    private String mLastWifiSSID = null;
    private int mLastNetworkType;
    private boolean mLastConnectionAvailable;

    long mLastConnectAlertTime = 0;

    /**
     * Uptime of the last lbs address request, used to throttle requests; reset to 0 when the
     * request finishes or on reactivation so the next request is not held back.
     */
    private final AtomicLong mLastRequestingLinkIpTs = new AtomicLong(0);
    private final HashSet<ILinkdConnStatListener> mConnListeners = new HashSet<ILinkdConnStatListener>();
    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, ArrayList<UriDataHandler>> mHandlers = new HashMap<Integer, ArrayList<UriDataHandler>>();

    /**
     * Listener of the pending logout; each logout() call overwrites it, and it is answered by
     * logoutResHandler or by LogoutTimer.
     */
    private IResultListener logoutListener;
    /**
     * Handles uri 5143 replies to logout: cancels the 10 s timeout, then reports opRes 1 as
     * success and any other value as failure code 1. An unmarshall error is swallowed, so the
     * reply is judged on whatever opRes then holds.
     */
    private final UriDataHandler logoutResHandler = new UriDataHandler() {
        @Override
        public void onData(int uri, ByteBuffer data, boolean isNewProto) {
            PCS_LogoutRes res = new PCS_LogoutRes();
            if (isNewProto) {
                IProtoHelper.skipHeader(data);
            }
            try {
                res.unmarshall(data);
            } catch (Exception e) {
                // ignore
            }
            mHandler.removeCallbacks(logoutTimer);
            try {
                if (res.opRes == 1) {
                    logoutListener.onOpSuccess();
                } else {
                    logoutListener.onOpFailed(1);
                }
            } catch (RemoteException e) {
                Log.w(TAG, "notify logout res failed", e);
            }
        }
    };

    /**
     * Posted by logout() to report failure 13 if no reply arrives; the same instance is what
     * removeCallbacks cancels.
     */
    LogoutTimer logoutTimer = new LogoutTimer();

    /**
     * Registered for uri 12055 in the constructor. Any delivery ends the keep-alive cycle by
     * releasing the wake lock taken in sendKeepAlive; a parse error on 12055 returns before the
     * release.
     */
    private UriDataHandler mPushDataHandler = new UriDataHandler() {

        @Override
        public void onData(int uri, ByteBuffer data, boolean isNewProto) {
            PCS_IMSleepPingRes response = new PCS_IMSleepPingRes();
            if (isNewProto) {
                IProtoHelper.skipHeader(data);
            }

            if (uri == 12055) {
                try {
                    response.unmarshall(data);
                } catch (InvalidProtocolData e) {
                    e.printStackTrace();
                    return;
                }
            }
            Log.i(TAG, "receive push res:" + response.data);
            releaseKeepAliveWakeLock();
        }
    };

    /**
     * Set through setConnectionOpened; while true, regaining the network or changing network type
     * posts disconnect(true) so the link is rebuilt.
     */
    private boolean mConnectionOpened = false;

    public int getNextSeqId() {
        return mSeqIdGenerator.nextSeqId();
    }

    public SDKUserData getUserData() {
        return mConfig.userData();
    }

    /**
     * Registers the push handler, records the current network so the first updateNetworkInfo
     * compares against real values, and subscribes to network changes. No connection is made until
     * connect() is called.
     */
    public LinkdManager(Context context, YYConfig config, LbsManager lbs, SeqIdGenerator seqGenerator) {
        mContext = context;
        mConfig = config;
        mLbs = lbs;

        mSeqIdGenerator = seqGenerator;
        mEnsureSender = new EnsureSender(this);
        mReconnectScheduler = new ReconnectScheduler(context);
        regUriHandler(12055, mPushDataHandler);
        mLastConnectionAvailable = Utils.isNetworkAvailable(mContext);
        mLastNetworkType = Utils.getMyNetworkType(mContext);
        mLastWifiSSID = Utils.getWifiSSID(mContext);
        NetworkReceiver.addNetworkStateListener(this);
    }

    /**
     * Promotes a logged-in conn. Any previous current connection is disconnected first so only one
     * link stays live; then the state goes to CONNECTED, backoff returns to its start and push
     * pings begin. A null conn is ignored.
     */
    private synchronized void onLoginSuccess(final LinkdConn conn) {
        if (conn != null) {
            if (mLinkdConn != null) {
                mLinkdConn.disconnect();
            }
            mLinkdConn = conn;
            updateConnectStat(LINKD_STATE_CONNECTED);
            mReconnectScheduler.reset();
            Log.i(TAG, "linkd onLoginSuccess()," + "state=" + mLinkdState);
            mLinkdConn.startPushPing();
        }
    }

    /** @see LinkdConn */
    @Override
    public synchronized void onDisconnected(LinkdConn conn, int reason) {
        // Acts only if conn is the current connection or there is none; a report from any other
        // conn is logged and dropped. Dial failures from doConnect come through here as well, and
        // they are accepted when no current connection exists.
        Log.w(TAG, "linkd onDisconnected, conn=" + conn + ", reason=" + reason);
        if (mLinkdConn == null || conn == mLinkdConn) {
            mLinkdConn = null;
            updateConnectStat(LINKD_STATE_DISCONNECT);
            releaseKeepAliveWakeLock();
            // Reason 10 gets no alarm here because doConnect's failure path either tries the next
            // address or calls notifyLoginResult, which schedules its own retry.
            if (reason != 10) {
                mReconnectScheduler.scheduleNext();
            }
            /*
             * cookie invalid or expired: re-activate the account and
             * reconnect if a phone number is known
             */
            if ((reason == 22 || reason == 29
                    || reason == 529 || reason == 527)
                    && mConfig.userData().phoneNo != 0) {
                reactivateAndConnect();
            } else if (reason == 18 && mEventListener != null) {
                mEventListener.onLinkdKickOff(reason);
            }
        }
    }

    /**
     * Dials only from DISCONNECT. When already CONNECTED it just reports success; when CONNECTING
     * it does nothing, so the attempt in flight answers every queued listener. Without a cookie it
     * fails with 22, and with no address left it fails with 20.
     */
    private synchronized void doConnect() {
        if (mLinkdState.get() == LINKD_STATE_CONNECTED) {
            Log.e(TAG, "already connected.");
            mReconnectScheduler.reset();
            notifyLoginResult(true, 0);
        } else if (mLinkdState.get() == LINKD_STATE_CONNECTING) {
            Log.i(TAG, "linkd is connecting, wait for the response");
            // keep status and wait for the connecting's result
        } else {

            byte[] cookie = mConfig.userData().cookie;
            if (cookie == null || cookie.length <= 0) {
                Log.w(TAG, "cannot connect without cookie.");
                notifyLoginResult(false, 22);

            } else {
                InetSocketAddress tcpAddress = LinkdAddr.getNextTcpAddr();
                if (tcpAddress == null) {
                    Log.e(TAG, "start connecting but no addr");
                    notifyLoginResult(false, 20);
                } else {
                    // The state moves to CONNECTING before dialing, so a doConnect posted by a
                    // second connect() waits instead of opening another link.
                    updateConnectStat(LINKD_STATE_CONNECTING);
                    Log.i(TAG, "linkd start connecting, state=" + mLinkdState);
                    if (mConnectingLinkdConn != null) {
                        // a dead conn!
                        mConnectingLinkdConn.disconnect();
                    }
                    // The new conn reports its drops back to this manager through the
                    // ConnectionMonitor callback.
                    mConnectingLinkdConn = new LinkdConn(mContext, this);
                    mConnectingLinkdConn.connect(tcpAddress, new IResultListener() {
                        @Override
                        public IBinder asBinder() {
                            return null;
                        }

                        @Override
                        public void onOpSuccess() {
                            // The conn becomes current before the listeners are told, so
                            // isConnected() is already true when they hear success.
                            onLoginSuccess(mConnectingLinkdConn);
                            mConnectingLinkdConn = null;
                            notifyLoginResult(true, 0);

                        }

                        @Override
                        public void onOpFailed(int errCode) {
                            if (mConnectingLinkdConn != null) {
                                mConnectingLinkdConn.getLoginStepUri();
                            }
                            if (mConnectingLinkdConn != null) {
                                mConnectingLinkdConn.getConnectedTimestamp();
                            }

                            // Sends the failure through onDisconnected so that state, wake lock
                            // and backoff are handled in one place.
                            onDisconnected(mConnectingLinkdConn, errCode);
                            mConnectingLinkdConn = null;
                            // Error 10, with another address left and a network present, retries
                            // after 300 ms without notifying anyone, so the listeners wait for the
                            // overall outcome. Example: with three cached addresses where the
                            // first two refuse, the third is dialed about 600 ms later and its
                            // result answers the listeners.
                            if (errCode == 10) {
                                if (LinkdAddr.haveNext()) {
                                    if (Utils.isNetworkAvailable(mContext)) {
                                        // try the next address shortly
                                        Log.i(TAG, "doconnect fail with connect_fail and try next after 300ms");
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                doConnect();
                                            }

                                        }, 300);
                                        return;
                                    } else {
                                        Log.i(TAG, "doconnect fail with connect_fail can try next but network is unavailable");
                                    }
                                } else {
                                    Log.i(TAG, "doconnect fail with connect_fail can try next but no tcpAddrs.");
                                }
                            }
                            notifyLoginResult(false, errCode);
                            if (errCode == 13) {
                                SystemClock.uptimeMillis();
                            }
                        }
                    });
                    Log.i(TAG, "linkd start connecting, conn=" + mConnectingLinkdConn + " ->"
                            + mConnectingLinkdConn.toString());
                }
            }
        }
    }

    /**
     * Cookie codes with a known phone number restart activation and return early, leaving the
     * listeners queued for that attempt; without a phone number the state drops and backoff is
     * cancelled. Other failures arm a backoff alarm. Reason 19 is what disconnect() passes to
     * abort a pending attempt, and it suppresses the broadcast.
     */
    private void notifyLoginResult(boolean success, int reason) {
        Log.i(TAG, "notify login result success=" + success + ", reason=" + reason);
        /*
         * cookie invalid or expired: need lbs activation
         */
        if (reason == 22 || reason == 29
                || reason == 529 || reason == 527) {
            if (mConfig.phoneNo() != 0) {
                reactivateAndConnect();
                return;
            } else {
                updateConnectStat(LINKD_STATE_DISCONNECT);
                mReconnectScheduler.reset(); // do not schedule reconnect while
                                             // cookie invalid
            }
        } else {
            // now schedule reconnect for any login error..
            if (!success) {
                mReconnectScheduler.scheduleNext();
            }
        }

        // notify all callers.
        LinkedList<IResultListener> listeners = new LinkedList<IResultListener>();
        synchronized (mLoginListeners) {
            listeners.addAll(mLoginListeners);
            mLoginListeners.clear();
        }
        for (IResultListener l : listeners) {
            try {
                if (success) {
                    l.onOpSuccess();
                } else {
                    l.onOpFailed(reason);
                }
            } catch (Exception e) {
                Log.w(TAG, "notify login result failed", e);
            }
        }

        // Also broadcast into the system...
        if (reason != 19) {
            Intent intent = new Intent("com.miui.voip.TCP_CONNECT_COMPLETE");
            // The extra is 0 on success and -1 on failure.
            intent.putExtra("param_tcp_connect_result", !success ? -1 : 0);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Clears the cached linkd addresses, re-activates the account through lbs
     * with the cached phone number and connects again.
     */
    public void reactivateAndConnect() {
        // Dropping the cached addresses and the lbs throttle makes the next dial use the addresses
        // that activation stores in userData.
        LinkdAddr.clear();
        mLastRequestingLinkIpTs.set(0);

        // Runs before activation, so any address clearing caused by a network change happens
        // before the new addresses are parsed.
        updateNetworkInfo();
        String deviceId = mConfig.deviceId();
        List<String> phoneNos = new ArrayList<String>();
        phoneNos.add(String.valueOf(mConfig.phoneNo()));
        List<Long> phones = new ArrayList<Long>();
        phones.add(mConfig.phoneNo());

        mLbs.activateAccount(deviceId, phoneNos, phones, new IAccountResultListener() {
            @Override
            public void onResult(List<String> phoneNoList, long[] resultArray) {
                // Success needs exactly one result equal to Account.RESULT_TRUE, matching the
                // single phone number sent.
                if (resultArray != null && resultArray.length == 1 && resultArray[0] == Account.RESULT_TRUE) { // success
                    Log.v(TAG, "reactivateAndConnect lbs.onOpSuccess");
                    LinkdAddr.parseIpInfo(mConfig.userData().linkAddrs);
                    doConnect();
                } else { // failed
                    Log.v(TAG, "reactivateAndConnect lbs.onOpFailed:");
                    // Failure is reported as 11, which is not a cookie code, so notifyLoginResult
                    // schedules a backoff retry.
                    notifyLoginResult(false, 11);
                    updateConnectStat(LINKD_STATE_DISCONNECT);
                }
            }

            @Override
            public IBinder asBinder() {
                return null;
            }

        });
    }

    /**
     * Queues l for the next login result, then decides on the handler thread: with no cached
     * address left it asks lbs first, otherwise it dials. Addresses are parsed from userData only
     * when LinkdAddr reports it is not yet initialised. updateNetworkInfo runs before the haveNext
     * check because a network change clears the addresses and so forces an lbs request.
     */
    @Override
    public void connect(IResultListener l) {
        Log.d(TAG, "linkdMgr->connect()," + "l=" + l);
        synchronized (mLoginListeners) {
            mLoginListeners.add(l);
        }

        byte[] cookie = mConfig.userData().cookie;
        if (cookie == null || cookie.length <= 0) {
            Log.w(TAG, "cannot connect without cookie.");
            notifyLoginResult(false, 22);
        } else {
            if (!LinkdAddr.haveInitited()) {
                LinkdAddr.parseIpInfo(mConfig.userData().linkAddrs);
            }
            updateNetworkInfo();

            if (!LinkdAddr.haveNext()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        doRequestLinkdIp();
                    }
                });
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        doConnect();
                    }
                });
            }
        }
    }

    // 每次请求间隔最小时间是30s
    private void doRequestLinkdIp() {
        // Throttle example: a request at uptime 100000 ms blocks further ones until 130000 ms
        // unless a callback first resets the timestamp to 0. A blocked call only logs, and the
        // listeners stay queued for the pending request's outcome.
        long now = SystemClock.uptimeMillis();
        // 如果时间大于30秒的话,请求连接
        if (now - mLastRequestingLinkIpTs.get() >= MS_MIN_REQUEST_LINKD_INTERV) {
            Log.d(TAG, "linkdMgr->doRequestLinkdIp() request linkd addr from lbs!!!");
            mLastRequestingLinkIpTs.set(now);
            boolean ret = mLbs.requestLinkdIp(new IResultListener() {
                @Override
                public IBinder asBinder() {
                    return null;
                }

                @Override
                public void onOpSuccess() {
                    // Clearing the timestamp on either outcome lets the next connect() ask lbs
                    // again at once.
                    mLastRequestingLinkIpTs.set(0);
                    Log.v(TAG, "requestLinkdIp.onOpSuccess");
                    LinkdAddr.parseIpInfo(mConfig.userData().linkAddrs);
                    doConnect();
                }

                @Override
                public void onOpFailed(int errCode) {
                    mLastRequestingLinkIpTs.set(0);
                    Log.v(TAG, "requestLinkdIp.onOpFailed:" + errCode);
                    notifyLoginResult(false, errCode);
                    updateConnectStat(LINKD_STATE_DISCONNECT);
                }
            });
            // When the request was issued, the stat listeners get the current state pushed to them
            // again.
            if (ret) {
                forceRefreshConnectStat();
            }
        } else {
            Log.w(TAG, "linkdMgr->" + "doRequestLinkdIp:already requesting linkd ip @" + mLastRequestingLinkIpTs.get()
                    + ",now:" + now);
        }
    }

    public void addConnStatListener(ILinkdConnStatListener l) {
        Log.d(TAG, "linkdMgr->addConnStatListener:" + l);
        synchronized (mConnListeners) {
            mConnListeners.add(l);
        }
    }

    @Override
    public int connectState() {
        return mLinkdState.get();
    }

    @Override
    public boolean isConnected() {
        // Requires both the CONNECTED state and a current connection object, because the two are
        // updated in separate steps.
        return ((mLinkdState.get() == LINKD_STATE_CONNECTED) && (mLinkdConn != null));
    }

    public boolean isConnecting() {
        return ((mLinkdState.get() == LINKD_STATE_CONNECTING));
    }

    /**
     * Every state change is pushed synchronously to the listeners on the caller's thread.
     */
    private void updateConnectStat(int stat) {
        Log.v(TAG, "updateConnectStat:" + stat);
        mLinkdState.set(stat);
        forceRefreshConnectStat();
    }

    /**
     * Iterates over a copy so listeners can register during callbacks; the contains check skips
     * any that are no longer in the set.
     */
    private void forceRefreshConnectStat() {
        ArrayList<ILinkdConnStatListener> ls = new ArrayList<ILinkdConnStatListener>();
        ls.addAll(mConnListeners);
        for (ILinkdConnStatListener l : ls) {
            if (mConnListeners.contains(l)) {
                l.onLinkdConnStat(mLinkdState.get());
            }
        }
    }

    public void setEventListener(OnLinkdEventListener l) {
        mEventListener = l;
    }

    /**
     * Tears down both the dialing and the current connection. A pending attempt first fails its
     * listeners with 19, and the alarm that failure arms is cancelled by the reset below. With
     * withReconnect true, EnsureSender's queue is kept and backoff restarts at its first step (2
     * s); with false, the queue is dropped and no alarm is left.
     */
    public synchronized void disconnect(boolean withReconnect) {
        if (isConnecting()) {
            notifyLoginResult(false, 19);
        }
        updateConnectStat(LINKD_STATE_DISCONNECT);

        Log.d(TAG, "linkd disconnecting. tcp-conn=" + mLinkdConn);
        if (mConnectingLinkdConn != null) {
            mConnectingLinkdConn.disconnect();
            mConnectingLinkdConn = null;
        }
        if (mLinkdConn != null) {
            mLinkdConn.disconnect();

            mLinkdConn = null;
        }
        if (!withReconnect) {
            // only reset the send when this disconnect is not used for
            // reconnect.
            mEnsureSender.reset();
        }
        mReconnectScheduler.reset(); // disconnect anyway, hence reset the
                                     // reconnect trigger.
        if (withReconnect) {
            mReconnectScheduler.scheduleNext();
        }

    }

    @Override
    public void send(final ByteBuffer data) {
        // Data is dropped when no connection exists. Otherwise the write runs on the handler
        // thread and checks the connection again, since it may close after the post.
        if (mLinkdConn != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mLinkdConn != null) {
                        mLinkdConn.send(data);
                    }
                }
            });
        }
    }

    @Override
    public void ensureSend(final ByteBuffer data, final int resUri) {
        // Hands the data to EnsureSender on the handler thread; onData and removeSend later report
        // the matching reply to it by resUri (and seq).
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mEnsureSender.send(data, resUri);
            }
        });
    }

    @Override
    public void ensureSend(final ByteBuffer data, final int resUri, final int seq) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mEnsureSender.send(data, resUri, seq);
            }
        });
    }

    @Override
    public void removeSend(final int resUri, final int seq) {
        // Tells EnsureSender that the reply for resUri and seq has arrived, as onData does by uri
        // alone.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mEnsureSender.onRes(resUri, seq);
            }
        });
    }

    @Override
    public void onData(int uri, ByteBuffer data, boolean isNewProto) {
        // EnsureSender hears every uri before the handlers run. Handlers are called over a copy,
        // skipping any unregistered during dispatch, and the buffer position is restored before
        // each call so every handler reads the same packet from the same point.
        mEnsureSender.onRes(uri);
        ArrayList<UriDataHandler> hList = mHandlers.get(uri);
        if (hList != null) {
            ArrayList<UriDataHandler> hl = new ArrayList<UriDataHandler>();
            hl.addAll(hList);
            int savedPosition = data.position();
            for (UriDataHandler h : hl) {
                if (hList.contains(h)) {
                    data.position(savedPosition);
                    h.onData(uri, data, isNewProto);
                }
            }
        }
    }

    @Override
    public void regUriHandler(int uri, UriDataHandler h) {
        // Creates the list on first use; a handler already registered for the uri is not added
        // again, so it gets each packet once.
        ArrayList<UriDataHandler> handlerList = mHandlers.get(uri);
        if (handlerList == null) {
            handlerList = new ArrayList<UriDataHandler>();
            mHandlers.put(uri, handlerList);
        }
        if (!handlerList.contains(h)) {
            handlerList.add(h);
        }
    }

    @Override
    public void unregUriHandler(int uri, UriDataHandler h) {
        ArrayList<UriDataHandler> handlerList = mHandlers.get(uri);
        if (handlerList != null && handlerList.contains(h)) {
            handlerList.remove(h);
        }
    }

    /**
     * Registers for uri 5143 replies, sends a PCS_Logout for the current uid as uri 4887 and arms
     * a 10 s timeout. When not connected the timeout runs at once, so l hears failure 13 and no
     * request is sent. It does not disconnect; onLogout() does that.
     */
    public void logout(IResultListener l) {
        logoutListener = l;

        regUriHandler(5143, logoutResHandler);

        PCS_Logout logout = new PCS_Logout();
        logout.uid = mConfig.uid();
        if (isConnected()) {
            mLinkdConn.send(IProtoHelper.protoToByteBuffer(4887, logout));
            mHandler.postDelayed(logoutTimer, 1000 * 10);
        } else {
            mHandler.post(logoutTimer);
        }
    }

    /**
     * Full teardown without reconnect, which also clears EnsureSender's queue.
     */
    public void onLogout() {
        disconnect(false);
    }

    /**
     * Sends a push ping and holds wakeLock until a push response or a drop of the current link
     * releases it. When not connected it returns false and the lock is not stored.
     */
    public boolean sendKeepAlive(SafeWakeLock wakeLock) {
        if (isConnected() && mLinkdConn != null) {
            mKeepAliveWakeLock = wakeLock;
            mLinkdConn.sendPushPing(false);
            return true;
        } else {
            mKeepAliveWakeLock = null;
        }
        return false;
    }

    private void releaseKeepAliveWakeLock() {
        if (mKeepAliveWakeLock != null) {
            mKeepAliveWakeLock.release();
            mKeepAliveWakeLock = null;
        }
    }

    @Override
    public void send(final byte[] data) {
        send(ByteBuffer.wrap(data));
    }

    @Override
    public void ensureSend(final byte[] data, final int resUri) {
        ensureSend(ByteBuffer.wrap(data), resUri);
    }

    /**
     * Clears cached addresses when the network type changes, or when the SSID changes while on
     * Wi-Fi. If the network is available and either was unavailable or changed type, and the
     * connection is marked opened, a disconnect(true) is posted. Example: Wi-Fi to mobile clears
     * the addresses and posts the disconnect, while Wi-Fi SSID A to B only clears them.
     */
    private synchronized void updateNetworkInfo() {
        boolean available = Utils.isNetworkAvailable(mContext);
        int networkType = Utils.getMyNetworkType(mContext);
        String wifiSSID = Utils.getWifiSSID(mContext);

        if (mLastNetworkType != networkType) {
            Log.d(TAG, "clear cur linkd addrs due to net type change:" + mLastNetworkType + " -> " + networkType);
            LinkdAddr.clear();
        } else if (mLastNetworkType == ConnectivityManager.TYPE_WIFI && !TextUtils.equals(mLastWifiSSID, wifiSSID)) {
            Log.d(TAG, "clear cur linkd addrs due to wifi SSID change:" + mLastWifiSSID + " -> " + wifiSSID);
            LinkdAddr.clear();
        }

        if (available && ((!mLastConnectionAvailable) || (mLastNetworkType != networkType))) {
            // disconnect if previously opened
            if (mConnectionOpened) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is read when the runnable runs, so setting it to false before
                        // then turns this into a disconnect without reconnect.
                        disconnect(mConnectionOpened);
                    }

                });
            }
        }

        mLastConnectionAvailable = available;
        mLastNetworkType = networkType;
        // Off Wi-Fi the old SSID is kept; it is compared again only while the type stays Wi-Fi.
        if (mLastNetworkType == ConnectivityManager.TYPE_WIFI) {
            mLastWifiSSID = wifiSSID;
        }
    }

    @Override
    public void onNetworkStateChanged(boolean availabe) {
        Log.d(TAG, "LinkdManager.onNetworkStateChanged available:" + availabe);
        updateNetworkInfo();
    }

    public void setConnectionOpened(boolean connectionOpened) {
        this.mConnectionOpened = connectionOpened;
    }

    @Override
    public int linkRTT() {
        // Returns -1 when there is no current connection.
        return (mLinkdConn != null) ? mLinkdConn.getRTT() : -1;
    }

    /**
     * Timeout path of logout(): stops listening for the reply and reports failure 13.
     * logoutResHandler cancels it when a reply arrives first.
     */
    class LogoutTimer implements Runnable {
        @Override
        public void run() {
            unregUriHandler(5143, logoutResHandler);
            try {
                logoutListener.onOpFailed(13);
            } catch (RemoteException e) {
                Log.w(TAG, "notify logout failure failed", e);
            }
        }
    }
}
