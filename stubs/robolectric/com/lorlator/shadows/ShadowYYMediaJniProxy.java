package com.lorlator.shadows;

import com.lorlator.mobile.mediasdk.YYMediaJniProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native audio engine's connection reports (a Robolectric shadow; the native
 * library is not rebuilt). The engine reports through onMsgCallBack that it reached the media
 * server once connect is called, and that the peer's voice arrives once the call is also
 * accepted; this shadow makes those two callbacks and no more. Every other native method keeps
 * Robolectric's default result.
 */
@Implements(value = YYMediaJniProxy.class, isInAndroidSdk = false)
public class ShadowYYMediaJniProxy {
    @RealObject
    private YYMediaJniProxy mProxy;
    private boolean mConnected = false;
    private boolean mAccepted = false;

    @Implementation
    protected void yymedia_connect() {
        mConnected = true;
        mProxy.onMsgCallBack(YYMediaJniProxy.MediaMsgCode.kMediaServerConnected);
        if (mAccepted) {
            mProxy.onMsgCallBack(YYMediaJniProxy.MediaMsgCode.kMediaPeerConnected);
        }
    }

    @Implementation
    protected void yymedia_set_call_accepted(boolean accepted) {
        boolean wasAccepted = mAccepted;
        mAccepted = accepted;
        if (accepted && !wasAccepted && mConnected) {
            mProxy.onMsgCallBack(YYMediaJniProxy.MediaMsgCode.kMediaPeerConnected);
        }
    }

    @Implementation
    protected void yymedia_disconnect() {
        mConnected = false;
    }
}
