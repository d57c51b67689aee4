/*
 * Asks the server which ways a call can be placed and hands the answer back through a listener.
 * queryCallMode fills a channel request from the caller's data and the config, keys the listener
 * by request id in a map, sends the request and posts a timeout on the request handler.
 * handleQueryCallModeRes removes the listener for the matching id and converts the response into a
 * CallModeQueryResInfo, including an ordered list of call modes taken from the openVoip bits. Both
 * the timeout and the response remove the map entry before notifying, so whichever runs second
 * finds nothing and does nothing.
 */
package com.yy.sdk.call;

import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.yy.sdk.alert.AlertEventManager;
import com.yy.sdk.call.data.CallModeQueryReqInfo;
import com.yy.sdk.call.data.CallModeQueryResInfo;
import com.yy.sdk.config.YYConfig;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.call.PRequestChannel2;
import com.yy.sdk.proto.call.PRequestChannel2Res;
import com.yy.sdk.proto.call.PUidInfo;
import com.yy.sdk.proto.call.PYYUserInfo;
import com.yy.sdk.protocol.DataSource;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.YYDebug;

import java.util.HashMap;
import java.util.Vector;

/**
 * CallModeQuery.java: 通话模式查询
 */
public class CallModeQuery {
    private static final String TAG = CallModeQuery.class.getSimpleName();

    private YYConfig mConfig;
    private AlertEventManager mAlertEventManager;
    private DataSource mDataSource;
    private int mClientVer;

    /**
     * Maps request id to listener; values are stored as Object and checked with instanceof before
     * the cast.
     */
    private HashMap<Integer, Object> mMediaChannelReqMap = new HashMap<>();
    private Handler mHandler;
    /**
     * Id and sid of the last response that matched a pending request; both stay 0 until one does.
     */
    private int mLastQueryResId = 0;
    private int mLastQuerySid = 0;

    public CallModeQuery(YYConfig config, AlertEventManager alertEventManager) {
        mConfig = config;
        mAlertEventManager = alertEventManager;
        mHandler = Daemon.reqHandler();
    }

    /**
     * Must be set before queryCallMode runs, because the request is sent through it.
     */
    public void setDataSource(DataSource ds) {
        mDataSource = ds;
    }

    public void setClientVer(int clientVer) {
        mClientVer = clientVer;
    }

    // 请求通道
    public boolean queryCallMode(final CallModeQueryReqInfo reqInfo, ICallModeQueryResListener callModeQueryResListener) {
        if (YYDebug.DEBUG) {
            Log.v(TAG, "CallModeQuery queryCallMode req ==> " + reqInfo.toString());
        }

        // Low 32 bits of milliseconds since boot; the same value is the map key and is captured by
        // the timeout task below.
        final int seqId = (int) SystemClock.elapsedRealtime();
        PRequestChannel2 pReqChannelProto = new PRequestChannel2();
        pReqChannelProto.mAppId = mConfig.appId();
        pReqChannelProto.mReqId = seqId;
        pReqChannelProto.mSrcId = mConfig.uid();

        pReqChannelProto.mUinfos = new Vector<>();
        // fill the participants
        PYYUserInfo pYYUserInfo = new PYYUserInfo();
        pYYUserInfo.mSrcId = mConfig.uid();
        pYYUserInfo.mIP = mConfig.userData().clientIp;
        pYYUserInfo.mClientType = 4;
        pReqChannelProto.mUinfos.add(pYYUserInfo);
        // fill the calleePhone
        reqInfo.mCalleePhone = CallManager.getFormatPhone(reqInfo.mCalleePhone);
        if (TextUtils.isEmpty(reqInfo.mCalleePhone)) {
            reqInfo.mCalleePhone = "0";
        }
        reqInfo.mCallerPhone = CallManager.getFormatPhone(reqInfo.mCallerPhone);
        if (TextUtils.isEmpty(reqInfo.mCallerPhone)) {
            reqInfo.mCallerPhone = "0";
        }
        pReqChannelProto.calleePhone = reqInfo.mCalleePhone.getBytes();
        pReqChannelProto.callerPhone = reqInfo.mCallerPhone.getBytes();

        pReqChannelProto.mBillId = "";

        pReqChannelProto.calleeUid = reqInfo.mCalleeUid;
        pReqChannelProto.mCallerStatInfo.senderLongtitude = reqInfo.mCallerLongtitude;
        pReqChannelProto.mCallerStatInfo.senderLatitude = reqInfo.mCallerLatitude;
        // Narrowing casts keep only the low bits, e.g. 70000 cast to short becomes 4464.
        pReqChannelProto.mCallerStatInfo.location = (short)reqInfo.mCallerCountryType;
        pReqChannelProto.mCallerStatInfo.serviceId = reqInfo.mCallServiceId;
        pReqChannelProto.mCallerStatInfo.linkdRTT = (short)reqInfo.mCallerLinkdRtt;
        pReqChannelProto.mCallerStatInfo.channelInfo = (short)reqInfo.mCallerChannel;
        pReqChannelProto.mCallerStatInfo.wifisig = (byte)reqInfo.mCallerWifiSignal;
        pReqChannelProto.mCallerStatInfo.netType = (byte)reqInfo.mCallerNet;
        pReqChannelProto.mCallerStatInfo.mccMnc = reqInfo.mCallerMccMnc;
        pReqChannelProto.mCallerStatInfo.model = Build.MODEL;
        // Each boolean sets its own bit on top of whatever flag already holds, e.g. a SIM card
        // plus mic permission gives 0x11.
        if (reqInfo.mCallerEnableWifiVoiceSet) {
            pReqChannelProto.mCallerStatInfo.flag |= 4;
        }
        if (reqInfo.mCallerHasSimCard) {
            pReqChannelProto.mCallerStatInfo.flag |= 1;
        }
        if (reqInfo.mCallerSwitchToPrivateLine) {
            pReqChannelProto.mCallerStatInfo.flag |= 2;
        }
        if (reqInfo.mCallerHasMicPermission) {
            pReqChannelProto.mCallerStatInfo.flag |= 0x10;
        }
        if (reqInfo.mCallerIsAirPlaneMode) {
            pReqChannelProto.mCallerStatInfo.flag |= 8;
        }
        pReqChannelProto.mCallerStatInfo.clientVer = mClientVer;
        pReqChannelProto.mCallerStatInfo.vip_trial = reqInfo.mVipTrialMode;
        pReqChannelProto.mCallerStatInfo.emulatorBits = reqInfo.mEmulatorBits;

        Log.v(TAG, "CallModeQuery requestChannel requestChannel ==> " + pReqChannelProto.toString());

        Log.v(TAG, "CallModeQuery mMediaChannelReqMap seq: " + pReqChannelProto.mReqId + " l=" + callModeQueryResListener);
        // The listener is registered before sending, so a quick response still finds it.
        mMediaChannelReqMap.put(pReqChannelProto.mReqId, callModeQueryResListener);
        mDataSource.ensureSend(IProtoHelper.protoToByteBuffer(4552, pReqChannelProto), 4808);
        // After getWaitTs() the entry is removed, and if it was still present the listener gets
        // failure code 13; a RemoteException from the listener is only printed.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Object obj = mMediaChannelReqMap.remove(seqId);
                if (obj != null && obj instanceof ICallModeQueryResListener) {
                    ICallModeQueryResListener l = (ICallModeQueryResListener) obj;
                    Log.v(TAG, "requestChannel timeout seqId(" + (seqId & 0xFFFFFFFFL) + ")");
                    // notify the listener that request channel failed
                    try {
                        l.onCallModeQueryResFailed(13);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, mConfig.getWaitTs());
        // Returns true on every path that reaches this line.
        return true;

    }

    // 处理请求通道结果
    public boolean handleQueryCallModeRes(PRequestChannel2Res pChannelRes) {
        boolean hasMediaChannelResMatch = false;
        // Removing first means a late timeout for this id finds nothing; an id with no entry
        // returns false and leaves the last id and sid unchanged.
        Object obj = mMediaChannelReqMap.remove(pChannelRes.mReqId);
        Log.v(TAG, "CallModeQuery handleQueryCallModeRes res ->" + pChannelRes.mReqId + " l=" + obj);
        if (obj != null && obj instanceof ICallModeQueryResListener) {
            hasMediaChannelResMatch = true;
            try {
                mLastQueryResId = pChannelRes.mReqId;
                mLastQuerySid = pChannelRes.mSid;

                CallModeQueryResInfo resInfo = new CallModeQueryResInfo();
                resInfo.mSid = pChannelRes.mSid;
                resInfo.mSidTimestamp = pChannelRes.mSidTimestamp;
                resInfo.mPartnerDialBackCallSpType = pChannelRes.mPartnerDialBackCallSpType;
                resInfo.mResCode = pChannelRes.resCode;
                resInfo.mReason = pChannelRes.mAttachInfo.reason;
                if (resInfo.mResCode == 200 && pChannelRes.mAttachInfo.reason != 0 && pChannelRes.mAttachInfo.reason != 1024) {
                }
                resInfo.mBillId = pChannelRes.mBillId;
                resInfo.mMaxRtt = pChannelRes.mAttachInfo.maxRTT;
                // Wait seconds are turned into milliseconds, e.g. 5 becomes 5000.
                resInfo.mCallWaitTs = pChannelRes.mWaitSec * 1000;
                resInfo.mBlockMsg = pChannelRes.mBlockMsg;
                resInfo.mCalleePhone = pChannelRes.mAttachInfo.calleePhone;
                resInfo.mVipTrialAllocRes = pChannelRes.mVipAllocateRes;
                // Re-parsing as a long drops leading zeros, e.g. "00123" becomes "123"; text that
                // is not a number becomes an empty string.
                if (!TextUtils.isEmpty(resInfo.mCalleePhone)) {
                    try {
                        resInfo.mCalleePhone = "" + Long.valueOf(resInfo.mCalleePhone);
                    } catch (Exception e) {
                        e.printStackTrace();
                        resInfo.mCalleePhone = "";
                    }
                }
                resInfo.mMsInfos.addAll(pChannelRes.mMsInfos);

                // Priority is each uid's position in the response list, starting at 0; past 127
                // the byte cast wraps, so 128 becomes -128.
                int uidCallPriority = 0;
                for (PUidInfo pTempUidInfo : pChannelRes.mAttachInfo.uidInfos) {
                    CallModeQueryResInfo.PCallUidUser pCallUidUser = new CallModeQueryResInfo.PCallUidUser();
                    pCallUidUser.uid = pTempUidInfo.uid;
                    pCallUidUser.appId = pTempUidInfo.appId;
                    pCallUidUser.callPriority = (byte)uidCallPriority++;
                    resInfo.mCallUidUser.add(pCallUidUser);
                }

                // Modes are listed in the fixed order 1, 2, 3, 4 whatever the bit order: bit 3
                // gives 1, bit 0 gives 2, bit 1 gives 3 and bit 2 gives 4, so openVoip 0b1011
                // yields [1, 2, 3].
                boolean canDirectVoip = ((pChannelRes.mAttachInfo.openVoip & 0b1) == 0b1);
                boolean canOwnDialBack = ((pChannelRes.mAttachInfo.openVoip & 0b10) == 0b10);
                boolean canPartnerDialBack = ((pChannelRes.mAttachInfo.openVoip & 0b100) == 0b100);
                boolean canIp = ((pChannelRes.mAttachInfo.openVoip & 0b1000) == 0b1000);
                if (canIp) {
                    resInfo.mCallModeQuence.add(1);
                }
                if (canDirectVoip) {
                    resInfo.mCallModeQuence.add(2);
                }
                if (canOwnDialBack) {
                    resInfo.mCallModeQuence.add(3);
                }
                if (canPartnerDialBack) {
                    resInfo.mCallModeQuence.add(4);
                }
                // Only the first mode can set mNeedDialBackReqChannel: mode 4 needs reason 1024
                // and mode 3 needs a sid of 0 or -1; with [1, 2, 3] the flag is left as it was.
                if (resInfo.mCallModeQuence.size() > 0) {
                    int curMode = resInfo.mCallModeQuence.get(0);
                    if (curMode == 4) {
                        if (pChannelRes.mAttachInfo.reason == 1024) {
                            resInfo.mNeedDialBackReqChannel = true;
                        }
                    } else if (curMode == 3) {
                        if (resInfo.mSid == 0 || resInfo.mSid == -1) {
                            resInfo.mNeedDialBackReqChannel = true;
                        }
                    }
                }
                resInfo.mYYMeetLinePhones.addAll(pChannelRes.mYYmeetLinePhones);
                Log.v(TAG, "CallModeQuery CallModeQueryResInfo res ==> (" + resInfo.toString() + ")");
                ((ICallModeQueryResListener) obj).onCallModeQueryResSucc(resInfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // True only when a pending listener was found for the response id, even if notifying it
        // threw.
        return hasMediaChannelResMatch;
    }

    public int getLastQueryResId() {
        return mLastQueryResId;
    }

    public int getLastQuerySid() {
        return mLastQuerySid;
    }
}
