package com.miui.voip.call.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;
import com.miui.voip.launch.OnlineApp;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.voiptalk.activity.InCallPresenter;

import miui.provider.ExtraTelephony;

import org.junit.Test;

import java.util.concurrent.Callable;

/**
 * Anti-spam: with only-VoIP-with-contacts on, a stranger's call is refused (the caller is
 * freed) and goes into the firewall log; once the caller is a contact, the call rings, and the
 * user's reject frees the caller.
 */
public class AntiSpamManagerTest extends HostedAppTest {

    @Test
    public void onlyContactsRefusesAStrangerAndLetsAContactRing() throws Exception {
        AppHost.installPhoneProviders();
        OnlineApp.start();
        MiuiVoipSettings.setBoolean("miui_voip_only_voip_with_contacts", true);

        assertTrue(AppHost.startServer().callFromPeer(OnlineApp.MY_PHONE, false));
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return firewallLogs() == 1;
            }
        });
        // refused: the caller is free again, and no call reached the call screen
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return AppHost.startServer().callFromPeer(OnlineApp.MY_PHONE, false);
            }
        });
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return firewallLogs() == 2;
            }
        });
        assertEquals(0, CallManager.getInstance().getCall().getCallState());

        AppHost.addContact("Peer", OnlineApp.PEER);
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return AppHost.startServer().callFromPeer(OnlineApp.MY_PHONE, false);
            }
        });
        // it rings: the call UI holds it as incoming
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return InCallPresenter.getInstance().getInCallState().isIncoming();
            }
        });
        assertEquals("Peer", CallManager.getInstance().getCall().getName());
        assertEquals(2, firewallLogs());

        // the user rejects the ringing call (as another app asks, through LocalVoipService)
        RemoteVoipManager.getInstance().endCall();
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return CallManager.getInstance().getCall().getDisconnectCause() == 2002
                        && AppHost.startServer().callFromPeer(OnlineApp.MY_PHONE, false);
            }
        });
    }

    private static int firewallLogs() {
        Cursor c = AppHost.app().getContentResolver().query(ExtraTelephony.FirewallLog.CONTENT_URI, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
