/*
 * Gives a CallListener whose every callback does nothing. A caller can pass it wherever a listener
 * is required, or subclass it and override only the events it needs.
 */
package com.yy.sdk.call;

import com.yy.sdk.outlet.Call;
import com.yy.sdk.outlet.CallListener;

public class DefaultCallListener implements CallListener {
    @Override
    public void onCallAlerting(Call call) {
    }

    @Override
    public void onCallReject(Call call) {
    }

    @Override
    public void onCallAccept(Call call) {
    }

    @Override
    public void onCallEstablished(Call call) {
    }

    @Override
    public void onCallReconnecting(Call call) {
    }

    @Override
    public void onCallEnd(Call call) {
    }

    @Override
    public void onCallRemoteEnd(Call call) {
    }

    /**
     * Exchange data arrives as an edit key and a string payload, and it is dropped here like every
     * other event.
     */
    @Override
    public void onCallExchangeInfo(String editKey, String exInfo) {
    }

    @Override
    public void onMSSDKBound() {
    }

    @Override
    public void onMsFirstVoiceReceived() {
    }

    /**
     * The video callbacks, like the call-state ones above, ignore the Call passed in.
     */
    @Override
    public void onVideoFirstIFrameReceived(Call mSDKCall) {
    }

    @Override
    public void onRemoteCameraOpen(Call mSDKCall) {
    }

    @Override
    public void onRemoteCameraClose(Call mSDKCall) {
    }

    @Override
    public void onRemoteRequestOpenVideo(Call mSDKCall) {
    }

    @Override
    public void onRemoteRequestCloseVideo(Call mSDKCall) {
    }

    @Override
    public void onReceiveVideoRequestRes(Call mSDKCall, int videoCallRequestRes, boolean answer) {
    }

    @Override
    public void onCallPrepareEnd(Call mDefaultCall) {
    }

    @Override
    public void onCallRemotePause(Call mSDKCall) {
    }

    @Override
    public void onCallRemoteResume(Call mSDKCall) {
    }

    /**
     * Ending because of a system call is reported apart from onCallRemoteEnd, and both are ignored
     * here.
     */
    @Override
    public void onCallRemoteEndSinceSystemCall(Call call) {
    }

    @Override
    public void onCallPause(Call call) {
    }

    @Override
    public void onCallResume(Call call) {
    }
}
