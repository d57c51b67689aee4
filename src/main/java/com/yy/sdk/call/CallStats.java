/*
 * Holds timing data for one call between a local uid and a target uid, and the event codes that
 * tag each step of the call signalling exchange. The constructor zeroes every timestamp and clears
 * mAccept. The fields are package-private, so code in com.yy.sdk.call can fill them in, and the
 * getters only read them back.
 */
package com.yy.sdk.call;

public class CallStats {
    /**
     * Each callee code sits 20 above the caller code for the same step. For example, the caller
     * sending PSTARTCALL is 1 and the callee receiving it is 21. In the stop steps, 7–10 and
     * 27–30, both sides use the same direction at each offset.
     */
    public static final int EVENT_CALLEE_RECV_PCONTRACT_ACK = 26;
    public static final int EVENT_CALLEE_RECV_PSTARTCALL = 21;
    public static final int EVENT_CALLEE_RECV_PSTARTCONFIM = 23;
    public static final int EVENT_CALLEE_RECV_PSTOPCALL = 28;
    public static final int EVENT_CALLEE_RECV_PSTOPCALL_ACK = 30;
    public static final int EVENT_CALLEE_SEND_PALERTING = 22;
    public static final int EVENT_CALLEE_SEND_PSTARTCALL_RES = 25;
    public static final int EVENT_CALLEE_SEND_PSTARTCONFIM_ACK = 24;
    public static final int EVENT_CALLEE_SEND_PSTOPCALL = 27;
    public static final int EVENT_CALLEE_SEND_PSTOPCALL_ACK = 29;
    public static final int EVENT_CALLER_RECV_PALERTING = 2;
    public static final int EVENT_CALLER_RECV_PSTARTCALL_RES = 5;
    public static final int EVENT_CALLER_RECV_PSTARTCONFIRM_ACK = 4;
    public static final int EVENT_CALLER_RECV_PSTOPCALL = 8;
    public static final int EVENT_CALLER_RECV_PSTOPCALL_ACK = 10;
    public static final int EVENT_CALLER_SEND_PCONTRACT_ACK = 6;
    public static final int EVENT_CALLER_SEND_PSTARTCALL = 1;
    public static final int EVENT_CALLER_SEND_PSTARTCONFIRM = 3;
    public static final int EVENT_CALLER_SEND_PSTOPCALL = 7;
    public static final int EVENT_CALLER_SEND_PSTOPCALL_ACK = 9;
    boolean mAccept;
    long mBeginTime;
    long mChannelReqTs;
    long mChannelResTs;
    int mErrReason;
    long mEndTime;
    int mTargetUid;
    int mUid;

    public CallStats(int uid, int targetUid) {
        this.mUid = uid;
        this.mTargetUid = targetUid;
        this.mBeginTime = 0;
        this.mEndTime = 0;
        this.mChannelReqTs = 0;
        this.mChannelResTs = 0;
        this.mAccept = false;
    }

    public long getBeginTime() {
        return this.mBeginTime;
    }

    public long getChannelReqTs() {
        return this.mChannelReqTs;
    }

    public long getChannelResTs() {
        return this.mChannelResTs;
    }
}
