/*
 * Startup and shutdown for the UI process. onCreate sets up the call engine and status bar access,
 * preloads drawables, then sets up anti-spam and tone files. onTerminate releases call resources
 * and then the global UI state.
 */
package com.miui.voip.base;

import com.miui.log.Log;
import com.miui.voip.call.manager.AntiSpamManager;
import com.miui.voip.call.manager.CallManager;
import com.miui.voip.utils.LogUtils;
import com.miui.voip.utils.ToneUtils;

import miui.external.ApplicationDelegate;

public class UIApp implements IApp {
    private static final String TAG = LogUtils.getAppTag(UIApp.class);
    private UIApp() {
    }

    public static UIApp getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public void onCreate(ApplicationDelegate applicationDelegate) {
        Log.i(TAG, "onCreate");
        GlobalUIManager.init(applicationDelegate.getApplicationContext());
        PreloadManager.getInstance().init();
        AntiSpamManager.init();
        ToneUtils.initFiles();
    }

    @Override
    public void onTerminate(ApplicationDelegate applicationDelegate) {
        Log.i(TAG, "onTerminate");
        // 释放通话资源
        CallManager.getInstance().releaseResource();

        // Must follow an earlier GlobalUIManager.init in this process, or its status bar reference
        // is null.
        GlobalUIManager.release(applicationDelegate.getApplicationContext());
    }

    private static class Holder {
        static final UIApp INSTANCE = new UIApp();
    }
}
