/*
 * Names the states of a call, from DETECTING through TERMINATED.
 */
package com.yy.sdk.call.data;

public enum CallState {

    DETECTING,
    INITIATING,
    ALERTING,
    CONNECTING,
    ESTABLISHED,    /* normal in call */
    RECONNECTING,
    RINGING,
    TERMINATED,
}
