/*
 * Runs an audio call (type 0) to STRANGER and waits until the status line shows the offline
 * countdown at 8. It then checks the disconnect cause and moves the test clock on by 8 seconds.
 * Finally it waits for a started activity while the call is in state 6 and checks that the intent
 * dials the same number.
 */
package com.miui.voip.call.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.miui.voip.R;
import com.miui.voip.call.manager.CallManager;
import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;
import com.miui.voip.launch.OnlineApp;
import com.miui.voiptalk.activity.VoipCallActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Offline path: a number that isn't a VoIP user ends as callee-offline; the call screen
 * counts down, then dials the number as a phone call.
 */
public class CallContentFragmentTest extends HostedAppTest {
    private static final String STRANGER = "13700137000";

    @Test
    public void calleeOfflineCountsDownToAPhoneCall() throws Exception {
        OnlineApp.start();
        OnlineApp.call(STRANGER, 0);
        final VoipCallActivity screen = OnlineApp.openCallScreen().get();
        final TextView status = screen.findViewById(R.id.voip_call_status);
        // The string is formatted with 8, the countdown's first value, so the wait ends as soon as
        // the countdown appears.
        final String eight = screen.getString(R.string.voip_callee_offline_and_dial_phone, 8);
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return eight.equals(status.getText().toString());
            }
        });
        // The cause is read only after the status text matched, so the call has ended by this
        // point.
        assertEquals(213, CallManager.getInstance().getCall().getDisconnectCause());

        // Advancing the test clock runs the whole countdown without a real 8-second wait.
        AppHost.passTime(Duration.ofSeconds(8));
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // peekNextStartedActivity does not consume the intent, so getNextStartedActivity
                // below takes the same one.
                return shadowOf(AppHost.app()).peekNextStartedActivity() != null
                        && CallManager.getInstance().getCall().getCallState() == 6;
            }
        });
        Intent dial = shadowOf(AppHost.app()).getNextStartedActivity();
        // Removing "+86" lets the check hold with or without that prefix: "tel:+8613700137000"
        // becomes "tel:13700137000".
        assertEquals("tel:" + STRANGER, String.valueOf(dial.getData()).replace("+86", ""));
    }
}
