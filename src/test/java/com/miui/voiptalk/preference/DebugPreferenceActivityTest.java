/*
 * Exercises the developer tools of an alpha build end to end: the event list, the key-log dump,
 * the leak-watch switch and the crash handler. The device property is overridden once for the
 * class so every screen sees an alpha build. The test mounts external storage, turns debug mode on
 * and initialises logging before the UI process starts. It then writes an ENGINE message and walks
 * from the tools screen into the event list and that event's messages. File and list checks poll
 * because those writes finish on other threads.
 */
package com.miui.voiptalk.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.log.Log;
import com.miui.log.XMExceptionHandler;
import com.miui.voip.R;
import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;
import com.miui.voip.utils.DebugUtils;
import com.miui.voip.utils.MiuiVoipSettings;
import com.squareup.leakcanary.internal.DisplayLeakActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The debug tools of a debug (alpha) build. */
public class DebugPreferenceActivityTest extends HostedAppTest {

    @BeforeClass
    public static void alphaBuild() throws Exception {
        // Runs once before the class's tests so every activity opened reads the alpha device
        // value.
        ShadowSystemProperties.override("ro.product.mod_device", "phone_alpha");
    }

    /**
     * Polls up to 200 times at 20 ms, about 4 s, until the file exists and contains the text, then
     * returns the file's whole content.
     */
    private static String awaitText(File file, String text) throws Exception {
        for (int i = 0; i < 200 && !(file.exists() && new String(Files.readAllBytes(file.toPath())).contains(text)); i++) {
            Thread.sleep(20);
        }
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void debugToolsListEventsPrintLogsAndWatchLeaks() throws Exception {
        // the host: the phone's storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // developer mode on, as the version taps turn it on
        MiuiVoipSettings.setBoolean("miui_voip_debug_mode", true);
        // Logging is initialised after debug mode and storage are set up, and before the UI
        // process starts.
        Log.init();
        AppHost.startUiProcess();
        DebugUtils.addMsg(DebugUtils.DebugMsgType.ENGINE, "engine event");

        DebugPreferenceActivity activity = (DebugPreferenceActivity) AppHost.open(
                new Intent(AppHost.app(), DebugPreferenceActivity.class));
        VoipSettingActivityTest.click(activity, "pref_key_debug_event");
        Activity events = AppHost.open(shadowOf(activity).getNextStartedActivity());
        ListView list = (ListView) events.findViewById(R.id.list);
        // The ENGINE type constant is passed as the list position, so the rows of the event list
        // are expected in the order of the type values.
        list.performItemClick(null, DebugUtils.DebugMsgType.ENGINE, 0);
        Activity event = AppHost.open(shadowOf(events).getNextStartedActivity());
        assertEquals("ENGINE", event.getTitle());
        ListView messages = (ListView) event.findViewById(R.id.list);
        // The message list fills in asynchronously: up to 100 rounds of 20 ms, running main-looper
        // work each round, until at least one row appears.
        for (int i = 0; i < 100 && messages.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            AppHost.idle();
        }
        // The last row is read, so the newest message is expected at the end of the list.
        TextView text = (TextView) messages.getAdapter().getView(messages.getAdapter().getCount() - 1, null, messages)
                .findViewById(R.id.number);
        assertEquals("engine event", text.getText().toString());

        // the key logs go to the file log under the log folder
        VoipSettingActivityTest.click(activity, "pref_key_print_key_logs");
        // The file name is the debug log path plus today's date formatted as yyyy-MM-dd, followed
        // by .txt.
        File logFile = new File(Environment.getExternalStorageDirectory(), XMExceptionHandler.LOG_DEBUG_PATH
                + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
        // Waits for the end marker, then checks that the start marker is also present, so the
        // whole dump has been written.
        assertTrue(awaitText(logFile, "log cache users end").contains("log preferences start"));

        // LeakCanary: the switch stores its setting; the next watched screen installs the watcher
        VoipSettingActivityTest.click(activity, "pref_key_leak_canary");
        assertTrue(MiuiVoipSettings.BasicSettings.isLeakCanaryEnabled());
        // With the switch on, this watch call is what must enable the leak display component
        // checked next.
        DebugUtils.watch(activity);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, AppHost.app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(AppHost.app(), DisplayLeakActivity.class)));

        // the crash handler that Log installed hands the crash to XMExceptionHandler
        Thread crashed = new Thread(new Runnable() {
            @Override
            public void run() {
                // The default handler is called directly on a new thread; join makes sure that
                // call has returned before the crash files are read.
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                        new IllegalStateException("crash under test"));
            }
        });
        crashed.start();
        crashed.join();
        // The crash file's name is not fixed, so the contents of every file in the crash folder
        // are joined and searched for the message.
        File[] files = new File(XMExceptionHandler.LOG_FC_PATH).listFiles();
        String all = "";
        for (File file : files) {
            all += new String(Files.readAllBytes(file.toPath()));
        }
        assertTrue(all.contains("crash under test"));
    }
}
