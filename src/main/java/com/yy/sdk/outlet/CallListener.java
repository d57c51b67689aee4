/*
 * Declares the callbacks a Call sends to each listener added with addCallListener: lifecycle steps
 * from alerting to end, pause and resume on either side, remote camera and video requests, first
 * media received, and exchanged info. Most take the Call, so one listener can serve several calls.
 */
package com.yy.sdk.outlet;

public abstract interface CallListener
{
  public abstract void onCallAccept(Call call);

  public abstract void onCallAlerting(Call call);

  public abstract void onCallEnd(Call call);

  public abstract void onCallEstablished(Call call);

  /**
   * Carries no Call, so a listener on several calls cannot tell the source from this callback
   * alone.
   */
  public abstract void onCallExchangeInfo(String key, String value);

  public abstract void onCallPause(Call call);

  public abstract void onCallPrepareEnd(Call call);

  public abstract void onCallReconnecting(Call call);

  public abstract void onCallReject(Call call);

  public abstract void onCallRemoteEnd(Call call);

  public abstract void onCallRemoteEndSinceSystemCall(Call call);

  public abstract void onCallRemotePause(Call call);

  public abstract void onCallRemoteResume(Call call);

  public abstract void onCallResume(Call call);

  public abstract void onMSSDKBound();

  public abstract void onMsFirstVoiceReceived();

  /**
   * requestType and accepted match the arguments of Call.sendVideoRequestRes.
   */
  public abstract void onReceiveVideoRequestRes(Call call, int requestType, boolean accepted);

  public abstract void onRemoteCameraClose(Call call);

  public abstract void onRemoteCameraOpen(Call call);

  public abstract void onRemoteRequestCloseVideo(Call call);

  public abstract void onRemoteRequestOpenVideo(Call call);

  public abstract void onVideoFirstIFrameReceived(Call call);
}
