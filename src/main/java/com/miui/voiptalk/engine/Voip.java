package com.miui.voiptalk.engine;

import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

import java.util.Map;

/**
 * The engine's calls as the call screen drives them. A call is named by its session id; calls
 * and their changes reach the IVoipStateListener.
 */
public abstract class Voip {

    /** Returns the new call's session id, or "" when it could not start. */
    public abstract String makeCall(String[] from, String[] to, Map<String, Object> extras, byte[] peerNickInfo);

    /** As makeCall, after the callee has answered a ping. */
    public abstract String makeCallAfterPing(String[] from, String[] to, Map<String, Object> extras,
            byte[] peerNickInfo);

    public abstract void answerCall(String sessionId, Map<String, Object> extras);

    public abstract void refuseAnswer(String sessionId);

    public abstract void hangupCall(String sessionId);

    /** A null session id asks for any call. */
    public abstract boolean isVoipSessionAlive(String sessionId);

    public abstract boolean onBgIncomingCallBoardCast(String sessionId);

    public abstract void setCallStateListener(IVoipStateListener listener);

    public abstract void setMute(String sessionId, boolean isOn);

    public abstract void setSpeaker(String sessionId, boolean isOn);

    public abstract boolean isSpeakerOn(String sessionId);

    public abstract void setSurfaceView(String sessionId, SurfaceView previewView, GLSurfaceView fromView,
            GLSurfaceView toView);

    public abstract boolean isCameraEnabled(String sessionId);

    public abstract boolean isCameraSwitched(String sessionId);

    public abstract void enableCamera(String sessionId, boolean enable);

    public abstract void switchCamera(String sessionId);

    public abstract boolean IsCameraSwitchable(String sessionId);

    public abstract void switchViews();

    public abstract void switchCall(String sessionId, Map<String, Object> extras);

    public abstract void answerSwitchCall(String sessionId, Map<String, Object> extras);

    public abstract void refuseSwitchCall(String sessionId);

    public abstract int getDelayMs(String sessionId);

    public abstract float getPacketLossRate(String sessionId);

    public abstract String getDebugInformation();

    public abstract int getVersionCode();
}
