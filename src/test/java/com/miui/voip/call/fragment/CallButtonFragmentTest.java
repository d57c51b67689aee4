package com.miui.voip.call.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ToggleButton;

import com.miui.voip.R;
import com.miui.voip.base.GlobalUIManager;
import com.miui.voip.call.manager.CallManager;
import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;
import com.miui.voip.launch.OnlineApp;
import com.miui.voiptalk.activity.VoipCallActivity;
import com.yy.sdk.engine.VoipWrapper;

import org.junit.Test;

import java.util.concurrent.Callable;

/**
 * In an active call the mute and hands-free buttons reach the SDK's audio controller and
 * show the new state; a camera command leaves the audio-only call as it is; the phone-call
 * button ends the VoIP call and dials the number over GSM.
 */
public class CallButtonFragmentTest extends HostedAppTest {

    @Test
    public void muteHandsFreeAndSwitchToAPhoneCall() throws Exception {
        OnlineApp.start();
        OnlineApp.call(OnlineApp.PEER, 0);
        VoipCallActivity screen = OnlineApp.openCallScreen().get();
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CallManager.getInstance().getCall().getCallState() == 4;
            }
        });
        final String session = CallManager.getInstance().getCall().getSessionId();
        final VoipWrapper voip = (VoipWrapper) GlobalUIManager.getVoip();

        final ToggleButton mute = screen.findViewById(R.id.phone_mute_btn);
        mute.performClick();
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return voip.isMute(session) && mute.isChecked();
            }
        });

        final ToggleButton handsFree = screen.findViewById(R.id.phone_hands_free_btn);
        handsFree.performClick();
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return voip.isSpeakerOn(session) && handsFree.isChecked();
            }
        });
        mute.performClick();
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !voip.isMute(session) && !mute.isChecked();
            }
        });

        // the audio-only call has no video controller, so a camera command leaves it as it is
        voip.enableCamera(session, true);
        assertFalse(voip.isCameraEnabled(session));

        screen.findViewById(R.id.phone_switch_gsm_btn).performClick();
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(AppHost.app()).peekNextStartedActivity();
                return next != null && CallManager.getInstance().getCall().getCallState() == 6;
            }
        });
        Intent dial = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals("tel:" + OnlineApp.PEER, String.valueOf(dial.getData()).replace("+86", ""));
    }
}
