/*
 * Drives one outgoing call from dial to call log. A main-looper Handler records every call state
 * that CallManager reports, for both outgoing-call and phone-state events. The test dials the
 * peer, opens the call screen and waits for state 4, then checks that the timer advances with
 * looper time. It then stops the screen so the ongoing notification appears, fires that
 * notification's first action and waits for state 6. Finally it waits for one VoIP call-log row
 * and checks that the first resolver insert went to the system call log.
 */
package com.miui.voip.call.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CallLog;
import android.widget.TextView;

import com.miui.voip.R;
import com.miui.voip.call.manager.CallManager;
import com.miui.voip.call.model.ICall;
import com.miui.voip.database.DBManager;
import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;
import com.miui.voip.launch.OnlineApp;
import com.miui.voiptalk.activity.VoipCallActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * MAKE_VOIP_CALL to the peer through the stand-in server: dialing, alerting, then the active
 * call with its timer; left in the background it shows the ongoing notification, whose hang-up
 * action ends the call, and the call goes into the call log.
 */
public class MakeCallServiceTest extends HostedAppTest {

    @Test
    public void outgoingCallRingsRunsItsTimerAndHangsUpFromTheNotification() throws Exception {
        OnlineApp.start();
        final List<Integer> states = new ArrayList<Integer>();
        // The handler runs on the main looper, so states grows only while the test idles that
        // looper. Each message's obj is read as an AsyncResult whose result is the ICall.
        Handler recorder = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                states.add(((ICall) ((AsyncResult) msg.obj).result).getCallState());
            }
        };
        // Both registrations share one handler and the same what code 0, so the list mixes
        // outgoing-call and state-change reports in arrival order. They are made before dialing so
        // the first states are not missed.
        CallManager.getInstance().registerForOutgoingCall(recorder, 0, null);
        CallManager.getInstance().registerForPhoneStateChanged(recorder, 0, null);

        OnlineApp.call(OnlineApp.PEER, 0);
        ActivityController<VoipCallActivity> screen = OnlineApp.openCallScreen();
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return states.contains(4);
            }
        });
        // Exact list equality means any repeated report, or any extra state before state 4, fails
        // the test.
        assertEquals(Arrays.asList(2, 3, 4), states);
        TextView status = screen.get().findViewById(R.id.voip_call_status);
        assertEquals("00:00", status.getText().toString());
        // idleFor advances the looper clock by three seconds and runs the timer's delayed updates,
        // one tick a second, so the text moves from 00:00 to 00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:03", status.getText().toString());

        // in the background the call shows in the status bar, with a hang-up action
        screen.pause().stop();
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by tag "voip_incall" and id 2001; if either differs the
        // lookup gives null and assertNotNull fails.
        Notification ongoing = shadowOf(nm).getNotification("voip_incall", 2001);
        assertNotNull(ongoing);
        // Sending the first action's PendingIntent is taken here as the hang-up, after which the
        // test waits for state 6.
        ongoing.actions[0].actionIntent.send();
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return states.contains(6);
            }
        });
        assertEquals(2001, CallManager.getInstance().getCall().getDisconnectCause());
        // The call-log row is written off the main thread, so its count is polled rather than read
        // once.
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DBManager.getVoipCallLogDao().count() == 1;
            }
        });
        // get(0) relies on the system call-log insert being the first insert the shadow resolver
        // recorded in this test.
        assertEquals(CallLog.Calls.CONTENT_URI,
                shadowOf(AppHost.app().getContentResolver()).getInsertStatements().get(0).getUri());
    }
}
