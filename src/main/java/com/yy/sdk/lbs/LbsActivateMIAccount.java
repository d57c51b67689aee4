/*
 * Runs one account-activation request against the LBS server and reports a per-phone result to an
 * IAccountResultListener. doExecute registers this object as the handler for the reply uri, builds
 * the request with a fresh sequence id, starts the timeout check and sends. onData then checks the
 * sequence id, removes the registration and the timer, and hands the decoded reply to
 * handleActivateMIAccountRes. A success reply is written into the shared SDKUserData from mConfig
 * and saved. Parse errors, onFailed and server replies all end in notifyAccountResult, which maps
 * the caller's raw phone strings to true/false results, and server errors and timeouts can also
 * raise an HttpAlertEvent.
 */
package com.yy.sdk.lbs;

import android.content.Context;
import android.os.RemoteException;
import android.os.SystemClock;

import com.miui.voiptalk.engine.Account;
import com.yy.sdk.alert.HttpAlertEvent;
import com.yy.sdk.alert.HttpAlertEventManager;
import com.yy.sdk.config.SDKUserData;
import com.yy.sdk.config.YYConfig;
import com.yy.sdk.engine.VoipEngine;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.lbs.CImLinkdInfo;
import com.yy.sdk.proto.lbs.MIRegInfo;
import com.yy.sdk.proto.lbs.PCS_ActivateMIAccount;
import com.yy.sdk.proto.lbs.PCS_ActivateMIAccountRes;
import com.yy.sdk.protocol.UriDataHandler;
import com.yy.sdk.service.IAccountResultListener;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.PhoneNumUtil;
import com.yy.sdk.util.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class LbsActivateMIAccount extends LbsOperation implements UriDataHandler {
    private static final String TAG = "lorlator-lbs";
    private final IAccountResultListener mResultListener;
    private final YYConfig mConfig;
    /**
     * Raw phone strings as the caller supplied them; the result array given to the listener is
     * indexed in this list's order.
     */
    private final List<String> mPhones;
    /**
     * Numeric phones sent in the request and matched against the returned regInfos;
     * notifyAccountResult links them back to mPhones by parsing each string again with
     * PhoneNumUtil.filterMobilePhone.
     */
    private final List<Long> mParsedPhones;
    private final String mDeviceId;
    /**
     * Sequence id of the latest request; onData ignores replies that carry any other id.
     */
    private int mSeqId;

    public LbsActivateMIAccount(Context context, LbsManager manager, YYConfig config, IAccountResultListener listener, String deviceId, List<String> phones, List<Long> parsedPhones) {
        super(context, manager);
        this.mConfig = config;
        this.mResultListener = listener;
        this.mDeviceId = deviceId;
        this.mPhones = phones;
        this.mParsedPhones = parsedPhones;
    }

    /**
     * Any other activation operation counts as the same one, whatever its phones or device id.
     */
    public boolean isSameOperation(Object op) {
        return op instanceof LbsActivateMIAccount;
    }

    private PCS_ActivateMIAccount getActivateMIAccountData() {
        PCS_ActivateMIAccount activateMIAccount = new PCS_ActivateMIAccount();
        // Each build takes a new id from the manager, so building again makes replies to the
        // earlier request stale.
        this.mSeqId = this.mLbsManager.nextReqId();
        activateMIAccount.seqId = this.mSeqId;
        activateMIAccount.appId = "28";
        activateMIAccount.signature = VoipEngine.APP_SECRET;
        activateMIAccount.deviceId = this.mDeviceId;
        activateMIAccount.phoneNos = this.mParsedPhones;
        Log.d(TAG, activateMIAccount.toString());
        Log.trace(TAG, "LbsActivateMIAccount deviceId=***, seq=" + this.mSeqId);
        return activateMIAccount;
    }

    protected int doExecute() {
        Log.v(TAG, "LbsActivateMIAccount.doExecute");
        // Registered before sending, so the reply uri already has a handler when the request goes
        // out.
        this.mLbsManager.regUriHandler(1050113, this);
        PCS_ActivateMIAccount req = getActivateMIAccountData();
        startTimeoutCheck();
        this.mLbsManager.ensureSend(IProtoHelper.protoToByteBuffer(1049857, req), 1050113);
        return 0;
    }

    public void onData(int uri, ByteBuffer bb, boolean fromPcs) {
        Log.i(TAG, "LbsActivateMIAccount receive response");
        bb.order(ByteOrder.LITTLE_ENDIAN);
        if (fromPcs) {
            IProtoHelper.skipHeader(bb);
        }
        PCS_ActivateMIAccountRes res = new PCS_ActivateMIAccountRes();
        try {
            res.unmarshall(bb);
            // A stale reply returns here before unregistering or stopping the timer, so this
            // operation keeps waiting for its own reply.
            if (res.seqId != this.mSeqId) {
                Log.i(TAG, "LbsActivateMIAccount different seqId");
                return;
            }
            Log.trace(TAG, "LbsActivateMIAccount activate res code=" + res.resCode + ", seq=" + res.seqId);
            // The handler is unregistered and the timeout stopped only once the reply is known to
            // be ours.
            this.mLbsManager.unregUriHandler(1050113, this);
            stopTimeoutCheck();
            Log.d(TAG, res.toString());
            handleActivateMIAccountRes(res);
        } catch (InvalidProtocolData e) {
            Log.d(TAG, "LbsActivateMIAccount fail InvalidProtocolData", e);
            // A decode failure reports every phone as failed and drops the LBS connection; the
            // general catch below does the same.
            notifyAccountResult(this.mPhones, null);
            this.mLbsManager.disconnect();
        } catch (Exception e2) {
            Log.d(TAG, "LbsActivateMIAccount fail", e2);
            notifyAccountResult(this.mPhones, null);
            this.mLbsManager.disconnect();
        }
    }

    private void handleActivateMIAccountRes(PCS_ActivateMIAccountRes activateMIAccountRes) {
        if (activateMIAccountRes.resCode == (short) 200) {
            Log.i(TAG, "==  LinkD addrs return by LBS  ==");
            for (CImLinkdInfo linkd : activateMIAccountRes.linkds) {
                Log.i(TAG, linkd.toString());
            }
            Log.i(TAG, "==  LinkD addrs return by LBS  ==");
            SDKUserData userData = this.mConfig.userData();
            List<Long> successedPhones = new ArrayList();
            // Matching runs only if the server returned registrations, but the link and session
            // fields below are updated and saved either way.
            if (activateMIAccountRes.regInfos.isEmpty()) {
                Log.w(TAG, "empty regInfos returned");
            } else {
                // Each requested phone is compared with each regInfo, and every match overwrites
                // the single phoneNo, uid and cookie in userData, so the last matching requested
                // phone wins. Example: with requested [A, B] and both registered, userData holds
                // B's values and successedPhones is [A, B].
                for (Long phone : this.mParsedPhones) {
                    long phoneNO = phone.longValue();
                    for (MIRegInfo regInfo : activateMIAccountRes.regInfos) {
                        if (regInfo.phone == phoneNO) {
                            userData.phoneNo = phoneNO;
                            userData.uid = regInfo.uid;
                            userData.cookie = regInfo.cookie;
                            successedPhones.add(Long.valueOf(phoneNO));
                        }
                    }
                }
            }
            userData.appId = activateMIAccountRes.appId;
            userData.deviceId = this.mDeviceId;
            userData.clientIp = activateMIAccountRes.clientIp;
            userData.linkAddrs = Utils.convertIp(activateMIAccountRes.linkds);
            userData.timestamp = activateMIAccountRes.timestamp;
            // Seconds since boot, truncated to int; for example, 3,600,500 ms elapsed stores 3600.
            userData.clientlbsResTs = (int) (SystemClock.elapsedRealtime() / 1000);
            // A successful activation marks the session as not logged out before saving.
            userData.logouted = false;
            userData.save();
            notifyAccountResult(this.mPhones, successedPhones);
            return;
        }
        Log.d(TAG, "LbsActivateMIAccount fail: " + activateMIAccountRes.resCode);
        notifyAccountResult(this.mPhones, null);
        // Codes 420 and 453 still reach the listener as failures but raise no alert.
        if (!(activateMIAccountRes.resCode == (short) 420 || activateMIAccountRes.resCode == (short) 453)) {
            HttpAlertEvent event = new HttpAlertEvent();
            event.eventType = 13;
            event.errorType = 2;
            event.deviceId = this.mDeviceId;
            event.seq = this.mSeqId;
            event.uri = 1049857;
            event.errorCode = activateMIAccountRes.resCode;
            // Only the first phone goes into the alert, masked by maskPhoneNumber; an empty list
            // gives an empty string.
            event.phone = String.valueOf(this.mPhones.isEmpty() ? "" : PhoneNumUtil.maskPhoneNumber((String) this.mPhones.get(0), 2));
            event.putExtraIp(this.mLbsManager.getLastConnectedAddress());
            event.putExtraVersion(Utils.getPackageVersionCode(this.mContext));
            HttpAlertEventManager.getInstance().sendAlert(event);
        }
    }

    /**
     * Ends the operation with every phone failed: it removes the reply handler and disconnects
     * before notifying.
     */
    public void onFailed() {
        Log.e(TAG, "LbsActivateMIAccount.onFailed");
        Log.trace(TAG, "LbsActivateMIAccount timeout seq=" + this.mSeqId);
        this.mLbsManager.unregUriHandler(1050113, this);
        this.mLbsManager.disconnect();
        notifyAccountResult(this.mPhones, null);
    }

    /**
     * Raises only a timeout alert, with errorType 1 and errorCode 0; it does not unregister,
     * disconnect or notify the listener itself.
     */
    public void onTimeout() {
        HttpAlertEvent httpEvent = new HttpAlertEvent();
        httpEvent.eventType = 13;
        httpEvent.errorType = 1;
        httpEvent.deviceId = this.mDeviceId;
        httpEvent.seq = this.mSeqId;
        httpEvent.uri = 1049857;
        httpEvent.errorCode = 0;
        httpEvent.phone = String.valueOf(this.mPhones.isEmpty() ? "" : PhoneNumUtil.maskPhoneNumber((String) this.mPhones.get(0), 2));
        httpEvent.putExtraIp(this.mLbsManager.getLastConnectedAddress());
        httpEvent.putExtraPassTime(this.mLbsManager.getConnectedTime());
        httpEvent.putExtraVersion(Utils.getPackageVersionCode(this.mContext));
        httpEvent.putExtraEventTime(this.mEventTime);
        HttpAlertEventManager.getInstance().sendAlert(httpEvent);
    }

    /**
     * Builds one result per entry of phones, each defaulting to RESULT_FALSE, so a null
     * successPhones means every phone failed.
     */
    private void notifyAccountResult(List<String> phones, List<Long> successPhones) {
        int i;
        long[] results = new long[phones.size()];
        for (i = 0; i < results.length; i++) {
            results[i] = Account.RESULT_FALSE;
        }
        if (successPhones != null) {
            for (i = 0; i < phones.size(); i++) {
                long phoneNO = PhoneNumUtil.filterMobilePhone((String) phones.get(i));
                // A phone becomes true only when its string parses to a nonzero number that is
                // present in successPhones. Example: for phones ["a", "b"] where only "b" parses
                // to a number in successPhones, the result is [RESULT_FALSE, RESULT_TRUE].
                if (!(phoneNO == 0 || !successPhones.contains(Long.valueOf(phoneNO)))) {
                    results[i] = Account.RESULT_TRUE;
                }
            }
        }
        try {
            this.mResultListener.onResult(phones, results);
        } catch (RemoteException e) {
            Log.w(TAG, "LbsActivateMIAccount notifyAccountResult error", e);
        }
    }
}
