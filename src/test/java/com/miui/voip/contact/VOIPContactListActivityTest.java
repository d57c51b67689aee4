/*
 * Checks the VoIP contact list end to end. After reactivation, three contacts are added, and the
 * server has Peer and Offline as users. The launcher must then open the list with only those two,
 * in name order, with online and offline audio icons. A synthetic pull-down gesture refreshes the
 * list to pick up a newly added contact. The send menu item must broadcast the launcher's
 * INSTALL_SHORTCUT intent and toast success. rowOf and names read rows only from the ListView's
 * currently attached child views.
 */
package com.miui.voip.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.voip.R;
import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The VoIP contact list shows the contacts that have VoIP, with their status icons. */
public class VOIPContactListActivityTest extends HostedAppTest {

    @Test
    public void listsVoipContactsRefreshesAndMakesTheShortcut() throws Exception {
        AppHost.connectWifi();
        AppHost.startUiProcess();
        AppHost.app().sendBroadcast(new Intent("com.miui.voip.action.REACTIVATE_VOIP"));
        // Waiting for this number to be online confirms that the reactivation reached the server
        // before any contacts are added.
        AppHost.waitFor(() -> sServer.isOnline(13800138000L));
        // The spaced number still has to appear in the list, so contacts are matched by their
        // digits rather than the exact text.
        AppHost.addContact("Peer", "139 0013 9000");
        AppHost.addContact("Offline", "13600136000");
        AppHost.addContact("Stranger", "13700137000");
        // Registering Offline's number with the server is what puts that contact on the list;
        // Stranger's number is never registered, so Stranger stays out.
        sServer.addUser(13600136000L);

        // VoIP is on: the launcher opens the list; the first visit asks the server who has VoIP
        final Activity activity = AppHost.openLauncher();
        assertEquals(VOIPContactListActivity.class, activity.getClass());
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The first visit's server query is asynchronous, so the test waits for two rows instead
        // of reading them at once.
        AppHost.waitFor(() -> names(list).size() == 2);
        assertEquals(Arrays.asList("Offline", "Peer"), names(list));
        final ImageView offline = (ImageView) rowOf(list, 0).findViewById(R.id.dial_audio_action);
        final ImageView online = (ImageView) rowOf(list, 1).findViewById(R.id.dial_audio_action);
        // Icons are compared by the drawable resource they were created from, so both rows are
        // polled until each shows its expected state.
        AppHost.waitFor(() -> shadowOf(online.getDrawable()).getCreatedFromResId() == R.drawable.voip_audio_online
                && shadowOf(offline.getDrawable()).getCreatedFromResId() == R.drawable.voip_audio_offline);
        assertEquals(View.VISIBLE, rowOf(list, 1).findViewById(R.id.dial_video_action).getVisibility());

        // a new contact who has VoIP shows after a pull to refresh
        AppHost.addContact("Me", AppHost.MY_NUMBER);
        long now = SystemClock.uptimeMillis();
        // The down at y 10, the move to y 2000 and the up there, all stamped with one time, form
        // the pull gesture that asks the server again.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 2000, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 2000, 0));
        AppHost.waitFor(() -> names(list).size() == 3);
        assertTrue(names(list).contains("Me"));

        // clickMenuItem dispatches the item id straight to the activity, with no menu on screen.
        shadowOf(activity).clickMenuItem(R.id.menu_send);
        // Only the last broadcast is checked, so the shortcut intent must be the most recent one
        // sent.
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT",
                shadowOf(AppHost.app()).getBroadcastIntents().get(shadowOf(AppHost.app()).getBroadcastIntents().size() - 1)
                        .getAction());
        assertEquals(activity.getString(R.string.create_voip_shortcut_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Adds the header count to get the adapter index, then subtracts the first visible position to
     * get the child index. For example, with one header and first visible position 0, position 1
     * maps to child 2.
     */
    private static View rowOf(ListView list, int position) {
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    /**
     * Only attached children that contain an R.id.name view are counted, so rows without a name
     * view, and rows scrolled out of view, are left out.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }
}
