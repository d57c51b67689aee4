package com.miui.voip.call.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.SystemClock;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.miui.voip.R;
import com.miui.voip.base.GlobalUIManager;
import com.miui.voip.call.manager.CallManager;
import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;
import com.miui.voip.launch.OnlineApp;
import com.miui.voiptalk.activity.VoipCallActivity;
import com.yy.sdk.engine.VoipWrapper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * On the call screen, the user slides the answer button up to answer the peer's call, hangs up
 * with the end button, which logs the call; then slides the reject button up on the peer's next
 * call, which frees the peer; the peer's video call rings as one and is answered with the video
 * answer button, which turns the camera on.
 */
public class CallScreenActionsTest extends HostedAppTest {

    @Test
    public void answerBySlidingHangUpWithTheEndButtonRejectBySliding() throws Exception {
        // frames come as the clock passes, as on a device; by default Robolectric advances the clock
        // and runs the next frame at once, so the arrow hint, which loops until it is cancelled,
        // would keep the main looper from ever going idle
        ShadowChoreographer.setPaused(true);
        OnlineApp.start();
        ActivityController<VoipCallActivity> screen = ringingScreen();
        slideUp(screen.get(), screen.get().findViewById(R.id.incoming_answer));
        final View drop = screen.get().findViewById(R.id.phone_drop_btn);
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CallManager.getInstance().getCall().getCallState() == 4 && drop.isShown();
            }
        });

        drop.performClick();
        ContentValues log = OnlineApp.waitForCallLog();
        assertEquals(CallLog.Calls.INCOMING_TYPE, (int) log.getAsInteger(CallLog.Calls.TYPE));
        assertEquals(OnlineApp.PEER, log.getAsString(CallLog.Calls.NUMBER));
        closeWhenFinished(screen);

        screen = ringingScreen();
        slideUp(screen.get(), screen.get().findViewById(R.id.incoming_reject));
        // the peer, free again, calls with video
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return CallManager.getInstance().getCall().getDisconnectCause() == 2002
                        && AppHost.startServer().callFromPeer(OnlineApp.MY_PHONE, true);
            }
        });
        closeWhenFinished(screen);

        // it rings as a video call, and the video answer button answers it with the camera on
        screen = answerScreen();
        TextView tips = screen.get().findViewById(R.id.tips);
        assertEquals(AppHost.app().getString(R.string.voip_free_video_tip), tips.getText().toString());
        assertTrue(screen.get().findViewById(R.id.incoming_answer_video).isShown());
        assertFalse(screen.get().findViewById(R.id.incoming_answer).isShown());
        slideUp(screen.get(), screen.get().findViewById(R.id.incoming_answer_video));
        final VoipCallActivity video = screen.get();
        final VoipWrapper voip = (VoipWrapper) GlobalUIManager.getVoip();
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CallManager.getInstance().getCall().getCallState() == 4
                        && video.findViewById(R.id.video_fragment).isShown()
                        && voip.isCameraEnabled(CallManager.getInstance().getCall().getSessionId());
            }
        });
    }

    /** The peer calls; the incoming notification's full-screen intent opens the answer screen. */
    private static ActivityController<VoipCallActivity> ringingScreen() throws Exception {
        assertTrue(AppHost.startServer().callFromPeer(OnlineApp.MY_PHONE, false));
        return answerScreen();
    }

    /** The call rings; the incoming notification's full-screen intent opens the answer screen. */
    private static ActivityController<VoipCallActivity> answerScreen() throws Exception {
        final NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CallManager.getInstance().getCall().getCallState() == 1
                        && shadowOf(nm).getNotification("voip_incall", 2001) != null;
            }
        });
        shadowOf(nm).getNotification("voip_incall", 2001).fullScreenIntent.send();
        ActivityController<VoipCallActivity> screen = OnlineApp.openCallScreen();
        // the reject and answer buttons rise into view
        AppHost.passTime(Duration.ofSeconds(2));
        assertTrue(screen.get().findViewById(R.id.incoming_reject).isShown());
        return screen;
    }

    /** The finger presses the button, drags it up to the top of the screen and lets go. */
    private static void slideUp(Activity screen, View button) throws Exception {
        int[] at = new int[2];
        button.getLocationInWindow(at);
        float x = at[0] + button.getWidth() / 2f;
        float y = at[1] + button.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            AppHost.passTime(Duration.ofMillis(20));
            screen.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, x, y * (10 - i) / 10, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 0, 0));
    }

    /** The screen finishes once its call ends; Android then destroys it. */
    private static void closeWhenFinished(final ActivityController<VoipCallActivity> screen) throws Exception {
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.get().isFinishing();
            }
        });
        screen.pause().stop().destroy();
    }
}
