/*
 * Reasons passed to Call.hangup to say why a call ends.
 */
package com.yy.sdk.outlet;

public enum HangupReason
{
  NORMAL, CALL_ALREADY_HANDLED, REMOTE_USER_OFFLINE, HANGUP_SWITCH_CALL, DETECT_OFFLINE, DETECT_TIMEOUT1, DETECT_TIMEOUT2, LOCAL_EXCEPTION, SERVER_EXCEPTION;
}
