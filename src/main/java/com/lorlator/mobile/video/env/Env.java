/*
 * Holds one process-wide JNI proxy, created when the class loads, and a capture-rate cap of 30.
 */
package com.lorlator.mobile.video.env;

import com.lorlator.mobile.videosdk.YYVideoJniProxy;

public class Env {
    private static YYVideoJniProxy YYVIDEO_JNI_PROXY = new YYVideoJniProxy();

    public static final int MAX_CAPTURE_RATE = 30;

    public static YYVideoJniProxy yyvideoJniProxy() {
        return YYVIDEO_JNI_PROXY;
    }

}
