/*
 * Each public command packs its arguments into one message object and hands it to CallManager with
 * its token through send, so the work happens later on CallManager's side and not on the caller's
 * thread. Answer, reject and drop carry the session id of CallManager's current call, read when
 * the command is sent. Commands without an argument send null. setupCamera is the one command that
 * is not queued and calls the voip layer directly.
 */
package com.miui.voip.call.manager;

import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

import com.miui.log.Log;
import com.miui.voip.base.GlobalUIManager;
import com.miui.voip.call.model.CallInfo;
import com.miui.voip.call.model.GSMCallInfo;
import com.miui.voip.call.model.ICall;
import com.miui.voip.utils.LogUtils;

/**
 * The commands of the call UI and of the services: each is queued as a CallManager message and
 * runs on the CallManager thread.
 */
public class CallCommand {
    private static final String TAG = LogUtils.getCallTag(CallCommand.class);

    /**
     * The holder class is loaded on the first getInstance call, which creates the single instance;
     * JVM class initialization makes that thread-safe.
     */
    private static final class Holder {
        private static final CallCommand INSTANCE = new CallCommand();
    }

    private CallCommand() {
    }

    public static CallCommand getInstance() {
        return Holder.INSTANCE;
    }

    public void makeCall(String fromNumber, String[] toNumbers, String toName,
                         long contactId, int callType, int callFrom) {
        Log.i(TAG, "makeCall");
        send(CallManager.MESSAGE_MAKE_CALL_TOKEN,
                new CallInfo.OutgoingInfo(fromNumber, toNumbers, toName, contactId, callType, callFrom));
    }

    public void answerCall() {
        Log.i(TAG, "answerCall");
        // The session id is read at sending time, so CallManager must have a current call when
        // this runs.
        send(CallManager.MESSAGE_ANSWER_TOKEN, getSessionId());
    }

    public void rejectCall() {
        Log.i(TAG, "rejectCall");
        send(CallManager.MESSAGE_REJECT_TOKEN, getSessionId());
    }

    public void dropCall() {
        Log.i(TAG, "dropCall");
        send(CallManager.MESSAGE_DROP_TOKEN, getSessionId());
    }

    public void mute(boolean isMute) {
        send(CallManager.MESSAGE_MUTE_TOKEN, isMute);
    }

    public void speakerOn(boolean isOn) {
        send(CallManager.MESSAGE_SPEAKER_TOKEN, isOn);
    }

    public void enableCamera(boolean enable) {
        send(CallManager.MESSAGE_ENABLE_CAMERA_TOKEN, enable);
    }

    public void switchCamera(boolean currentIsFrontCamera) {
        send(CallManager.MESSAGE_SWITCH_CAMERA_TOKEN, currentIsFrontCamera);
    }

    public void switchVideoView() {
        send(CallManager.MESSAGE_SWITCH_VIDEO_VIEW, null);
    }

    public void silenceRinger() {
        send(CallManager.MESSAGE_SILENCE_RINGER_TOKEN, null);
    }

    public void dialGSMPhone(ICall call) {
        // A null call is logged and dropped, and no message is sent.
        if (call == null) {
            Log.e(TAG, "dialGSMPhone: no call");
            return;
        }
        send(CallManager.MESSAGE_SWITCH_CALL_TOKEN,
                new GSMCallInfo(call.getLastPhoneNumber(), call.getLastSimId()));
    }

    public void setupCamera(String sessionId, SurfaceView previewView,
                            GLSurfaceView frontView, GLSurfaceView backView) {
        Log.i(TAG, "setupCamera");
        // This runs on the caller's thread at once.
        GlobalUIManager.getVoip().setSurfaceView(sessionId, previewView, frontView, backView);
    }

    private String getSessionId() {
        return CallManager.getInstance().getCall().getSessionId();
    }

    private void send(int what, Object obj) {
        CallManager.getInstance().sendMessage(what, obj);
    }
}
