/*
 * Sets up a live audio call to the peer and records its session id. It then requests a second call
 * and expects a ToastActivity carrying the in-call message, with the first call's session and
 * state 4 unchanged. After that it registers a main-looper handler for phone-state changes, has
 * the peer hang up, and asserts that the handler saw exactly states 5 then 6, still under the same
 * session.
 */
package com.miui.voip.call.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.miui.voip.R;
import com.miui.voip.call.model.ICall;
import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;
import com.miui.voip.launch.OnlineApp;
import com.miui.voiptalk.activity.ToastActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The busy line and the end of a call: a second call request during a live call is refused with
 * a toast and leaves the call as it is; the peer's hang-up moves the call through disconnecting
 * to disconnected, with the remote end's cause.
 */
public class CallManagerTest extends HostedAppTest {

    @Test
    public void aLiveCallRefusesASecondAndEndsWhenThePeerHangsUp() throws Exception {
        OnlineApp.start();
        OnlineApp.call(OnlineApp.PEER, 0);
        // The controller is not kept; the screen only needs to be open for the call to reach state
        // 4.
        OnlineApp.openCallScreen();
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CallManager.getInstance().getCall().getCallState() == 4;
            }
        });
        // Kept to show that neither the refused request nor the hang-up replaces the current call.
        String session = CallManager.getInstance().getCall().getSessionId();

        OnlineApp.call("13700137000", 0);
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until some activity has been started; getNextStartedActivity then consumes
                // that intent for the checks below.
                return shadowOf(AppHost.app()).peekNextStartedActivity() != null;
            }
        });
        Intent toast = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(ToastActivity.class.getName(), toast.getComponent().getClassName());
        assertEquals(AppHost.app().getString(R.string.voip_incall), toast.getStringExtra("extra_toast_msg"));
        assertEquals(session, CallManager.getInstance().getCall().getSessionId());
        assertEquals(4, CallManager.getInstance().getCall().getCallState());

        final List<Integer> states = new ArrayList<Integer>();
        // Registered only after the refused request, so the list holds nothing from it and the
        // exact sequence can be asserted. The handler runs on the main looper, and waitFor polls
        // the list it fills.
        CallManager.getInstance().registerForPhoneStateChanged(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // msg.obj is an AsyncResult whose result is the ICall, and its state at delivery
                // time is recorded.
                states.add(((ICall) ((AsyncResult) msg.obj).result).getCallState());
            }
        }, 0, null);
        AppHost.startServer().hangUpPeer();
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return states.contains(6);
            }
        });
        // Waiting ends at 6, so this also proves that 5 came first and that no other state was
        // delivered.
        assertEquals(Arrays.asList(5, 6), states);
        assertEquals(session, CallManager.getInstance().getCall().getSessionId());
    }
}
