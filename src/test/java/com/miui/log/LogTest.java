/*
 * Checks that the debug-mode setting, applied by re-running Log.init, decides whether log lines
 * and logged exceptions are also appended to a dated text file on external storage, and that the
 * debug init installs DefaultExceptionHandler as the default uncaught handler. setUp saves the
 * current default handler, marks storage mounted, initialises GlobalManager with the Robolectric
 * application and works out today's file path. tearDown switches debug mode off, re-initialises
 * Log and puts the saved handler back, so later tests start from the non-debug state. The file is
 * polled rather than read once.
 */
package com.miui.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.miui.voip.base.GlobalManager;
import com.miui.voip.utils.MiuiVoipSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogTest {
    /**
     * Saved before the test because the debug init replaces the default uncaught handler; tearDown
     * restores it.
     */
    private Thread.UncaughtExceptionHandler mHandler;
    private File mLogFile;

    @Before
    public void setUp() {
        mHandler = Thread.getDefaultUncaughtExceptionHandler();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GlobalManager.init(RuntimeEnvironment.getApplication());
        // The name is LOG_DEBUG_PATH, then today's date as yyyy-MM-dd, then ".txt", resolved under
        // the external storage directory.
        mLogFile = new File(Environment.getExternalStorageDirectory(), XMExceptionHandler.LOG_DEBUG_PATH
                + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
    }

    @After
    public void tearDown() {
        MiuiVoipSettings.setBoolean(MiuiVoipSettings.SettingConstants.DEBUG_MODE, false);
        Log.init();
        Thread.setDefaultUncaughtExceptionHandler(mHandler);
    }

    @Test
    public void debugModeWritesTheFileLogUntilItIsTurnedOff() throws Exception {
        MiuiVoipSettings.setBoolean(MiuiVoipSettings.SettingConstants.DEBUG_MODE, true);
        Log.init();
        Log.i("LogTest", "into the file");
        Log.e("LogTest", new IllegalStateException("broken"));
        String text = waitForLog("broken");
        assertTrue(text, text.contains("LogTest: into the file"));
        assertTrue(text, text.contains("java.lang.IllegalStateException: broken"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler);

        MiuiVoipSettings.setBoolean(MiuiVoipSettings.SettingConstants.DEBUG_MODE, false);
        Log.init();
        Log.i("LogTest", "only to logcat");
        // Nothing can be waited for when checking that a line is absent, so a fixed 300 ms gives
        // any pending write time to land first.
        Thread.sleep(300);
        assertFalse(read().contains("only to logcat"));
    }

    /**
     * Polls at most 50 times, 100 ms apart, so about 5 seconds. It returns the last text even when
     * part never shows up, so the caller's assertion message shows what the file held.
     */
    private String waitForLog(String part) throws Exception {
        String text = read();
        for (int i = 0; i < 50 && !text.contains(part); i++) {
            Thread.sleep(100);
            text = read();
        }
        return text;
    }

    private String read() throws Exception {
        // A file that does not exist yet reads as an empty string, so polling can begin before the
        // first write.
        return mLogFile.exists() ? new String(Files.readAllBytes(mLogFile.toPath()), "UTF-8") : "";
    }
}
