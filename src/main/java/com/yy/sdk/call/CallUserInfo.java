/*
 * Carries what the call layer knows about one call participant and its peer: ids, media servers,
 * device and network details, caller payloads and the targets being paged. The constructor creates
 * empty media-server and paging collections so that toString can walk them. toString builds a
 * one-line log string and prints uids as unsigned 32-bit values.
 */
package com.yy.sdk.call;

import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.call.PYYMediaServerInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

class CallUserInfo {
    /**
     * The two H.265 masks are separate bits, so a value of 3 flags both hardware and software.
     */
    public static final int H265_MASK_HARDWARE = 1;
    public static final int H265_MASK_SOFTWARE = 2;
    public int mCallAcceptType;
    public byte[] mCallerExternInfo;
    public byte[] mCallerExtras;
    public int mCallType;
    public int mDSrcId;
    public int mDecoderCfg;
    public long mFromPhone;
    public int mInitCallType;
    public int mMediaFeatureMask;
    public int mNet;
    public List<IpInfo> mOnRegetMediaProxyInfo;
    public List<IpInfo> mOnRegetVideoProxyInfo;
    public int mPlatform;
    public Vector<PagingTargetUserInfo> mPagingTargetUserInfos;
    public String[] mRemotePhone;
    public int mRemoteRTT;
    public int mSSrcId;
    public int mSid;
    public int mUVersion;
    public int mUid;
    public int mTargetUid;
    public List<PYYMediaServerInfo> msInfos;
    public int mRemoteW,mRemoteH;

    public boolean mRemoteIsBuddy;

    public CallUserInfo(int uid) {
        msInfos = new ArrayList();
        // The remote peer counts as a buddy until other code sets this to false.
        mRemoteIsBuddy = true;
        mPagingTargetUserInfos = new Vector<>();
        mUid = uid;
    }
    
    public static class PagingTargetUserInfo {
        int mPagingMsgResendReqUri;
        int mPagingMsgResendResUri;
        String mPagingPhone;
        int mPagingTargetAppId;
        int mPagingTargetUid;

        @Override
        public String toString() {
            // Masking with 0xFFFFFFFFL prints the uid as unsigned, so a stored -1 appears as
            // 4294967295.
            return "paging " + "uid(" + (0xFFFFFFFFL & ((long) mPagingTargetUid)) + ") " + "paging appId(" + mPagingTargetAppId + ") " + "reqUri(" + mPagingMsgResendReqUri + ") " + "resuri(" + mPagingMsgResendResUri + ") " + "phone(" + mPagingPhone + ") ";
        }
    }

    @Override
    public String toString() {
        StringBuilder ss = new StringBuilder();
        ss.append("mUid:"+(0xFFFFFFFFL & ((long) mUid)));
        ss.append("" + " mSid:"+mSid);
        ss.append("" + " mTargetUid:"+mTargetUid);

        if(msInfos!=null && msInfos.size()>0) {
            ss.append(" msInfos size:" + msInfos.size() + " ");
            for (PYYMediaServerInfo one : msInfos) {
                ss.append(one.toString());
            }
        }

        ss.append(" mDecoderCfg:" + mDecoderCfg);
        ss.append(" network:" + mNet);// mNet 网络类型
        ss.append(" mPlatform:" + mPlatform);
        ss.append(" mFromPhone:" + mFromPhone); //from 手机号码
        ss.append(" mRemotePhone:" + Arrays.toString(mRemotePhone)); //Array[to 手机号码]

        // Byte payloads become text through the platform default charset, and a null array prints
        // as an empty string.
        ss.append(" mCallerExtras:" + (mCallerExtras == null ? "" : new String(mCallerExtras)));
        ss.append(" mCallerExternInfo:" + (mCallerExternInfo == null ? "" : new String(mCallerExternInfo)));

        //paging
        for(PagingTargetUserInfo one : mPagingTargetUserInfos){
            // The loop relies on mPagingTargetUserInfos staying non-null, as the constructor
            // leaves it. Each entry appends its own paging description.
            ss.append(" "+one.toString());
        }
        ss.append(" mMediaFeatureMask:" + mMediaFeatureMask);
        return ss.toString();
    }

}
