/*
 * Places a video call to the peer and waits for state 4. It then checks that the video fragment is
 * visible, polls until the SDK reports the camera on for this session, clicks the switch-camera
 * button and polls until the SDK reports the camera switched.
 */
package com.miui.voip.call.fragment;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.miui.voip.R;
import com.miui.voip.base.GlobalUIManager;
import com.miui.voip.call.manager.CallManager;
import com.miui.voip.launch.HostedAppTest;
import com.miui.voip.launch.OnlineApp;
import com.miui.voiptalk.activity.VoipCallActivity;
import com.yy.sdk.engine.VoipWrapper;

import org.junit.Test;

import java.util.concurrent.Callable;

/**
 * Video: a video call to the peer shows the video views and turns the camera on; the
 * switch-camera button switches the SDK's camera.
 */
public class VideoFragmentTest extends HostedAppTest {

    @Test
    public void videoCallTurnsTheCameraOnAndSwitchesIt() throws Exception {
        OnlineApp.start();
        // The second argument is 1 here, where the audio-only tests pass 0.
        OnlineApp.call(OnlineApp.PEER, 1);
        final VoipCallActivity screen = OnlineApp.openCallScreen().get();
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CallManager.getInstance().getCall().getCallState() == 4;
            }
        });
        // All SDK queries below are keyed by this session id, taken once the call is active.
        final String session = CallManager.getInstance().getCall().getSessionId();
        final VoipWrapper voip = (VoipWrapper) GlobalUIManager.getVoip();
        // Visibility is checked at once, but the camera state is polled, since it may turn on
        // after the call reaches state 4.
        assertTrue(screen.findViewById(R.id.video_fragment).isShown());
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return voip.isCameraEnabled(session);
            }
        });

        final View switchCamera = screen.findViewById(R.id.phone_switch_camera_btn);
        // The click's effect is read back from VoipWrapper, not from the button, and is polled for
        // the same reason.
        switchCamera.performClick();
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return voip.isCameraSwitched(session);
            }
        });
    }
}
