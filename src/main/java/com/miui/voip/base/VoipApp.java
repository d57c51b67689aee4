/*
 * Application entry point that hands lifecycle events to a delegate. The delegate runs the shared
 * setup and then the part matching the current process type. A LeakCanary process gets only the
 * shared setup.
 */
package com.miui.voip.base;

import com.miui.log.Log;
import com.miui.voip.utils.LogUtils;

import miui.external.Application;
import miui.external.ApplicationDelegate;

public class VoipApp extends Application {
    public static final String TAG = LogUtils.getAppTag(VoipApp.class);

    @Override
    public VoipAppDelegate onCreateApplicationDelegate() {
        return new VoipAppDelegate();
    }

    class VoipAppDelegate extends ApplicationDelegate {
        @Override
        public void onCreate() {
            super.onCreate();
            // Must run before the switch: BaseApp.onCreate calls ProcessManager.init, which sets
            // the type read next. Without it, every process would take the MainProcess branch.
            BaseApp.getInstance().onCreate(this);
            switch (ProcessManager.getInstance().getProcessType()) {
                case MainProcess: {
                    MainApp.getInstance().onCreate(this);
                    break;
                }
                case UIProcess: {
                    UIApp.getInstance().onCreate(this);
                    break;
                }
                default: {
                    break;
                }
            }
        }

        @Override
        public void onTerminate() {
            Log.i(VoipApp.TAG, "onTerminate");
            super.onTerminate();
            // Base termination is a no-op; the process-specific branch does the actual release.
            BaseApp.getInstance().onTerminate(this);
            switch (ProcessManager.getInstance().getProcessType()) {
                case MainProcess: {
                    MainApp.getInstance().onTerminate(this);
                    break;
                }
                case UIProcess: {
                    UIApp.getInstance().onTerminate(this);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
}
