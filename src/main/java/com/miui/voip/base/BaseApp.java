/*
 * Runs the setup shared by every process of the app: it stores the application context, then
 * classifies the process, then starts logging, the database and analytics. Terminating does
 * nothing.
 */
package com.miui.voip.base;

import com.miui.log.Log;
import com.miui.voip.database.DBManager;
import com.miui.voip.manager.AnalyticsManager;

import miui.external.ApplicationDelegate;

public class BaseApp implements IApp {
    private BaseApp() {
    }

    public static BaseApp getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public void onCreate(ApplicationDelegate applicationDelegate) {
        // Must come first, because ProcessManager.init resolves process-name suffixes through
        // GlobalManager.getString.
        GlobalManager.init(applicationDelegate.getApplicationContext());
        ProcessManager.getInstance().init();
        Log.init();
        DBManager.init();
        AnalyticsManager.init();
    }

    @Override
    public void onTerminate(ApplicationDelegate applicationDelegate) {
    }

    private static class Holder {
        static final BaseApp INSTANCE = new BaseApp();
    }
}
