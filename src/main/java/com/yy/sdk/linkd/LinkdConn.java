/*
 * Opens a TCP channel to one linkd address, logs in over it and keeps it alive, reporting the
 * outcome either to the listener given to connect or to the LinkdManager as ConnectionMonitor.
 * Once the channel connects, a two-step login runs: a prepare-login request, then a login request
 * on a 200 reply. Each step is resent by a one-second polling timer until its send budget runs
 * out. Incoming packets are copied and dispatched on the Daemon handler thread, either to handlers
 * registered by uri (this class, for login replies and kicks) or to the manager. mIsTCPConnected
 * is shared state that decides whether close reports a dropped connection or a failed login.
 * connect must run before send, because it creates the channel.
 */
package com.yy.sdk.linkd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.SparseArray;

import com.miui.voiptalk.engine.PingManager;
import com.yy.sdk.alert.HttpAlertEvent;
import com.yy.sdk.alert.HttpAlertEventManager;
import com.yy.sdk.config.SDKUserData;
import com.yy.sdk.config.YYConfig;
import com.yy.sdk.engine.VoipEngine;
import com.yy.sdk.network.AbstractChannel;
import com.yy.sdk.network.ILinkHandler;
import com.yy.sdk.outlet.YYTimeouts;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.linkd.PCS_GlobalKick;
import com.yy.sdk.proto.linkd.PCS_LoginLinkd;
import com.yy.sdk.proto.linkd.PCS_LoginLinkdRes;
import com.yy.sdk.proto.linkd.PCS_PrepareLoginLinkd;
import com.yy.sdk.proto.linkd.PCS_PrepareLoginLinkdRes;
import com.yy.sdk.proto.sleep.PCS_IMSleepPing;
import com.yy.sdk.protocol.ClientVerUtil;
import com.yy.sdk.protocol.ExchangeKeyImpl;
import com.yy.sdk.protocol.UriDataHandler;
import com.yy.sdk.service.IResultListener;
import com.yy.sdk.sleep.PingBroadcastReceiver;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;
import com.yy.sdk.util.YYDebug;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

public class LinkdConn implements UriDataHandler {

    static public interface ConnectionMonitor {
        public void onDisconnected(LinkdConn line, int reason);
    }

    /**
     * Holds the request of the current login step plus its resend schedule. The total time is
     * split into mReSendMaxCount + 1 equal slots. For example, with a total of 9000 and a max of
     * 2, the first resend comes at 3000 ms, the second at 6000 ms, and close(13) at 9000 ms, so
     * the request goes out three times in all.
     */
    static class LoginStepItem {
        static int TOTAL_TIME = YYTimeouts.IP_READ_TIMEOUT; // ms
        static int MAX_SEND_COUNT = 2;

        int mItemType;
        ByteBuffer mLoginItem;
        int mSendTotalTs;
        int mReSendMaxCount;
        int mResendCount;
        long mStartTS;
        long mNextTS;
        public LoginStepItem(ByteBuffer item, int sendTotalTs, int resendMaxCount) {
            mLoginItem = item;
            mSendTotalTs = sendTotalTs;
            mReSendMaxCount = resendMaxCount;
            mResendCount = 0;

            mStartTS = SystemClock.elapsedRealtime();
            mNextTS = mStartTS + mSendTotalTs / (mReSendMaxCount + 1);
        }
    }

    private static final String TAG = "lorlator-linkd";

    private final Context mContext;
    private final ConnectionMonitor mConnMonitor;
    private final LinkdManager mLinkdManager;
    private final LinkdConnRTT mLinkdConnRTT = new LinkdConnRTT();
    private boolean mIsChannelOK;
    private boolean mIsTCPConnected;
    private InetSocketAddress mTcpAddress;
    private long mConnectedTimestamp;

    private final Handler mHandler;
    private AbstractChannel mTcpChannel;

    private IResultListener mConnectResultListener;
    LoginStepItem mLoginStepItem;
    /**
     * Polls once a second instead of waiting for the exact deadline, so moving mNextTS forward is
     * enough to reschedule. The chain stops once mLoginStepItem is null or the callbacks are
     * removed.
     */
    private Runnable mLoginTimeoutTask = new Runnable() {

        @Override
        public void run() {
            if (mLoginStepItem != null) {
                if (mLoginStepItem.mNextTS > SystemClock.elapsedRealtime()) {
                    startLoginTimeoutCheck();
                } else {
                    Log.i(TAG, "linkd login timeout check resendcount(" + mLoginStepItem.mResendCount +
                            ") max(" + mLoginStepItem.mReSendMaxCount + ")");
                    // mResendCount counts only resends, so the first send is not included here.
                    if (mLoginStepItem.mResendCount >= mLoginStepItem.mReSendMaxCount) {
                        close(13);
                    } else {
                        Log.i(TAG, "linkd login timeout check resend.");
                        mLoginStepItem.mResendCount += 1;
                        mLoginStepItem.mNextTS += (mLoginStepItem.mSendTotalTs / (mLoginStepItem.mReSendMaxCount + 1));
                        send(mLoginStepItem.mLoginItem);
                        startLoginTimeoutCheck();
                    }
                }
            }
        }
    };

    /**
     * Goes up by 2 for each ping sent and is reset to 0 by any incoming TCP packet, so it measures
     * how many pings have gone unanswered.
     */
    private final AtomicInteger mTcpPingCount = new AtomicInteger();
    private static final int kPingCountLimit = 3; // replay lose count
    private Runnable mPushPingTask = new Runnable() {
        @Override
        public void run() {
            try {
                PCS_IMSleepPing ping = new PCS_IMSleepPing();
                ByteBuffer data = IProtoHelper.protoToByteBuffer(11799, ping);
                if (send(data)) {
                    Log.d(TAG, "send a keep-alive:" + LinkdConn.this);
                    incPushPingCount();
                } else {
                    Log.d(TAG, "send push ping failed, close cur conn.");
                    close(11);

                }
            } catch (Exception e) {
                Log.w(TAG, "send push ping failed", e);
                close(11);
            }
        }
    };
    private PingBroadcastReceiver mReceiver = new PingBroadcastReceiver();
    private boolean mRegistered = false;

    private final SparseArray<UriDataHandler> mUriHandlers;

    /**
     * The manager is used both as the source of user data and as the disconnect monitor.
     */
    public LinkdConn(Context context, LinkdManager monitor) {
        mUriHandlers = new SparseArray<UriDataHandler>();
        mHandler = Daemon.reqHandler();
        mContext = context;
        mLinkdManager = monitor;
        mConnMonitor = monitor;
    }

    @Override
    public String toString() {
        return "LinkdConn(tcp: " + mTcpAddress + ")";
    }

    private void notifyDisconnect(int reason) {
        YYDebug.dumpStack(TAG, this);
        if (mConnMonitor != null) {
            mConnMonitor.onDisconnected(LinkdConn.this, reason);
        }
    }

    // 用于通知登录linkd成功。
    private void notifyLoginSucceed() {
        mIsTCPConnected = true;
        stopLoginTimeoutCheck();
        if (mConnectResultListener != null) {
            try {
                mConnectResultListener.onOpSuccess();
                mConnectResultListener = null;
            } catch (RemoteException e) {
                Log.w(TAG, "notify login success failed", e);
            }
        }
    }

    private void notifyLoginFailed(int res) {
        mIsTCPConnected = false;
        stopLoginTimeoutCheck();
        if (mConnectResultListener != null) {
            try {
                mConnectResultListener.onOpFailed(res);
                mConnectResultListener = null;
            } catch (RemoteException e1) {
                Log.w(TAG, "notify login failure failed", e1);
            }
        }
    }

    /**
     * The handlers are registered before connecting so that login replies and kick packets reach
     * this object's onData rather than the manager. The listener is kept until the login outcome
     * is known.
     */
    public boolean connect(InetSocketAddress tcpAddress, IResultListener listener) {
        mTcpAddress = tcpAddress;
        mConnectResultListener = listener;
        mTcpChannel = AbstractChannel.createTCPChannel(mTcpAddress, new TcpLinkHandler(), new ExchangeKeyImpl());
        Log.trace(TAG, "linkd connect " + mTcpAddress);
        regUriHandler(512535, this); // linkd prepare login(get login type) res
        regUriHandler(513047, this); // login linkd res
        regUriHandler(34839, this); // global kick packet
        regUriHandler(1047, this); // im kick
        return mTcpChannel.connect();
    }

    private void startLoginTimeoutCheck() {
        mHandler.postDelayed(mLoginTimeoutTask, 1000);
    }

    private void stopLoginTimeoutCheck() {
        mHandler.removeCallbacks(mLoginTimeoutTask);
    }

    public int getLoginStepUri() {
        return mLoginStepItem == null ? 0 : mLoginStepItem.mItemType;
    }

    public long getConnectedTimestamp() {
        return mConnectedTimestamp;
    }

    /**
     * Builds the first login step from the manager's user data and the current network type. The
     * timer is stopped before it is started so that only one timeout task is pending. A false
     * return from send makes onConnected close with reason 11.
     */
    private boolean prepareLogin() {
        SDKUserData userData = mLinkdManager.getUserData();
        PCS_PrepareLoginLinkd prepareLogin = new PCS_PrepareLoginLinkd();
        prepareLogin.uid = userData.uid;
        prepareLogin.cookie = userData.cookie;
        prepareLogin.secret = VoipEngine.APP_SECRET;
        prepareLogin.userName = "0";
        prepareLogin.deviceId = userData.deviceId;
        final int netType = ClientVerUtil.utilNetTypeToClientNetType(Utils.getMyNetworkType(mContext));
        prepareLogin.userFlag = ClientVerUtil.composeClientVer(netType);
        prepareLogin.status = 7;
        prepareLogin.sdkVersion = YYConfig.getHybridVersionCode(mContext);
        prepareLogin.pbVersion = 0;
        prepareLogin.lang = Utils.getCurLanguageType(mContext);
        Log.d(TAG, prepareLogin.toString());
        ByteBuffer bb = IProtoHelper.protoToByteBuffer(512279, prepareLogin);
        mLoginStepItem = new LoginStepItem(bb, LoginStepItem.TOTAL_TIME, LoginStepItem.MAX_SEND_COUNT);
        mLoginStepItem.mItemType = 512279;
        stopLoginTimeoutCheck();
        startLoginTimeoutCheck();
        return send(bb);
    }

    /**
     * Replaces the step item, so the timeout now tracks this request and getLoginStepUri reports
     * 512791.
     */
    private boolean login() {
        Log.d(TAG, "logining send PCS_LoginLinkd");
        PCS_LoginLinkd login = new PCS_LoginLinkd();
        ByteBuffer bb = IProtoHelper.protoToByteBuffer(512791, login);
        mLoginStepItem = new LoginStepItem(bb, LoginStepItem.TOTAL_TIME, LoginStepItem.MAX_SEND_COUNT);
        mLoginStepItem.mItemType = 512791;
        stopLoginTimeoutCheck();
        startLoginTimeoutCheck();
        return send(bb);
    }

    /**
     * Trace: the first ping brings the count to 2. A second ping with no packet received in
     * between brings it to 4, which is over 3, so the connection is closed.
     */
    private void incPushPingCount() {
        if (mTcpPingCount.addAndGet(2) > kPingCountLimit) {
            Log.e(TAG, "incPushPingCount mismatch");
            close(11);
        }
    }

    /**
     * The ping is sent on the handler thread. The keep-alive receiver is registered only on the
     * first ping, and PingManager is asked to schedule the next broadcast.
     */
    public void sendPushPing(boolean firstPing) {
        Log.i(PingManager.TAG, "send ping firstPing=" + firstPing);
        mHandler.post(mPushPingTask);

        Intent intent = new Intent("com.yy.nmob.voip.service.KEEPALIVE");
        if (firstPing && !mRegistered) {
            IntentFilter intentFilter = new IntentFilter("com.yy.nmob.voip.service.KEEPALIVE");
            mContext.registerReceiver(mReceiver, intentFilter);
            mRegistered = true;
        }
        PingManager.getInstance().registerPing(firstPing, intent, mContext);
    }

    public void startPushPing() {
        sendPushPing(true);
    }

    public void stopPushPing() {
        Log.i(PingManager.TAG, "stop ping");
        Intent intent = new Intent("com.yy.nmob.voip.service.KEEPALIVE");
        // AlarmManager.cancel matches by an equal intent, so this rebuilds a PendingIntent with
        // the same action and request code 0 to cancel the scheduled ping.
        PendingIntent sender = PendingIntent.getBroadcast(mContext,
                0, intent, 0);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        // The flag guards the unregister, because unregistering a receiver that is not registered
        // throws.
        if (mRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }

    @Override
    public void onData(int uri, ByteBuffer data, boolean isTcp) {
        try {
            // Packets that arrive over TCP still carry the protocol header, and it must be skipped
            // before unmarshalling.
            if (isTcp) {
                IProtoHelper.skipHeader(data);
            }
            if (uri == 512535) {
                PCS_PrepareLoginLinkdRes res = new PCS_PrepareLoginLinkdRes();
                try {
                    res.unmarshall(data);
                    Log.d(TAG, res.toString());
                    // Returns only when the result is 200 and the login request was sent. A 200
                    // whose send failed falls through to the generic failure 16, and it raises no
                    // alert because 200 is excluded below.
                    if (res.res == 200
                            && login()) {
                        return;
                    }
                } catch (InvalidProtocolData e) {
                    Log.w(TAG, "unmarshal prepare login linkd res failed", e);
                    return;
                }

                // Server result codes are mapped to local failure reasons. Any code not listed,
                // such as 404, becomes 16.
                if (res.res == 527) { // token expired
                    notifyLoginFailed(22);
                } else if (res.res == 530) {
                    notifyLoginFailed(24);
                } else if (res.res == 531) {
                    notifyLoginFailed(25);
                } else if (res.res == 526) {
                    notifyLoginFailed(21);
                } else if (res.res == 528) {
                    notifyLoginFailed(23);
                } else if (res.res == 453) {
                    notifyLoginFailed(453);
                } else {
                    notifyLoginFailed(16);
                }

                // An alert is raised for any failure except token expiry and 404.
                if (res.res != 200 // success
                        && res.res != 527 // token expired
                        && res.res != 404 // not found
                        ) {
                    HttpAlertEvent event = new HttpAlertEvent();
                    event.eventType = 13;
                    event.errorType = 2;
                    event.uri = 512279;
                    event.errorCode = res.res;
                    event.putExtraIp(mTcpAddress == null ? null : mTcpAddress.toString());
                    event.putExtraVersion(Utils.getPackageVersionCode(mContext));
                    HttpAlertEventManager.getInstance().sendAlert(event);
                }
            } else if (uri == 513047) {
                PCS_LoginLinkdRes res = new PCS_LoginLinkdRes();
                // An unmarshal failure here leaves the method through the outer catch, and the
                // login timer keeps running.
                res.unmarshall(data);
                Log.d(TAG, res.toString());
                Log.trace(TAG, "linkd login res code=" + res.res);
                if (res.res == 200) {
                    notifyLoginSucceed();
                } else if (res.res == 527) {  // token expired
                    notifyLoginFailed(22);
                } else if (res.res == 530) {
                    notifyLoginFailed(24);
                } else if (res.res == 531) {
                    notifyLoginFailed(25);
                } else if (res.res == 526) {
                    notifyLoginFailed(21);
                } else if (res.res == 528) {
                    notifyLoginFailed(23);
                } else if (res.res == 453) {
                    notifyLoginFailed(453);
                } else {
                    notifyLoginFailed(16);
                }

                if (res.res != 200 // success
                        && res.res != 527 // token expired
                        && res.res != 404 // not found
                        )
                {
                    HttpAlertEvent event = new HttpAlertEvent();
                    event.eventType = 13;
                    event.errorType = 2;
                    event.uri = 512791;
                    event.errorCode = res.res;
                    event.putExtraIp(mTcpAddress == null ? null : mTcpAddress.toString());
                    event.putExtraVersion(Utils.getPackageVersionCode(mContext));
                    HttpAlertEventManager.getInstance().sendAlert(event);
                }
            } else if (uri == 1047) {
                close(17);
            } else if (uri == 34839) {
                PCS_GlobalKick globalKick = new PCS_GlobalKick();
                globalKick.unmarshall(data);
                // A cookie-expiry kick closes with its own reason, 29. Every other kick cause
                // closes with 18.
                if (globalKick.kickCause == PCS_GlobalKick.KICK_CAUSE_COOKIE_EXPIRE) {
                    close(29);
                } else {
                    close(18);
                }
            }
        } catch (InvalidProtocolData e) {
            Log.w(TAG, "unmarshal failed uri=0x" + Integer.toHexString(uri), e);
        }
    }

    /**
     * Receives channel callbacks and posts the work to mHandler, so login state and the timers are
     * changed from that one thread.
     */
    private class TcpLinkHandler implements ILinkHandler {

        @Override
        public void onConnected() {
            Log.v(TAG, "TCP onConnected");
            // Records that the channel did connect, so a later onError closes with 11 rather than
            // 10.
            mIsChannelOK = true;
            mConnectedTimestamp = SystemClock.elapsedRealtime();

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (! prepareLogin()) {
                        Log.e(TAG, "linkd tcp login failed.");
                        close(11);
                    }
                }
            });
        }

        @Override
        public void onError() {
            Log.v(TAG, "TCP onError");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mIsChannelOK) {
                        close(11);
                    } else {
                        close(10);
                    }
                }
            });
        }

        @Override
        public void onData(final ByteBuffer bb) {
            // Any inbound packet counts as proof the link is alive and clears the unanswered-ping
            // count.
            mTcpPingCount.set(0);
            final int uri = IProtoHelper.peekUri(bb);
            if (Log.IS_OPEN_ALL) {
                Log.v(TAG, "TCP onData uri=" + uri + ", len=" + bb.limit());
            }
            // The handler is looked up when the packet arrives. After disconnect has cleared the
            // map, packets go to the manager instead.
            final UriDataHandler h = mUriHandlers.get(uri);
            // copy the packet so it can be handled on the handler thread
            final ByteBuffer data = ByteBuffer.allocate(bb.limit());
            data.order(ByteOrder.LITTLE_ENDIAN);
            // Rewinds before the copy so the whole packet is read, and again afterwards so the
            // caller's buffer is back at position 0. flip then readies the copy for reading.
            bb.rewind();
            data.put(bb);
            bb.rewind();
            data.flip();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (h != null) {
                        h.onData(uri, data, true);
                    } else {
                        mLinkdManager.onData(uri, data, true);
                    }
                }
            });
        }
    }

    /**
     * Clearing the uri handlers sends any later packets to the manager. mIsTCPConnected is reset,
     * so a second close reports through the login-failure path.
     */
    public synchronized void disconnect() {
        stopPushPing();
        stopLoginTimeoutCheck();
        mUriHandlers.clear();
        if (mTcpChannel != null) {
            mTcpChannel.close();
        }
        mIsTCPConnected = false;
    }

    /**
     * A connection that finished login reports a disconnect to the monitor. Otherwise the pending
     * login listener gets the reason as a failure.
     */
    private void close(final int reason) {
        if (mIsTCPConnected) {
            notifyDisconnect(reason);
        } else {
            notifyLoginFailed(reason);
        }
        disconnect();
    }

    public boolean send(ByteBuffer data) {
        return mTcpChannel.sendData(data);
    }

    /**
     * SparseArray.put replaces any earlier handler registered for the same uri.
     */
    private void regUriHandler(int uri, UriDataHandler handler) {
        mUriHandlers.put(uri, handler);
    }

    /**
     * This is the moving average kept by LinkdConnRTT, which is 0 until a sample has been pushed.
     */
    public int getRTT() {
        return mLinkdConnRTT.getRTT();
    }
}
