/*
 * Drives the background work with connectivity broadcasts and engine statistics, then checks what
 * MiStatManager logged. The engine is turned on in the UI role. A disconnect and reconnect must
 * send the daily active report exactly once, and a second reconnect on the same day must send
 * nothing more. A stop-call event and a packet-loss event must each be recorded once, along with
 * the offline stop-call command.
 */
package com.miui.voip.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.miui.voip.engine.manager.EngineFactory;
import com.miui.voip.engine.manager.StatReporter;
import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;
import com.miui.voip.launch.HostedVoipApp;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.voiptalk.engine.EngineStatEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The background work: reconnects, the daily active report and statistics. */
public class ConnectivityChangedReceiverTest extends HostedAppTest {

    /** How many statistics events MiStatManager has recorded (logged) with this command. */
    private static int recorded(String command) {
        // Spaces on both sides keep one command from matching inside another, so "
        // APP_REPORT_ACTIVE_STATUS " does not count an APP_REPORT_ACTIVE_DATA_STATUS line.
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            count += item.msg.startsWith("MiStatManager: ") && item.msg.contains(" " + command + " ") ? 1 : 0;
        }
        return count;
    }

    private static void awaitRecorded(String command, int count) throws InterruptedException {
        // Polls at most 100 times, 20 ms apart, which is about 2 s, idling between polls. It
        // returns without failing when the count is not reached, so the assertions that follow do
        // the checking.
        for (int i = 0; i < 100 && recorded(command) < count; i++) {
            Thread.sleep(20);
            AppHost.idle();
        }
    }

    /**
     * The receiver's startService calls are only recorded, so deliverStartedServices hands them to
     * onStartCommand after the broadcast has run.
     */
    private static void network(boolean connected) {
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
        AppHost.idle();
        ((HostedVoipApp) AppHost.app()).deliverStartedServices();
    }

    @Test
    public void aReconnectSendsTheDailyReportOnceADayAndStatisticsReachMiStat() throws Exception {
        // the host's clock (Robolectric's, which android.text.format.Time reads) shows the time of day
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        MiuiVoipSettings.setVoipActivated(true);
        AppHost.startUiProcess();
        AppHost.app().sendBroadcast(new Intent("com.miui.voip.action.TURN_ON_VOIP"));
        // Polls up to 100 times, 20 ms apart, for the engines that the TURN_ON_VOIP broadcast
        // starts; the assertion then fails if they never came up.
        for (int i = 0; i < 100 && !EngineFactory.getInstance().isEnginesRunning(); i++) {
            Thread.sleep(20);
            AppHost.idle();
        }
        assertTrue(EngineFactory.getInstance().isEnginesRunning());

        network(false);
        network(true);
        // Waits for the data-status report, then expects exactly one active-status report. The
        // stored report time must be set, above its default of 0.
        awaitRecorded("APP_REPORT_ACTIVE_DATA_STATUS", 1);
        assertEquals(1, recorded("APP_REPORT_ACTIVE_STATUS"));
        assertTrue(MiuiVoipSettings.getLong("miui_voip_active_daily_report_time", 0) > 0);

        // the same day: a second reconnect reports nothing more
        network(false);
        network(true);
        // With nothing to wait for, the test sleeps 200 ms and idles so any second report would
        // have had time to be logged.
        Thread.sleep(200);
        AppHost.idle();
        assertEquals(1, recorded("APP_REPORT_ACTIVE_STATUS"));

        // the engine's statistics
        EngineStatEvent event = new EngineStatEvent();
        // One event object is reused: the second report only changes its command and value.
        event.sessionId = "s1";
        event.command = StatReporter.COMMAND_STOP_CALL;
        event.value = 213;
        new StatReporter(1).reportEvent(event);
        event.command = "ACTION_PACKET_LOSS_RATE";
        event.value = 3;
        new StatReporter(1).reportEvent(event);
        awaitRecorded("ACTION_PACKET_LOSS_RATE", 1);
        // The stop call with value 213 is recorded once under COMMAND_STOP_CALL.
        assertEquals(1, recorded(StatReporter.COMMAND_STOP_CALL));
        // a hang-up because the callee is offline counts under its own command too
        assertEquals(1, recorded(StatReporter.COMMAND_STOP_CALL_OF_OFFLINE));
        // The packet-loss event with value 3 must appear as a calculate line, with the trailing
        // space keeping a longer value such as 30 from matching.
        boolean calculated = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            calculated |= item.msg.startsWith("MiStatManager: calculate event: cate_sdk ACTION_PACKET_LOSS_RATE = 3 ");
        }
        assertTrue(calculated);
    }
}
