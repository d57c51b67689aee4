/*
 * Takes the app online and has the peer call it, then has the peer hang up before the call is
 * answered. The test waits for a notification that has both a delete intent and actions, and
 * expects one unread missed row in the call log. Sending the notification's delete intent must
 * bring that unread count to zero. Sending its first action must start a new outgoing call to the
 * peer's number.
 */
package com.miui.voip.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.miui.voip.call.manager.CallManager;
import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;
import com.miui.voip.launch.OnlineApp;

import org.junit.Test;

import java.util.concurrent.Callable;

/**
 * A call that the app doesn't answer leaves a missed-call notification; clearing it marks
 * the call read (CallLogNotificationsService); its call-back action calls the number again.
 */
public class VoipNotificationMgrTest extends HostedAppTest {

    @Test
    public void missedCallNotificationClearsAndCallsBack() throws Exception {
        AppHost.installPhoneProviders();
        OnlineApp.start();
        assertTrue(AppHost.startServer().callFromPeer(OnlineApp.MY_PHONE, false));
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CallManager.getInstance().getCall().getCallState() == 1;
            }
        });
        // The ringing call's session id is kept so the later check can tell the call-back apart
        // from this call.
        final String missedSession = CallManager.getInstance().getCall().getSessionId();
        // The peer ends the call while it is still in the state 1 waited for above, which is what
        // leaves it missed.
        AppHost.startServer().hangUpPeer();
        final NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return missed(nm) != null;
            }
        });
        Notification missed = missed(nm);
        assertEquals(1, unreadMissedCalls());

        // Sending the delete intent is what clearing the notification does.
        missed.deleteIntent.send();
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return unreadMissedCalls() == 0;
            }
        });

        // The first action is the call-back; it counts only once a new session is calling out.
        missed.actions[0].actionIntent.send();
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !missedSession.equals(CallManager.getInstance().getCall().getSessionId())
                        && CallManager.getInstance().getCall().isCallingOut();
            }
        });
        // The number may carry a +86 prefix; it is stripped so it compares with the bare PEER.
        assertEquals(OnlineApp.PEER, CallManager.getInstance().getCall().getPhoneNumber().replace("+86", ""));
    }

    /**
     * Picks the first notification with both a delete intent and actions, or returns null while
     * none is posted yet.
     */
    private static Notification missed(NotificationManager nm) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (n.deleteIntent != null && n.actions != null) {
                return n;
            }
        }
        return null;
    }

    private static int unreadMissedCalls() {
        // Type 3 is CallLog.Calls.MISSED_TYPE, and new=1 keeps only unread rows.
        Cursor c = AppHost.app().getContentResolver().query(CallLog.Calls.CONTENT_URI, null,
                "type=3 AND new=1", null, null);
        // The cursor is closed even when getCount throws.
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
