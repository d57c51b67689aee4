/*
 * Single-instance VoIP call controller that handles call events and user actions in order on its
 * own HandlerThread. Callers post work through sendMessage, executeMessage dispatches it, and each
 * handler checks the session id against the current mCall, moves mCall to a new numeric state and
 * sends a new Call built from it to one of three registrant lists. Incoming calls go through a
 * contact lookup and an anti-spam check before a Call is created, and outgoing calls are placed
 * through the Voip engine. Audio and camera work is passed to the two mode providers, and mCall is
 * the one piece of state every handler reads and replaces.
 */
package com.miui.voip.call.manager;

import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RegistrantList;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.miui.log.Log;
import com.miui.voip.R;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.base.GlobalUIManager;
import com.miui.voip.base.ProcessManager;
import com.miui.voip.call.model.Call;
import com.miui.voip.call.model.CallInfo;
import com.miui.voip.call.model.GSMCallInfo;
import com.miui.voip.call.model.ICall;
import com.miui.voip.call.utils.CallLogger;
import com.miui.voip.call.utils.CallUtils;
import com.miui.voip.manager.AnalyticsManager;
import com.miui.voip.utils.DebugUtils;
import com.miui.voip.utils.IOUtils;
import com.miui.voip.utils.LogUtils;
import com.miui.voip.utils.NetworkUtils;
import com.miui.voip.utils.PhoneNumberUtils;
import com.miui.voip.utils.ThreadUtils;
import com.miui.voip.utils.ToastUtils;
import com.miui.voiptalk.engine.Voip;

import java.util.HashMap;
import java.util.Map;

public class CallManager extends VoipCallParam {

    private static final String TAG = LogUtils.getCallTag(CallManager.class);

    /**
     * Lazy holder: the JVM initializes this nested class, and so builds the single CallManager,
     * only on the first getInstance call, and class initialization is thread-safe.
     */
    public static class Holder {
        private static final CallManager INSTANCE = new CallManager();
    }
    /**
     * Each constant is a Message.what value that executeMessage switches on, and msg.obj must have
     * the type that its case casts to.
     */
    public static final int MESSAGE_MAKE_CALL_TOKEN = 1;
    public static final int MESSAGE_RECEIVE_CALL_TOKEN = 2;
    public static final int MESSAGE_UPDATE_CALL_STATUS_TOKEN = 3;
    public static final int MESSAGE_HANGUP_CALL_TOKEN = 4;
    public static final int MESSAGE_DISCONNECTED_CALL_TOKEN = 5;
    public static final int MESSAGE_MUTE_TOKEN = 6;
    public static final int MESSAGE_SPEAKER_TOKEN = 7;
    public static final int MESSAGE_ENABLE_CAMERA_TOKEN = 8;
    public static final int MESSAGE_SWITCH_CAMERA_TOKEN = 9;
    public static final int MESSAGE_SWITCH_VIDEO_VIEW = 10;
    public static final int MESSAGE_ANSWER_TOKEN = 11;
    public static final int MESSAGE_REJECT_TOKEN = 12;
    public static final int MESSAGE_DROP_TOKEN = 13;
    public static final int MESSAGE_SILENCE_RINGER_TOKEN = 14;
    public static final int MESSAGE_SWITCH_CALL_TOKEN = 15;

    /**
     * Starts as the object from createNullCall rather than null, so state and session checks can
     * run before any call exists.
     */
    private Call mCall = Call.createNullCall();
    private RegistrantList mIncomingRegistrants = new RegistrantList();
    private RegistrantList mOutgoingRegistrants = new RegistrantList();
    private RegistrantList mPhoneStateChangedRegistrants = new RegistrantList();
    /**
     * Runs when the background SIM/number query finishes and applies its result only if that
     * session is still the current mCall; a late result for an earlier call is dropped.
     */
    private QueryLastSimIdAndNumberTask.QueryCompleteListener mQueryCompleteListener = new QueryLastSimIdAndNumberTask.QueryCompleteListener() {

        @Override
        public void onQueryComplete(String sessionId, String phoneNumber, long simId) {
            Log.i(TAG, "onQueryComplete");
            if (!isSessionValid(sessionId)) {
                Log.e(TAG, "sessionId is not equal then return;");
                return;
            }
            mCall.setLastPhoneNumber(phoneNumber);
            mCall.setLastSimId(simId);
        }
    };

    private CallMonitor mCallMonitor;
    private CallNotifier mCallNotifier;
    private CameraModeProvider mCameraModeProvider;
    private AudioModeProvider mAudioModeProvider;
    /**
     * Single thread on which every message of this manager runs, so handlers never run
     * concurrently with each other.
     */
    private HandlerThread mThread = new HandlerThread("CallManager");

    private class MyHandler extends Handler {

        MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            executeMessage(msg);
        }
    }

    {
        // Instance initializers run in textual order, so the thread starts here before mHandler is
        // built below; HandlerThread.getLooper returns null on a thread that has not started, and
        // the Handler could not be built.
        mThread.start();
    }

    /**
     * Returns the looper that runs executeMessage; handlers built on it run in the same serialized
     * order as this manager's messages.
     */
    public Looper getLooper() {
        return mThread.getLooper();
    }

    private Handler mHandler = new MyHandler(mThread.getLooper());
    private final Voip mVoip;

    /**
     * The providers are created first because CallMonitor receives both of them.
     */
    private CallManager() {
        mVoip = GlobalUIManager.getVoip();
        mCameraModeProvider = new CameraModeProvider(this);
        mAudioModeProvider = new AudioModeProvider(this);
        mCallMonitor = new CallMonitor(this, mCameraModeProvider, mAudioModeProvider);
        mCallNotifier = new CallNotifier(this);
    }

    /**
     * Runs on the CallManager thread; a wrong msg.obj type throws ClassCastException here, not at
     * the caller.
     */
    private void executeMessage(final Message msg) {
        switch (msg.what) {
            case MESSAGE_MAKE_CALL_TOKEN:
                Log.i(TAG, "executeMessage MAKE CALL");
                onOutgoingCall((CallInfo.OutgoingInfo) msg.obj);
                break;
            case MESSAGE_RECEIVE_CALL_TOKEN:
                Log.i(TAG, "executeMessage RECEIVE CALL");
                onIncomingCall((CallInfo.IncomingInfo) msg.obj);
                break;
            case MESSAGE_UPDATE_CALL_STATUS_TOKEN:
                Log.i(TAG, "executeMessage update call status");
                onCallStatusUpdated((CallInfo.CallStatusInfo) msg.obj);
                break;
            case MESSAGE_HANGUP_CALL_TOKEN:
                Log.i(TAG, "executeMessage hangup call");
                onDisconnectWithMessage((CallInfo.HangupInfo) msg.obj);
                break;
            case MESSAGE_DISCONNECTED_CALL_TOKEN:
                Log.i(TAG, "executeMessage disconnected call");
                onDisconnected((CallInfo.DisconnectInfo) msg.obj);
                break;
            case MESSAGE_MUTE_TOKEN:
                Log.i(TAG, "executeMessage mute call");
                mAudioModeProvider.setMute((Boolean) msg.obj);
                break;
            case MESSAGE_SPEAKER_TOKEN:
                Log.i(TAG, "executeMessage speaker call");
                mAudioModeProvider.setSpeaker((Boolean) msg.obj);
                break;
            case MESSAGE_ENABLE_CAMERA_TOKEN:
                Log.i(TAG, "executeMessage enable camera");
                enableCamera((Boolean) msg.obj);
                break;
            case MESSAGE_SWITCH_CAMERA_TOKEN:
                Log.i(TAG, "executeMessage switch camera");
                switchCamera((Boolean) msg.obj);
                break;
            case MESSAGE_SWITCH_VIDEO_VIEW:
                Log.i(TAG, "executeMessage switch video view");
                mCameraModeProvider.onPreviewChanged();
                break;
            case MESSAGE_ANSWER_TOKEN:
                Log.i(TAG, "executeMessage answer call");
                answerCall((String)msg.obj);
                break;
            case MESSAGE_REJECT_TOKEN:
                Log.i(TAG, "executeMessage reject call");
                rejectCall((String)msg.obj);
                break;
            case MESSAGE_DROP_TOKEN:
                Log.i(TAG, "executeMessage drop call");
                dropCall((String)msg.obj);
                break;
            case MESSAGE_SILENCE_RINGER_TOKEN:
                Log.i(TAG, "silenceRinger");
                mCallNotifier.silenceRinger();
                break;
            case MESSAGE_SWITCH_CALL_TOKEN:
                Log.i(TAG, "executeMessage switch call");
                switchCall((GSMCallInfo) msg.obj);
            default:
                break;
        }
    }

    /**
     * Returns early, with no state change, while a phone call is active or while mCall is in a
     * state other than 0, 5 or 6; in both cases the engine session is neither answered nor refused
     * here.
     */
    private void onIncomingCall(CallInfo.IncomingInfo incomingInfo) {
        String[] fromNumbers = incomingInfo.fromNumbers;
        String sessionId = incomingInfo.sessionId;
        int callType = incomingInfo.callType;
        byte[] extraInfo = incomingInfo.extraInfo;
        Log.i(TAG, "RECEIVE_CALL");

        if (CallUtils.isInPhoneCall()) {
            Log.v(TAG, "voip: already in phone call!");
            ToastUtils.showToastActivity(GlobalManager.getAppContext(), R.string.voip_gsm_online);
            return;
        }

        if (mCall.getCallState() != 0 &&
                mCall.getCallState() != 6 &&
                mCall.getCallState() != 5) {
            Log.e(TAG, "voip: receive a call but this call state is not diconnected, " +
                    "and this should never happen: " + mCall.getCallState());
            return;
        }

        // Binding happens before the lookup; the blocked branch below undoes it, and the accepted
        // branch keeps it until onDisconnected.
        BindActionManager.getInstance().notifyBindService(true);
        // Only the first caller number is used for the lookup, the block check and the new Call.
        String fromNumber = fromNumbers[0];

        // 查询联系人 id 和显示名
        int contactId = -1;
        String displayName = "";
        String phoneNumber = PhoneNumberUtils.getShortNormalizedNumber(fromNumber);
        // Matches rows whose data4 column (the normalized number) ends with the short number,
        // through a leading % wildcard; only the first row is used.
        final Cursor cursor = GlobalManager.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.Contacts.DISPLAY_NAME
                },
                "data4 like ?",
                new String[] {"%" + phoneNumber},
                null);


        // With no match, contactId stays -1, so the anti-spam call below gets false for "is a
        // contact".
        if (cursor != null && cursor.moveToFirst()) {
            contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            displayName = cursor
                    .getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        }

        // Example: with no contact row, or with an empty name, the UI name becomes the short
        // normalized number itself.
        if (TextUtils.isEmpty(displayName)) {
            displayName = phoneNumber;
        }
        IOUtils.closeQuietley(cursor);


        // 进行拦截处理
        int blockType = AntiSpamManager.processAntiSpam(fromNumber, contactId > 0);

        // On a block, mCall is not replaced and no registrant is notified, so the rest of the app
        // never sees the call.
        if (AntiSpamManager.isBlockedByAntiSpam(blockType)) {
            // 处理拦截
            Log.i(TAG, "block incoming call, number = " + PhoneNumberUtils.maskPhoneNumber(phoneNumber));
            GlobalUIManager.getVoip().refuseAnswer(sessionId);
            CallLogger.insertFirewallLog(phoneNumber, blockType);
            // 如果拦截,在挂断之后,需要notifyBindService(false);
            BindActionManager.getInstance().notifyBindService(false);
        } else {
            ProcessManager.getInstance().initUIProcessLevel();
            // Replacing mCall here makes later events for this sessionId pass isSessionValid.
            mCall = Call.createIncomingCall(sessionId, new String[] {fromNumber}, displayName, callType);
            mCall.setContactId(contactId);
            mCall.setCallState(1);
            // 当电话命中对应的拦截,可信和拦截规则时,传递对应的BlockType
            if (blockType > 0) {
                mCall.setBlockType(blockType);
            }
            mIncomingRegistrants.notifyResult(new Call(mCall));
            // Posted after the registrants are notified, so listeners first get the Call without
            // the last SIM and number; the listener fills those in later.
            queryLastSimIdAndPhoneNumber(mCall);
            DebugUtils.addMsg(0,
                    "receive call from " + PhoneNumberUtils.maskPhoneNumber(fromNumber));
            AnalyticsManager.COMMAND.doAppReportReceiveCall(sessionId, callType == 1);

            // The log says "voice" only for callType 0 and "video" for any other value, while
            // analytics counts only callType 1 as video.
            Log.v(TAG, "A " + (callType == 0 ? "voice" : "video")
                       + " call from " + PhoneNumberUtils.maskPhoneNumber(phoneNumber)
                       + "\t sessionId: " + sessionId
                       + "\t name: " + displayName
                       + "\t contactId: " + contactId
                       + "\t time: " + System.currentTimeMillis());
        }
    }

    /**
     * Unlike the incoming path, state 5 is not accepted here, so a new outgoing call waits until
     * onDisconnected has moved mCall to state 6.
     */
    private void onOutgoingCall(CallInfo.OutgoingInfo outgoingInfo) {
        Log.i(TAG, "MAKE_CALL");

        String[] toNumbers = outgoingInfo.toNumbers;
        String toName =  outgoingInfo.toName;
        int callType = outgoingInfo.callType;
        int callFrom = outgoingInfo.callFrom;
        long contactId = outgoingInfo.contactId;
        String myNumber = outgoingInfo.fromNumber;

        if (mCall.getCallState() != 0 &&
                mCall.getCallState() != 6) {
            Log.e(TAG, "voip: the call is alive, and drop this message");
            return;
        }

        // A second guard on the engine itself, in case a session is alive that mCall does not
        // track.
        if (GlobalUIManager.getVoip().isVoipSessionAlive(null)) {
            Log.e(TAG, "voip: the session is alive, and drop this message");
            return;
        }

        // 2G网络下只提示, 仍然拨打
        if (NetworkUtils.is2GAccessible()) {
            Toast.makeText(GlobalManager.getAppContext(),
                    GlobalManager.getAppContext().getResources().getString(R.string.voip_support_net_tips), Toast.LENGTH_SHORT).show();
            Log.w(TAG, "voip: make call with 2G net");
        }

        Map<String, Object> sessionExtra = new HashMap<String, Object>();
        sessionExtra.put("extra_call_type", callType);

        String sessionId;
        // The ping variant is used only when all three hold: alpha build, callFrom 3 and callType
        // 0.
        if (GlobalManager.isAlphaVersion()
            && callFrom == 3 && callType == 0) {
            // 内测版本中由Provider拨打的语音电话, 需要先Ping
            sessionId = GlobalUIManager.getVoip().makeCallAfterPing(new String[]{myNumber}, toNumbers, sessionExtra, null);

        } else {
            // 其他状态直接拨打
            sessionId = GlobalUIManager.getVoip().makeCall(new String[]{myNumber}, toNumbers, sessionExtra, null);
        }

        // The return comes before any bind or process-level change, so nothing has to be undone on
        // this path.
        if (TextUtils.isEmpty(sessionId)) {
            // sessionId为空
            Log.e(TAG, "voip: the session of outgoing call is empty because of the session alive maybe!");
            return;
        }

        // 通知前台当前通话进程级别
        ProcessManager.getInstance().initUIProcessLevel();
        // 进行bind动作
        BindActionManager.getInstance().notifyBindService(true);

        // mCall is replaced only after a session id is known, so engine events for it pass
        // isSessionValid from here on.
        mCall = Call.createOutgoingCall(sessionId, toNumbers, toName, callType);
        mCall.setCallState(2);
        mCall.setContactId(contactId);
        mOutgoingRegistrants.notifyResult(new Call(mCall));
        queryLastSimIdAndPhoneNumber(mCall);

        AnalyticsManager.COMMAND.doClickMakeCall(sessionId, toNumbers, callType == 1, callFrom);
        DebugUtils.addMsg(0, "make call to " + PhoneNumberUtils.maskPhoneNumber(toNumbers[0]));
        Log.v(TAG, "make " + (callType == 0 ? "voice" : "video")
               + " call ... to: " + PhoneNumberUtils.maskPhoneNumber(toNumbers[0])
               + "\t from: " + PhoneNumberUtils.maskPhoneNumber(myNumber)
               + "\t contactId: " + contactId
               + "\t " + "sessionId: " + sessionId
               + "\t " + "time: " + System.currentTimeMillis()
               + "\t callFrom: " + AnalyticsManager.AnalyticsUtils.getMakeCallFrom(callFrom));
    }

    /**
     * Events whose session id is not the current call are dropped; unknown status types are
     * ignored.
     */
    private void onCallStatusUpdated(CallInfo.CallStatusInfo statusInfo) {
        int statusType = statusInfo.statusType;
        String number = statusInfo.number;
        String sessionId = statusInfo.sessionId;
        Log.d(TAG, "onCallStatsUpdated " + getEventType(statusType));
        if (!isSessionValid(sessionId)) {
            Log.i(TAG, "onCallStatusUpdated sessionId is not equal, then drop this message");
            return;
        }

        switch (statusType) {
        // Status 101 stores the number reported by the engine and moves the call to state 3.
        case 101:
            mCall.setPhoneNumber(number);
            mCall.setCallState(3);
            mPhoneStateChangedRegistrants.notifyResult(new Call(mCall));
            break;

        // Status 102 moves the call to state 4, the same state answerCall sets locally.
        case 102:
            mCall.setCallState(4);
            mPhoneStateChangedRegistrants.notifyResult(new Call(mCall));
            break;

        // Status 105 goes through onDisconnectWithMessage with cause 213, so the rules there for
        // that cause apply to it too.
        case 105:
            CallInfo.HangupInfo hangupInfo = new CallInfo.HangupInfo(sessionId, 213);
            onDisconnectWithMessage(hangupInfo);
            break;

        // Statuses 107 to 109 only update camera state and leave the call state unchanged.
        case 107:
            mCameraModeProvider.onFirstArrival();
            break;

        case 108:
            mCameraModeProvider.onRemoteCamera(true);
            break;

        case 109:
            mCameraModeProvider.onRemoteCamera(false);
            break;

        default:
            break;
        }
    }

    /**
     * parse the disconnect message, then refresh the UI with the cause of
     * disconnection
     *
     * @param hangupInfo
     */
    private void onDisconnectWithMessage(CallInfo.HangupInfo hangupInfo) {
        String sessionId = hangupInfo.sessionId;
        int disconnectCause = hangupInfo.disconnectCause;
        Log.i(TAG, "onDisConnectWithMessage " + getEventType(disconnectCause));
        if (!isSessionValid(sessionId)) {
            Log.e(TAG, "onDisconnectWithMsg: sessionId is not valid");
            return;
        }

        // Worked example: an outgoing call with connect time 0 that ends with cause 500 is not one
        // of the listed proxy codes, so it becomes 213 and is kept as 213 below; the same call
        // ending with 202 keeps 202.
        if (mCall.isCallingOut() && mCall.getConnectTime() == 0) {
            if (equalToCalleeOffline(disconnectCause)) {
                // 改为CALLEE_OFF_LINE消息
                Log.i(TAG, " change to callee off line");
                disconnectCause = 213;
            }
        }

        // 处理CALLEE_OFF_LINE
        if (disconnectCause == 213) {
            // Example: an incoming call, or an outgoing call with a positive connect time, that
            // reports 213 is changed to 210.
            if (mCall.isCallingOut() && mCall.getConnectTime() <= 0) {
                // 如果是去电，且callTime未设定，则CALLEE_OFF_LINE消息是正确的
            } else {
                // 否则不应该出现CALLEE_OFF_LINE消息
                Log.w(TAG, "receive callee off line message, but call is a received call or has accepted call");
                disconnectCause = 210;
            }
        }

        // State 5 does not unbind or release the process level; that happens only in
        // onDisconnected, when the state becomes 6.
        mCall.setCallState(5);
        mCall.setDisconnectCause(disconnectCause);
        mPhoneStateChangedRegistrants.notifyResult(new Call(mCall));
    }

    private void onDisconnected(CallInfo.DisconnectInfo disconnectInfo) {
        Log.d(TAG, "onDisconnected");

        String sessionId = disconnectInfo.sessionId;
        if (!isSessionValid(sessionId)) {
            Log.i(TAG, "onDisconnectWithMsg: sessionId is not equal then drop this msg");
            return;
        }

        // Final state for the session; the outgoing path accepts a new call only from here or
        // state 0.
        mCall.setCallState(6);
        mPhoneStateChangedRegistrants.notifyResult(new Call(mCall));
        // 解绑前台进程
        BindActionManager.getInstance().notifyBindService(false);
        // 在释放之后,revert进程级别
        ProcessManager.getInstance().releaseProcessLevel();
    }

    /**
     * Has no session check and uses whatever session id mCall holds; turning the camera on forces
     * the speaker on, and turning it off leaves the speaker as it is.
     */
    private void enableCamera(boolean is) {
        Log.i(TAG, "enableCamera " + is);
        GlobalUIManager.getVoip().enableCamera(mCall.getSessionId(), is);
        mCameraModeProvider.onLocalCamera(is);
        if (is) {
            mAudioModeProvider.setSpeaker(true);
        }
    }

    /**
     * Only checks that a session id exists, not that it matches a particular caller; the provider
     * gets the facing from before the switch.
     */
    private void switchCamera(boolean currentIsFrontCamera) {
        Log.i(TAG, "switchCamera");
        if (TextUtils.isEmpty(mCall.getSessionId())) {
            Log.e(TAG, "switchCamera failed: sessionId is valid");
            return;
        }
        mVoip.switchCamera(mCall.getSessionId());
        mCameraModeProvider.onCameraSwitched(currentIsFrontCamera);
    }

    /**
     * Acts only on the current session while it is still in incoming state 1; the state is set to
     * 4 right away rather than waiting for engine status 102.
     */
    private void answerCall(String sessionId) {
        if (!isSessionValid(sessionId)) {
            Log.e(TAG, "answerCall: sessionId is valid");
            return;
        }
        if (mCall.getCallState() != 1) {
            Log.w(TAG, "state is not incoming");
            return;
        }
        Map<String, Object> sessionExtra = new HashMap<String, Object>();
        sessionExtra.put("extra_call_type", mCall.getCallType());
        mVoip.answerCall(mCall.getSessionId(), sessionExtra);
        mCall.setCallState(4);
        mPhoneStateChangedRegistrants.notifyResult(new Call(mCall));
    }

    /**
     * Allowed only in incoming state 1, so rejecting an outgoing or active call must go through
     * dropCall.
     */
    private void rejectCall(String sessionId) {
        Log.i(TAG, "rejectCall");
        if (!isSessionValid(sessionId)) {
            Log.e(TAG, "reject call but sessionId is not equal");
            return;
        }
        if (mCall.getCallState() != 1) {
            Log.w(TAG, "reject call but state is not incoming");
            return;
        }
        mVoip.refuseAnswer(sessionId);
        mCall.setCallState(5);
        // dropCall uses HAND_UP_OF_ACTIVE_DROP for a local hangup.
        mCall.setDisconnectCause(VoipCallParam.HAND_UP_OF_ACTIVE_REJECT);
        mPhoneStateChangedRegistrants.notifyResult(new Call(mCall));
    }

    /**
     * Allowed in every state except 0 and 6, so it also ends ringing, dialing and calls already in
     * state 5.
     */
    private void dropCall(String sessionId) {
        Log.i(TAG, "dropCall");
        if (!isSessionValid(sessionId)) {
            Log.e(TAG, "drop call but session id is not equal");
            return;
        }
        if (mCall.getCallState() == 0 || mCall.getCallState() == 6) {
            Log.w(TAG, "dropCall but state not right");
            return;
        }
        mVoip.hangupCall(sessionId);
        mCall.setCallState(5);
        mCall.setDisconnectCause(VoipCallParam.HAND_UP_OF_ACTIVE_DROP);
        mPhoneStateChangedRegistrants.notifyResult(new Call(mCall));
    }

    /**
     * The session id is captured now; the listener compares it with whatever mCall holds when the
     * query completes.
     */
    private void queryLastSimIdAndPhoneNumber(ICall call) {
        Log.i(TAG, "queryLastSimIdAndPhoneNumber ");
        QueryLastSimIdAndNumberTask task = new QueryLastSimIdAndNumberTask(call.getPhoneNumbers(), call.getSessionId(), mQueryCompleteListener);
        ThreadUtils.postOnWorker(task);

    }

    /**
     * Starts a normal phone call with the given number and SIM; mCall and the registrants are left
     * unchanged.
     */
    private void switchCall(final GSMCallInfo gsmCallInfo) {
        Log.i(TAG, "switch call");
        new CallUtils.CallIntentBuilder(gsmCallInfo.getPhoneNumber()).setSimId(gsmCallInfo.getSimId())
                .start(GlobalManager.getAppContext());
    }


    /***********************************************
     *
     * Utils Function
     *
     ***********************************************/
    public boolean isMuted() {
        return mAudioModeProvider.isMuted();
    }

    /**
     * Example: null against a null session gives TextUtils.equals true, but isEmpty(null) is true,
     * so the result is false; an empty id never matches.
     */
    private boolean isSessionValid(String sessionId) {
        return TextUtils.equals(sessionId, mCall.getSessionId())
                && !TextUtils.isEmpty(sessionId);
    }

    /**
     * 发送manager本地的消息
     */
    public void sendMessage(int what, Object object) {
        // Can be called from any thread; the message is queued and runs later on the CallManager
        // thread, in arrival order.
        synchronized (mHandler) {
            Message message = mHandler.obtainMessage(what, object);
            mHandler.sendMessage(message);
        }
    }

    public void registerForIncomingCall(Handler visitor, int what, Object object) {
        this.mIncomingRegistrants.add(visitor, what, object);
    }

    public void unregisterForIncomingCall(Handler visitor) {
        this.mIncomingRegistrants.remove(visitor);
    }

    public void registerForOutgoingCall(Handler visitor, int what, Object object) {
        this.mOutgoingRegistrants.add(visitor, what, object);
    }

    public void unregisterForOutgoingCall(Handler visitor) {
        this.mOutgoingRegistrants.remove(visitor);
    }

    public void registerForPhoneStateChanged(Handler visitor, int what, Object object) {
        this.mPhoneStateChangedRegistrants.add(visitor, what, object);
    }

    public void unregisterForPhoneStateChanged(Handler visitor) {
        this.mPhoneStateChangedRegistrants.remove(visitor);
    }

    /**
     * Releases only the four collaborators; the handler thread keeps running and mCall is not
     * reset.
     */
    public void releaseResource() {
        Log.i(TAG, "release");
        mCallMonitor.release();
        mCallNotifier.release();
        mCameraModeProvider.release();
        mAudioModeProvider.release();
    }

    /**
     * Returns the live mCall, unlike the registrant notifications, which send a separate new Call
     * object.
     */
    public ICall getCall() {
        return mCall;
    }

    public static CallManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Returns true for every cause except the six listed; for example 500 gives true and 207 gives
     * false.
     */
    private static boolean equalToCalleeOffline(int disconnectCause) {
        // 这些代理相关的错误码不视为对方离线
        if ((disconnectCause != 202) &&
                (disconnectCause != 201) &&
                (disconnectCause != 203) &&
                (disconnectCause != 207) &&
                (disconnectCause != 230) &&
                (disconnectCause != 208)
                ) {
            return true;
        } else {
            return false;
        }
    }
}
