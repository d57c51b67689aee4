/*
 * Checks the call-log table and the monthly counters computed from it. Four rows are inserted with
 * insertOrReplace, two of them identical, and three stored rows are expected. Of those, the two
 * within the last month count as calls and share one number, while the 40-day-old row counts for
 * neither figure.
 */
package com.miui.voip.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.miui.voip.base.GlobalManager;
import com.miui.voip.dao.VoipCallLog;
import com.miui.voip.database.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VoipUtilsTest {
    /**
     * Milliseconds in one day: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Test
    public void callLogRowsAreKeptOnceAndCountedForTheLastMonth() {
        GlobalManager.init(RuntimeEnvironment.getApplication());
        DBManager.init();
        long now = System.currentTimeMillis();
        // Rows as CallLogger stores an outgoing call; the same call stored twice stays one row.
        DBManager.getVoipCallLogDao().insertOrReplace(new VoipCallLog(now - DAY, "13800138000"));
        // Same time and number as the row above, so insertOrReplace overwrites it and the count
        // stays at one row for this call.
        DBManager.getVoipCallLogDao().insertOrReplace(new VoipCallLog(now - DAY, "13800138000"));
        DBManager.getVoipCallLogDao().insertOrReplace(new VoipCallLog(now - 2 * DAY, "13800138000"));
        // 40 days back falls outside the month window, so this row adds to count() but not to
        // either monthly figure.
        DBManager.getVoipCallLogDao().insertOrReplace(new VoipCallLog(now - 40 * DAY, "13900139000"));

        assertEquals(3, DBManager.getVoipCallLogDao().count());
        assertEquals(2, VoipUtils.getCallTimesMonth());
        assertEquals(1, VoipUtils.getCallNumbersMonth());
    }
}
