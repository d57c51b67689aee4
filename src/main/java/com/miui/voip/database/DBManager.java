/*
 * Holds one process-wide greenDAO database stack for the app's database: an open helper, a
 * DaoMaster built on its writable connection, and one DaoSession that every DAO getter draws from.
 * init() must run before any DAO getter, because the getters go through the session without a null
 * check. The database accessors return null until init() has created the helper. showLog switches
 * greenDAO's static query logging, so it affects every query builder in the process.
 */
package com.miui.voip.database;

import android.database.sqlite.SQLiteDatabase;

import com.miui.voip.base.GlobalManager;
import com.miui.voip.dao.ContactDao;
import com.miui.voip.dao.DaoMaster;
import com.miui.voip.dao.DaoSession;
import com.miui.voip.dao.DebugMsgDao;
import com.miui.voip.dao.UserDao;
import com.miui.voip.dao.VoipCallLogDao;

import de.greenrobot.dao.query.QueryBuilder;

public class DBManager {
    private static final String DB_NAME = "voip-db";

    private static DaoMaster.DevOpenHelper sDB;
    private static DaoMaster sDaoMaster;
    private static DaoSession sDaoSession;

    /**
     * Builds the helper, then opens the writable database to create the master, then the session,
     * in that order. Calling init() again replaces all three static references.
     */
    public static void init() {
        sDB = new DaoMaster.DevOpenHelper(GlobalManager.getAppContext(), DB_NAME, null);
        sDaoMaster = new DaoMaster(getWritableDB());
        sDaoSession = sDaoMaster.newSession();
    }

    /**
     * Turns logging of both the SQL text and its bound values on or off together, for every
     * QueryBuilder in the process.
     */
    public static void showLog(boolean flag) {
        QueryBuilder.LOG_SQL = flag;
        QueryBuilder.LOG_VALUES = flag;
    }

    public static DaoSession getDaoSession() {
        return sDaoSession;
    }

    /**
     * Returns null before init(); otherwise each call asks the helper, which can open or upgrade
     * the database on first use.
     */
    public static SQLiteDatabase getWritableDB() {
        if (sDB != null) {
            return sDB.getWritableDatabase();
        }
        return null;
    }

    public static SQLiteDatabase getReadableDB() {
        if (sDB != null) {
            return sDB.getReadableDatabase();
        }
        return null;
    }

    /**
     * Throws a NullPointerException if init() has not run, because the session is still null.
     */
    public static UserDao getUserDao() {
        return getDaoSession().getUserDao();
    }

    public static ContactDao getContactDao() {
        return getDaoSession().getContactDao();
    }

    public static DebugMsgDao getDebugMsgDao() {
        return getDaoSession().getDebugMsgDao();
    }

    public static VoipCallLogDao getVoipCallLogDao() {
        return getDaoSession().getVoipCallLogDao();
    }
}
