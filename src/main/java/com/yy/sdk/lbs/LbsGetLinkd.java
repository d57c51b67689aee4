/*
 * Requests LinkD addresses, and optionally refreshed cookies, from the LBS server and reports
 * success or a numeric failure code to an IResultListener. doExecute registers for the reply uri,
 * builds a login request that attaches uid2Cookie only for auth type 3, starts the timeout check
 * and sends. onData ends the operation on the first reply with that uri, decodes it and passes it
 * to handleMILoginLbsRes, which updates and saves the shared SDKUserData on code 200. Local
 * failures use fixed codes (15 for a malformed reply, 12 for other exceptions, 13 from onFailed),
 * while server failures pass their response code through.
 */
package com.yy.sdk.lbs;

import android.content.Context;
import android.os.RemoteException;
import android.os.SystemClock;

import com.yy.sdk.alert.HttpAlertEvent;
import com.yy.sdk.alert.HttpAlertEventManager;
import com.yy.sdk.config.SDKUserData;
import com.yy.sdk.config.YYConfig;
import com.yy.sdk.engine.VoipEngine;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.lbs.CImLinkdInfo;
import com.yy.sdk.proto.lbs.PCS_MILoginLbs;
import com.yy.sdk.proto.lbs.PCS_MILoginLbsRes;
import com.yy.sdk.protocol.UriDataHandler;
import com.yy.sdk.service.IResultListener;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

public class LbsGetLinkd extends LbsOperation implements UriDataHandler {
    private static final String TAG = "lorlator-lbs";
    private final int mAuthType;
    private final YYConfig mConfig;
    private final IResultListener mResultListener;
    private int mSeqId;
    /**
     * Uid-to-cookie map sent with auth type 3; its size also decides whether a returned cookie is
     * adopted.
     */
    private final Map<Integer, byte[]> mUid2Cookie;

    public LbsGetLinkd(Context context, LbsManager manager, YYConfig config, IResultListener listener, int authType, Map<Integer, byte[]> uid2Cookie) {
        super(context, manager);
        this.mConfig = config;
        this.mResultListener = listener;
        this.mAuthType = authType;
        this.mUid2Cookie = uid2Cookie;
    }

    /**
     * Any other LbsGetLinkd counts as the same operation, regardless of auth type or uids.
     */
    public boolean isSameOperation(Object op) {
        return op instanceof LbsGetLinkd;
    }

    private PCS_MILoginLbs getLoginLbsData() {
        PCS_MILoginLbs login = new PCS_MILoginLbs();
        this.mSeqId = this.mLbsManager.nextReqId();
        login.seqId = this.mSeqId;
        login.appId = "28";
        login.signature = VoipEngine.APP_SECRET;
        login.authType = this.mAuthType;
        login.deviceId = this.mConfig.deviceId();
        login.sdkVersion = YYConfig.getHybridVersionCode(this.mContext);
        // Only auth type 3 attaches cookies; any other type logs a warning, and the request is
        // still sent without them.
        switch (this.mAuthType) {
            case 3:
                login.uid2Cookie = this.mUid2Cookie;
                break;
            default:
                Log.w(TAG, "LbsGetLinkd illegal auth type");
                break;
        }
        Log.d(TAG, login.toString());
        Log.trace(TAG, "LbsGetLinkd deviceId=***, seq=" + this.mSeqId);
        return login;
    }

    protected int doExecute() {
        Log.v(TAG, "LbsGetLinkd.doExecute");
        this.mLbsManager.regUriHandler(1051137, this);
        PCS_MILoginLbs req = getLoginLbsData();
        startTimeoutCheck();
        this.mLbsManager.ensureSend(IProtoHelper.protoToByteBuffer(1050881, req), 1051137);
        return 0;
    }

    public void onData(int uri, ByteBuffer bb, boolean fromPcs) {
        // There is no sequence check: the first reply with this uri unregisters the handler and
        // stops the timer before it is even decoded.
        this.mLbsManager.unregUriHandler(1051137, this);
        stopTimeoutCheck();
        bb.order(ByteOrder.LITTLE_ENDIAN);
        if (fromPcs) {
            IProtoHelper.skipHeader(bb);
        }
        PCS_MILoginLbsRes res = new PCS_MILoginLbsRes();
        try {
            res.unmarshall(bb);
            Log.d(TAG, res.toString());
            Log.trace(TAG, "LbsGetLinkd res code=" + res.resCode + ", seq=" + this.mSeqId);
            handleMILoginLbsRes(res);
        } catch (InvalidProtocolData e) {
            Log.d(TAG, "LbsGetLinkd fail InvalidProtocolData", e);
            // A malformed reply maps to 15 and drops the connection; the catch below maps any
            // other exception to 12.
            notifyFailed(15);
            this.mLbsManager.disconnect();
        } catch (Exception e2) {
            Log.d(TAG, "LbsGetLinkd fail", e2);
            notifyFailed(12);
            this.mLbsManager.disconnect();
        }
    }

    private void handleMILoginLbsRes(PCS_MILoginLbsRes miLoginLbsRes) {
        if (miLoginLbsRes.resCode == (short) 200) {
            Log.i(TAG, "==  LinkD addrs return by LBS  ==");
            for (CImLinkdInfo linkd : miLoginLbsRes.linkds) {
                Log.i(TAG, linkd.toString());
            }
            Log.i(TAG, "==  LinkD addrs return by LBS  ==");
            SDKUserData userData = this.mConfig.userData();
            if (miLoginLbsRes.uid2Cookie.isEmpty()) {
                Log.i(TAG, "empty uid2Cookie returned");
            } else if (this.mUid2Cookie.size() == 1) {
                int requestUid = ((Integer) this.mUid2Cookie.keySet().iterator().next()).intValue();
                if (miLoginLbsRes.uid2Cookie.containsKey(Integer.valueOf(requestUid))) {
                    userData.cookie = (byte[]) miLoginLbsRes.uid2Cookie.get(Integer.valueOf(requestUid));
                }
            }
            // Unlike activation, uid, deviceId and logouted are not touched here; only the link
            // and session fields are refreshed before saving.
            userData.appId = miLoginLbsRes.appId;
            userData.clientIp = miLoginLbsRes.clientIp;
            userData.linkAddrs = Utils.convertIp(miLoginLbsRes.linkds);
            userData.timestamp = miLoginLbsRes.timestamp;
            // Elapsed seconds since boot, truncated; for example, 7,200,999 ms stores 7200.
            userData.clientlbsResTs = (int) (SystemClock.elapsedRealtime() / 1000);
            userData.save();
            notifySuccess();
            return;
        }
        Log.d(TAG, "LbsGetLinkd fail: " + miLoginLbsRes.resCode);
        notifyFailed(miLoginLbsRes.resCode);
        // These response codes reach the listener but raise no alert.
        if (!(miLoginLbsRes.resCode == (short) 527 || miLoginLbsRes.resCode == (short) 530 || miLoginLbsRes.resCode == (short) 531 || miLoginLbsRes.resCode == (short) 526 || miLoginLbsRes.resCode == (short) 528 || miLoginLbsRes.resCode == (short) 453 || miLoginLbsRes.resCode == (short) 401 || miLoginLbsRes.resCode == (short) 404)) {
            HttpAlertEvent event = new HttpAlertEvent();
            event.eventType = 13;
            event.errorType = 2;
            event.seq = this.mSeqId;
            event.uri = 1050881;
            event.errorCode = miLoginLbsRes.resCode;
            event.putExtraIp(this.mLbsManager.getLastConnectedAddress());
            event.putExtraVersion(Utils.getPackageVersionCode(this.mContext));
            HttpAlertEventManager.getInstance().sendAlert(event);
        }
    }

    public void onFailed() {
        Log.d(TAG, "LbsGetLinkd.onFailed");
        Log.trace(TAG, "LbsGetLinkd timeout seq=" + this.mSeqId);
        this.mLbsManager.unregUriHandler(1051137, this);
        this.mLbsManager.disconnect();
        notifyFailed(13);
    }

    /**
     * Raises only a timeout alert; it does not unregister, disconnect or notify the listener.
     */
    public void onTimeout() {
        HttpAlertEvent httpEvent = new HttpAlertEvent();
        httpEvent.eventType = 13;
        httpEvent.errorType = 1;
        httpEvent.seq = this.mSeqId;
        httpEvent.uri = 1050881;
        httpEvent.errorCode = 0;
        httpEvent.putExtraIp(this.mLbsManager.getLastConnectedAddress());
        httpEvent.putExtraPassTime(this.mLbsManager.getConnectedTime());
        httpEvent.putExtraVersion(Utils.getPackageVersionCode(this.mContext));
        httpEvent.putExtraEventTime(this.mEventTime);
        HttpAlertEventManager.getInstance().sendAlert(httpEvent);
    }

    /**
     * Both notify helpers accept a null listener and log remote errors instead of throwing.
     */
    private void notifySuccess() {
        if (this.mResultListener != null) {
            try {
                this.mResultListener.onOpSuccess();
            } catch (RemoteException e) {
                Log.e(TAG, "LbsGetLinkd notifySuccess error", e);
            }
        }
    }

    private void notifyFailed(int resultCode) {
        if (this.mResultListener != null) {
            try {
                this.mResultListener.onOpFailed(resultCode);
            } catch (RemoteException e) {
                Log.e(TAG, "LbsGetLinkd notifyFailed error", e);
            }
        }
    }
}
