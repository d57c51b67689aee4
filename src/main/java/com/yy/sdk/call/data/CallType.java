/*
 * Two-value enum telling whether a call carries audio only or audio and video.
 */
package com.yy.sdk.call.data;

public enum CallType {
    AUDIO_ONLY,
    AUDIO_VIDEO
}
