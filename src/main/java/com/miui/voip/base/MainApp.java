/*
 * Startup and shutdown for the main process. onCreate logs the build model and starts debug
 * messaging, then brings up preferences, process priority, events, the engine, user registration,
 * push, Bluetooth monitoring, stats and debug inspection, in that order. onTerminate undoes only
 * the stats manager and debug messaging.
 */
package com.miui.voip.base;

import com.miui.log.Log;
import com.miui.voip.call.manager.MainBluetoothManager;
import com.miui.voip.engine.manager.EngineManager;
import com.miui.voip.event.EventsManager;
import com.miui.voip.manager.MiStatManager;
import com.miui.voip.manager.UserManager;
import com.miui.voip.manager.VoipPushManager;
import com.miui.voip.utils.BuildModeUtils;
import com.miui.voip.utils.DebugUtils;
import com.miui.voip.utils.LogUtils;
import com.miui.voip.utils.PreferenceUtils;

import miui.external.ApplicationDelegate;

public class MainApp implements IApp {
    private static final String TAG = LogUtils.getAppTag(MainApp.class);
    private MainApp() {
    }

    public static MainApp getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public void onCreate(ApplicationDelegate applicationDelegate) {
        Log.i(TAG, "onCreate: " + BuildModeUtils.getMiuiBuildModel());
        DebugUtils.startMsg();

        PreferenceUtils.init();

        // Raises this process's priority level through ProcessManager; exceptions there are caught
        // and printed, so startup carries on.
        ProcessManager.getInstance().initProcessLevel();

        EventsManager.getInstance().init();

        // 服务引擎管理初始化
        EngineManager.getInstance().init();

        // 服务Server注册
        UserManager.getInstance().init();

        // Push通知
        VoipPushManager.getInstance().init();

        // 蓝牙状态监听
        MainBluetoothManager.init();

        MiStatManager.getInstance().init();

        DebugUtils.initStetho();

    }

    @Override
    public void onTerminate(ApplicationDelegate applicationDelegate) {
        Log.i(TAG, "onTerminate");
        MiStatManager.getInstance().release();

        DebugUtils.stopMsg();
    }

    private static class Holder {
        static final MainApp INSTANCE = new MainApp();
    }
}
