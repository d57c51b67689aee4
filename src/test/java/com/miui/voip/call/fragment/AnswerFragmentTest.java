package com.miui.voip.call.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.provider.CallLog;
import android.view.View;

import com.miui.voip.R;
import com.miui.voip.call.manager.CallManager;
import com.miui.voip.call.manager.RemoteVoipManager;
import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;
import com.miui.voip.launch.OnlineApp;
import com.miui.voiptalk.activity.VoipCallActivity;

import org.junit.Test;

import java.util.concurrent.Callable;

/**
 * The peer calls the app: it rings, the incoming notification's full-screen intent opens
 * the answer screen; answered through LocalVoipService (as a headset or another app asks), the
 * peer's hang-up ends the call, which goes into the call log as an incoming call.
 */
public class AnswerFragmentTest extends HostedAppTest {

    @Test
    public void incomingCallRingsShowsTheAnswerScreenAndEndsWhenThePeerHangsUp() throws Exception {
        OnlineApp.start();
        final AudioManager audio = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        assertTrue(AppHost.startServer().callFromPeer(OnlineApp.MY_PHONE, false));
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CallManager.getInstance().getCall().getCallState() == 1
                        && audio.getMode() == AudioManager.MODE_RINGTONE;
            }
        });

        // the system shows the incoming notification's full-screen intent: the answer screen
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification incoming = shadowOf(nm).getNotification("voip_incall", 2001);
        incoming.fullScreenIntent.send();
        final VoipCallActivity screen = OnlineApp.openCallScreen().get();
        View answer = screen.findViewById(R.id.incoming_answer);
        assertTrue(answer.isShown());
        // answered as a headset or another app asks for it, through LocalVoipService
        RemoteVoipManager.getInstance().answerRingingCall();
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CallManager.getInstance().getCall().getCallState() == 4;
            }
        });

        AppHost.startServer().hangUpPeer();
        ContentValues log = OnlineApp.waitForCallLog();
        assertEquals(CallLog.Calls.INCOMING_TYPE, (int) log.getAsInteger(CallLog.Calls.TYPE));
        assertEquals(OnlineApp.PEER, log.getAsString(CallLog.Calls.NUMBER));
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }
}
