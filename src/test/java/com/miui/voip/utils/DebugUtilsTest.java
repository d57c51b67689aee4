/*
 * Checks that debug messages are stored only after debug mode is switched on and a start marker is
 * written. setUp prepares the global context and then the database before each test. The test
 * writes one message before enabling debug mode and one after. waitForDb then drains the
 * database's serial queue, so the query runs only after every pending write.
 */
package com.miui.voip.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.miui.voip.base.GlobalManager;
import com.miui.voip.dao.DebugMsg;
import com.miui.voip.dao.DebugMsgDao;
import com.miui.voip.database.DBManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DebugUtilsTest {

    @Before
    public void setUp() {
        GlobalManager.init(RuntimeEnvironment.getApplication());
        DBManager.init();
    }

    @Test
    public void debugMessagesAreStoredOnlyInDebugMode() throws Exception {
        // Written while debug mode is still off, so it must be absent from the ENGINE rows below.
        DebugUtils.addMsg(DebugUtils.DebugMsgType.ENGINE, "not stored");
        MiuiVoipSettings.setBoolean(MiuiVoipSettings.SettingConstants.DEBUG_MODE, true);
        DebugUtils.startMsg();
        DebugUtils.addMsg(DebugUtils.DebugMsgType.ENGINE, "login");
        waitForDb();

        List<DebugMsg> engine = DBManager.getDebugMsgDao().queryBuilder()
                .where(DebugMsgDao.Properties.MsgType.eq(DebugUtils.DebugMsgType.ENGINE))
                .orderAsc(DebugMsgDao.Properties.MsgTime)
                .build().list();
        // Expects the Start marker written by startMsg first and the message second, ordered by
        // time; equal times are allowed by the <= check.
        assertEquals(2, engine.size());
        assertEquals("Start", engine.get(0).getMsgContent());
        assertEquals("login", engine.get(1).getMsgContent());
        assertTrue(engine.get(0).getMsgTime() <= engine.get(1).getMsgTime());
        // Three rows in all but only two of type ENGINE, so one stored row carries a different
        // type.
        assertEquals(3, DBManager.getDebugMsgDao().count());
    }

    /**
     * The marker task goes onto the same serial database queue as the writes, so it runs only
     * after every write queued before it; the five-second bound fails the test instead of hanging.
     */
    private static void waitForDb() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        ThreadUtils.postOnDbSerial(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
