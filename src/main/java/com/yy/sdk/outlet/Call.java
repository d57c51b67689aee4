/*
 * Declares one call session as the app sees it: start it with CallParams or answer it with a
 * CallType, follow it through CallListener objects, read its identity, state, peer and traffic,
 * and end it with hangup and a HangupReason. Audio and video work goes through the two controller
 * getters, so both are reached from a Call.
 */
package com.yy.sdk.outlet;

import com.yy.sdk.call.data.CallDetails;
import com.yy.sdk.call.data.CallDirection;
import com.yy.sdk.call.data.CallParams;
import com.yy.sdk.call.data.CallState;
import com.yy.sdk.call.data.CallType;

import java.util.Map;

public abstract interface Call
{
  public abstract void addCallListener(CallListener listener);

  public abstract void answer(CallType callType);

  /**
   * Pairs with CallListener.onCallExchangeInfo, which takes the same key and value strings.
   */
  public abstract void exchangeInfo(String key, String value);

  public abstract AudioController getAudioController();

  public abstract int getCallId();

  public abstract CallType getCallType();

  public abstract int getCalleeRTT();

  public abstract byte[] getCallerExternInfo();

  public abstract Map<String, Object> getCallerExtraInfo();

  public abstract CallDetails getDetails();

  public abstract CallDirection getDirection();

  /**
   * The initial type and the current type from getCallType are separate getters, so read the one
   * you mean.
   */
  public abstract CallType getInitCallType();

  /**
   * Traffic is split by link kind: mobile here, Wi-Fi in getWifiTraffic, so a total needs both.
   */
  public abstract long getMobileTraffic();

  public abstract int getRemoteDsrcId();

  public abstract String[] getRemotePhone();

  public abstract int getRemoteUserId();

  public abstract CallState getState();

  /**
   * The same call has an int id from getCallId and this string form.
   */
  public abstract String getStringCallId();

  public abstract VideoController getVideoController();

  public abstract long getWifiTraffic();

  public abstract void hangup(HangupReason reason);

  public abstract void removeCallListener(CallListener listener);

  public abstract void reqRemoteCloseVideo();

  public abstract void reqRemoteOpenVideo();

  public abstract void sendVideoRequestRes(int requestType, boolean accepted);

  public abstract void start(CallParams params);
}
