package com.lorlator.shadows;

import com.lorlator.mobile.mediasdk.YYMediaJniProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native audio engine's connect (a Robolectric shadow; the native library is not
 * rebuilt): where the engine, once it reaches the media server, reports
 * kMediaServerConnected through onMsgCallBack, this makes that one callback at once. Every other
 * native method keeps Robolectric's default result.
 */
@Implements(value = YYMediaJniProxy.class, isInAndroidSdk = false)
public class ShadowYYMediaJniProxy {
    @RealObject
    private YYMediaJniProxy mProxy;

    @Implementation
    protected void yymedia_connect() {
        mProxy.onMsgCallBack(YYMediaJniProxy.MediaMsgCode.kMediaServerConnected);
    }
}
