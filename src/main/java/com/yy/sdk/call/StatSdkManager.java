/*
 * Collects the statistics for one call and reports them through the stat manager that VoipWrapper
 * supplies. initStat builds a new CallStat and PMiuiVoipCallStat for the call and resets the
 * once-only flags, so it must run before logCallStart and sendStat. Each initStat lets
 * logCallStart report the start at most once and sendStat send both records at most once. When
 * VoipWrapper provides no config or stat manager, the fields that depend on it fall back to 0 and
 * nothing is reported.
 */
package com.yy.sdk.call;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.yy.sdk.config.YYConfig;
import com.yy.sdk.engine.VoipWrapper;
import com.yy.sdk.stat.CallStat;
import com.yy.sdk.stat.IStatManager;
import com.yy.sdk.stat.PMiuiVoipCallStat;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;
import com.yy.sdk.util.YYDebug;

public class StatSdkManager {

    private static final String TAG = "lorlator-call";
    /**
     * Each constant is a distinct single bit, so several can be combined with OR.
     */
    public static final int STATE_ONLINE = 0x01;
    public static final int STATE_SLEEP = 0x02;
    public static final int STATE_OFFLINE = 0x04;
    public static final int STATE_UNREGISTER = 0x08;

    /**
     * Public and set to 0 by initStat; other code records the start time here.
     */
    public long mCallStartTime = 0;
    /**
     * Set before the send is tried, so a failed or skipped send is not tried again until the next
     * initStat.
     */
    private boolean mCallStatSent = false;
    private boolean mLogCallStarted = false;

    private final Context mContext;
    private final VoipWrapper mVoipWrapper;
    private CallStat mCallStat;
    private PMiuiVoipCallStat mMiuiVoipCallStat;


    public StatSdkManager(Context context, VoipWrapper voipWrapper) {
        mContext = context;
        mVoipWrapper = voipWrapper;
    }

    public void initStat(boolean incoming, int sid, String strCallId) throws RemoteException {
        mCallStatSent = false;
        mLogCallStarted = false;
        mCallStartTime = 0;

        // The uid and app id stay 0 when VoipWrapper has no config.
        int uid = 0;
        if(mVoipWrapper.config() != null)
            uid = (int)mVoipWrapper.config().uid();

        int appId = 0;
        if(mVoipWrapper.config() != null)
            appId = mVoipWrapper.config().appId();

        mCallStat = new CallStat();
        mCallStat.appType = appId;
        mCallStat.netType = (short)Utils.getMyNetworkType(mContext);
        mCallStat.appVersion = (int) YYConfig.getHybridVersionCode(mContext);
        mCallStat.stopCallReason = 4608;
        mCallStat.uid = uid;
        mCallStat.mediaType = 0x02;
        mCallStat.isCaller = !incoming;
        mCallStat.isDebug = YYDebug.DEBUG;
        mCallStat.sid = sid;
        // The sequence is 0 if there is no stat manager; it is fetched again separately for the
        // second record.
        mCallStat.mSequence = (mVoipWrapper.statManager()!=null)?mVoipWrapper.statManager().getSeq():0;
        String uploadClientVersion = "";
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            // Builds "versionName_versionCode", for example "1.2_5". If the package lookup fails,
            // only a warning is logged and key 201 is left out.
            uploadClientVersion += (pi.versionName + "_" + pi.versionCode);
            mCallStat.infoMap.put((short)201, uploadClientVersion.getBytes());
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "get package version/code failed", e);
        }

        // Concatenating with an empty string turns a null strCallId into "null" instead of
        // throwing.
        mCallStat.infoMap.put((short)204, ("" + strCallId).getBytes());
        mMiuiVoipCallStat = new PMiuiVoipCallStat();
        mMiuiVoipCallStat.uid = uid;
        mMiuiVoipCallStat.appId = appId;
        mMiuiVoipCallStat.protocolVersion = 0x01;
        mMiuiVoipCallStat.seq = (mVoipWrapper.statManager()!=null)?mVoipWrapper.statManager().getSeq():0;
        mMiuiVoipCallStat.sessionId = strCallId;
        // The low bit of callFlag marks an incoming call.
        mMiuiVoipCallStat.callFlag |= (incoming ? 1 : 0);
        mMiuiVoipCallStat.myPhone = (mVoipWrapper.config() != null) ? mVoipWrapper.config().phoneNo() : 0;
    }

    public void logCallStart() throws RemoteException {
        // Skips the call when initStat has not run or the start has already been logged.
        if (mCallStat == null || mLogCallStarted) {
            return;
        }
        // The flag is set before the stat manager is checked, so a missing manager still counts as
        // logged.
        mLogCallStarted = true;
        IStatManager sm = mVoipWrapper.statManager();
        if (sm != null) {
            sm.logCallStart(mCallStat);
        }
    }

    public CallStat callStat(){
        return mCallStat;
    }

    public PMiuiVoipCallStat miuiVoipCallStat(){
        return mMiuiVoipCallStat;
    }

    public void sendStat() {
        // Reads mCallStat without a null check, so initStat must have run first. The flag is set
        // before sending, so a RemoteException or a missing manager still marks the stats as sent.
        if (!mCallStatSent) {
            Log.i(TAG, "sendStat:" + mCallStat.toString());
            mCallStatSent = true;
            try {
                IStatManager sm = mVoipWrapper.statManager();
                if (sm != null) {
                    sm.sendStat(mCallStat, mMiuiVoipCallStat);
                }
            } catch (RemoteException e) {
                Log.w(TAG, "send stat failed", e);
            }
        }
    }
}
