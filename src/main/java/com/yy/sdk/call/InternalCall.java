/*
 * Holds the state of one audio or video call and delegates each control action, such as start,
 * answer, hangup and the video requests, to an InternalCallListener. Same-package code fills in
 * the session data after construction through the setters, and reset() returns those fields to
 * their defaults. If no InternalCallListener is given, every control action does nothing. Call
 * listeners are kept in a set that is locked on each add and remove.
 */
package com.yy.sdk.call;

import com.yy.sdk.call.data.CallDetails;
import com.yy.sdk.call.data.CallDirection;
import com.yy.sdk.call.data.CallParams;
import com.yy.sdk.call.data.CallStartAVInfo;
import com.yy.sdk.call.data.CallState;
import com.yy.sdk.call.data.CallType;
import com.yy.sdk.outlet.AudioController;
import com.yy.sdk.outlet.Call;
import com.yy.sdk.outlet.CallListener;
import com.yy.sdk.outlet.HangupReason;
import com.yy.sdk.outlet.VideoController;
import com.yy.sdk.proto.call.PYYMediaServerInfo;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class InternalCall implements Call {

    /**
     * The receiver for every control action; each Call method passes this call object along with
     * its own arguments.
     */
    public static interface InternalCallListener {
        void start(Call call, CallParams params);
        void answer(Call call, CallType type);
        void hangup(Call call, HangupReason reason);
        void reqRemoteOpenVideo(Call call);
        void reqRemoteCloseVideo(Call call);
        void sendVideoRequestRes(Call call, int sq, boolean agreeOpen);
        void exchangeInfo(Call call, String key, String value);
    }

    CallDirection mCallDirection = CallDirection.OUTGOING;
    /**
     * A new call reports TERMINATED until setState is called.
     */
    CallState mCallState = CallState.TERMINATED;
    /**
     * The current type, which can change through answer or setCallType, while mInitCallType keeps
     * the type the call began with.
     */
    CallType mCallType = CallType.AUDIO_ONLY;
    CallType mInitCallType = CallType.AUDIO_ONLY; // init audio or video call type.

    final CallDetails mCallDetails = new CallDetails();
    /**
     * Guarded by locking on the set itself; as a HashSet, adding the same listener twice keeps a
     * single entry.
     */
    final HashSet<CallListener> mCallListeners = new HashSet<>();
    final AudioController mAudioController;
    final VideoController mVideoController;
    /**
     * getCallId returns this value; the -1 default is replaced by the constructor's ssrcid.
     */
    final AtomicInteger mSsrcId = new AtomicInteger(-1); /* ssrc id for call */
    /**
     * These values of -1 and 0 serve as the unset defaults, and reset() restores them.
     */
    int mRemoteUid = -1;
    int mSid = -1;
    int mRemoteDSrcid = 0;
    String[] mRemotePhone;
    int mPeerDecoderCfg;
    int mCalleeRTT = 0;
    byte[] mCallerExternInfo;
    Map<String, Object> mCallerExtraInfo;
    /**
     * These are package-private, so same-package code can update the traffic totals that the
     * getters return.
     */
    long mMobileTraffic = 0;
    long mWifiTraffic = 0;
    /**
     * Starts as an empty string rather than null.
     */
    private String mStringCallId = "";
    CallStartAVInfo mCallStartAVInfo;
    PYYMediaServerInfo mYYMediaServerInfo;
    final InternalCallListener mInternalCallListener;

    /**
     * The type, direction and listener are fixed here; the remote peer's details are filled in
     * later through the setters.
     */
    public InternalCall(int ssrcid, int to, CallType calltype,
                        CallType initCalltype, CallDirection diretion,
                        InternalCallListener l,
                        AudioController audioController, VideoController videoController) {
        mSsrcId.set(ssrcid);
        mRemoteUid = to;
        mInternalCallListener = l;
        mAudioController = audioController;
        mVideoController = videoController;
        mCallType = calltype;
        mInitCallType = initCalltype;
        mCallDirection = diretion;
        mMobileTraffic = 0;
        mWifiTraffic = 0;
    }

    public void setState(CallState state) {
        mCallState = state;
    }

    public void setSid(int sid) {
        mSid = sid;
    }

    public int getSid() {
        return mSid;
    }

    public void setPeerDecoderCfg(int cfg) {
        mPeerDecoderCfg = cfg;
    }

    public int getPeerDecoderCfg() {
        return mPeerDecoderCfg;
    }

    public void setRemoteUid(int uid) {
        mRemoteUid = uid;
    }

    public int getRemoteUid() {
        return mRemoteUid;
    }

    public void setRemotePhone(String [] number) {
        mRemotePhone = number;
    }

    @Override
    public String []  getRemotePhone() {
        return  mRemotePhone;
    }

    public void setRemoteDSrcId(int dsrcId) {
        mRemoteDSrcid = dsrcId;
    }

    public int getRemoteDSrcId() {
        return mRemoteDSrcid;
    }

    public void setCalleeRTT(int rtt) {
        mCalleeRTT = rtt;
    }

    @Override
    public int getCalleeRTT() {
        return mCalleeRTT;
    }

    public void setMediaSdkInfo(CallStartAVInfo avInfo, PYYMediaServerInfo info) {
        mCallStartAVInfo = avInfo;
        mYYMediaServerInfo = info;
    }

    public PYYMediaServerInfo getPYYMediaServerInfo(){
        return mYYMediaServerInfo;
    }

    public CallStartAVInfo getCallStartAVInfo() {
        return mCallStartAVInfo;
    }

    /**
     * Only the remote peer, session and media-server fields are cleared; the call id, type, state,
     * direction, details and listeners keep their values.
     */
    public void reset(){
        mRemoteUid = -1;
        mSid = -1;
        mRemoteDSrcid = 0;
        mCalleeRTT = 0;
        mYYMediaServerInfo = null;
        mCallStartAVInfo = null;
    }

    @Override
    public void start(CallParams params) {
        if (mInternalCallListener != null) {
            mInternalCallListener.start(this, params);
        }
    }

    @Override
    public void answer(final CallType type) {
        if (mInternalCallListener != null) {
            // a video call may be answered as a different type; an audio-only call stays audio-only
            if (mCallType != type) {
                if (mCallType == CallType.AUDIO_VIDEO) {
                    mCallType = type;
                }
            }
            // The listener receives the resulting mCallType, not the requested type. For example,
            // AUDIO_VIDEO answered as AUDIO_ONLY sends AUDIO_ONLY, while AUDIO_ONLY answered as
            // AUDIO_VIDEO still sends AUDIO_ONLY. With no listener, the type is left unchanged.
            mInternalCallListener.answer(this, mCallType);
        }
    }

    @Override
    public void hangup(HangupReason reason) {
        if (mInternalCallListener != null) {
            mInternalCallListener.hangup(this, reason);
        }
    }

    @Override
    public void reqRemoteOpenVideo() {
        if (mInternalCallListener != null) {
            mInternalCallListener.reqRemoteOpenVideo(this);
        }
    }

    @Override
    public void reqRemoteCloseVideo() {
        if (mInternalCallListener != null) {
            mInternalCallListener.reqRemoteCloseVideo(this);
        }
    }

    @Override
    public void sendVideoRequestRes(int seq, boolean agreeOpen) {
        if (mInternalCallListener != null) {
            mInternalCallListener.sendVideoRequestRes(this, seq, agreeOpen);
        }
    }

    @Override
    public int getCallId() {
        return mSsrcId.get();
    }

    @Override
    public CallType getCallType() {
        return mCallType;
    }

    public void setCallType(CallType type) {
        mCallType = type;
    }

    @Override
    public CallType getInitCallType() {
        return mInitCallType;
    }

    public void setInitCallType(CallType type) {
        mInitCallType = type;
    }

    @Override
    public CallState getState() {
        return mCallState;
    }

    @Override
    public CallDirection getDirection() {
        return mCallDirection;
    }

    @Override
    public CallDetails getDetails() {
        return mCallDetails;
    }

    @Override
    public int getRemoteUserId() {
        return mRemoteUid;
    }

    @Override
    public int getRemoteDsrcId() {
        return mRemoteDSrcid;
    }

    @Override
    public void addCallListener(CallListener callListener) {
        // Locking on the set keeps concurrent adds and removes from corrupting it.
        synchronized (mCallListeners) {
            mCallListeners.add(callListener);
        }
    }

    @Override
    public void removeCallListener(CallListener callListener) {
        synchronized (mCallListeners) {
            mCallListeners.remove(callListener);
        }
    }

    @Override
    public AudioController getAudioController() {
        return mAudioController;
    }

    /**
     * Returns null whenever the current type is AUDIO_ONLY, including a video call that was
     * answered as audio-only, so callers must check for null.
     */
    @Override
    public VideoController getVideoController() {
        return mCallType == CallType.AUDIO_ONLY ? null : mVideoController;
    }

    @Override
    public void exchangeInfo(String key, String value) {
        if (mInternalCallListener != null) {
            mInternalCallListener.exchangeInfo(this, key, value);
        }
    }

    public void setCallerExternInfo(byte[] info) {
        mCallerExternInfo = info;
    }

    @Override
    public byte[] getCallerExternInfo() {
        return mCallerExternInfo;
    }

    public void setCallerExtraInfo(Map<String, Object> info) {
        mCallerExtraInfo = info;
    }

    @Override
    public Map<String, Object> getCallerExtraInfo() {
        return mCallerExtraInfo;
    }

    public void setStringCallId(String strCallId) {
        mStringCallId = strCallId;
    }

    @Override
    public String getStringCallId() {
        return mStringCallId;
    }

    @Override
    public long getMobileTraffic() {
        return mMobileTraffic;
    }

    @Override
    public long getWifiTraffic() {
        return mWifiTraffic;
    }



}
