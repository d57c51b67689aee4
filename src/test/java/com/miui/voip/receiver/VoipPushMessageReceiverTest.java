/*
 * Sends push-service broadcasts to the app and checks the notifications that follow. An activate
 * message must give a notification whose title and text come from the message. Its tap must open
 * ActivateVoipActivity with the message attached. Broken, unknown or state-mismatched messages
 * give none, and a view_url page for users who have not activated VoIP opens its URL.
 */
package com.miui.voip.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.miui.voip.engine.activate.ActivateVoipActivity;
import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

/** A pushed message becomes the notification that it describes. */
public class VoipPushMessageReceiverTest extends HostedAppTest {

    /** The push service hands the app a message. */
    private static void push(String id, String title, String content) {
        // The package is set so only this app's receivers get the message. The description is
        // always "desc " plus the id, so message m1 shows as "desc m1".
        AppHost.app().sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE")
                .setPackage(AppHost.app().getPackageName()).putExtra("message_id", id)
                .putExtra("title", title).putExtra("description", "desc " + id).putExtra("content", content));
        AppHost.idle();
    }

    /**
     * Lists every notification posted so far in this test, in the order the shadow holds them.
     */
    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void anActivateMessageBecomesANotificationThatOpensTheRouter() throws Exception {
        // the app registers with the push service three minutes after its start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        boolean registered = false;
        // Registration shows as a broadcast carrying command=register; any one such broadcast is
        // enough.
        for (Intent intent : shadowOf(AppHost.app()).getBroadcastIntents()) {
            registered |= "register".equals(intent.getStringExtra("command"));
        }
        assertTrue(registered);

        push("m1", "Turn on VoIP", "{\"type\":\"activate_voip\"}");
        // This is the first notification posted in this test, which the tests take as the one for
        // this push.
        Notification n = notifications().get(0);
        assertEquals("Turn on VoIP", shadowOf(n).getContentTitle());
        assertEquals("desc m1", shadowOf(n).getContentText());

        // The activation screen is opened with the app in its UI role.
        AppHost.startUiProcess();
        Intent click = shadowOf(n.contentIntent).getSavedIntent();
        // The saved click intent is resolved, and its class is set to the resolved activity so
        // AppHost.open starts that exact screen.
        ResolveInfo info = AppHost.app().getPackageManager().resolveActivity(click, 0);
        Activity activity = AppHost.open(click.setClassName(AppHost.app(), info.activityInfo.name));
        assertEquals(ActivateVoipActivity.class, activity.getClass());
        // the message reaches the activation screen, for its report
        assertEquals("Turn on VoIP#desc m1", activity.getIntent().getStringExtra("extra_turn_on_voip_msg"));
    }

    @Test
    public void onlyKnownTypesThatFitTheStateNotify() throws Exception {
        // Bad JSON, an unknown type and a view_users message must all leave no notification.
        push("m2", "Broken", "{not json");
        push("m3", "Unknown", "{\"type\":\"other\"}");
        push("m4", "Users", "{\"type\":\"view_users\"}");
        assertEquals(0, notifications().size());

        // a page for users who have not activated VoIP
        push("m5", "News", "{\"type\":\"view_url\",\"activated\":\"false\",\"url\":\"https://news.example/\"}");
        Notification n = notifications().get(0);
        assertEquals("News", shadowOf(n).getContentTitle());
        // The tap is an ACTION_VIEW intent carrying the pushed URL as its data.
        Intent click = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        assertEquals("https://news.example/", click.getDataString());
    }
}
