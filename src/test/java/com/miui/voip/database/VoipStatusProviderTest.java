package com.miui.voip.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;
import com.miui.voip.utils.VoipContract;

import org.junit.Test;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Other apps ask the provider for VoIP status; it answers from the server's state. */
public class VoipStatusProviderTest extends HostedAppTest {
    private static final String PEER = "13900139000";
    private static final String STRANGER = "13700137000";

    @Test
    public void answersFromTheServer() throws Exception {
        AppHost.connectWifi();
        AppHost.app().sendBroadcast(new Intent("com.miui.voip.action.REACTIVATE_VOIP"));
        AppHost.waitFor(() -> sServer.isOnline(13800138000L));
        long peer = AppHost.addContact("Peer", PEER);
        long stranger = AppHost.addContact("Stranger", STRANGER);
        final ContentResolver resolver = AppHost.app().getContentResolver();

        // status/*: a number not in the cache is asked of the server; the answer is broadcast
        // and cached
        Uri status = Uri.withAppendedPath(VoipContract.AUTHORITY_URI, "status/numbers");
        assertNull(resolver.query(status, null, null, new String[] {PEER}, null));
        AppHost.waitFor(() -> hasBroadcast("com.miui.voip.action.STATUS_CHANGED"));
        Cursor cursor = resolver.query(status, null, null, new String[] {"+86 139 0013 9000"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(1, cursor.getInt(cursor.getColumnIndex("audio_online")));
        assertEquals(1, cursor.getInt(cursor.getColumnIndex("video_online")));

        // users: the peer, found activated, is a user now; the unknown number is not
        cursor = resolver.query(VoipContract.USERS_URI, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("+86" + PEER, cursor.getString(0));
        assertEquals(1, cursor.getCount());

        // contact_status/#: the contact's numbers are asked of the server, the caller waits
        assertEquals(1, contactStatus(resolver, peer).getInt(2));
        assertNull(contactStatus(resolver, stranger));
        assertNull(resolver.query(status, null, null, new String[] {STRANGER}, null));
    }

    /** The contact's status row, asked from another thread as another app's query is. */
    private static Cursor contactStatus(final ContentResolver resolver, final long contactId) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Future<Cursor> result = executor.submit(new Callable<Cursor>() {
            @Override
            public Cursor call() {
                Cursor cursor = resolver.query(ContentUris.withAppendedId(VoipContract.CONTACT_STATUS_URI, contactId),
                        null, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                }
                return cursor;
            }
        });
        AppHost.waitFor(result::isDone);
        executor.shutdown();
        return result.get();
    }

    private static boolean hasBroadcast(String action) {
        for (Intent intent : shadowOf(AppHost.app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
