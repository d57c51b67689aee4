/*
 * Two-value enum naming a call's direction, outgoing or incoming.
 */
package com.yy.sdk.call.data;

public enum CallDirection {
    OUTGOING,
    INCOMING
}
