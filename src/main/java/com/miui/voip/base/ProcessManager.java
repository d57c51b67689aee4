/*
 * Works out which kind of process is running from its name and adjusts the process priority
 * through WhetstoneActivityManager. init must run before the type queries. Until then, and
 * whenever the name is null or matches no suffix, the type stays MainProcess. Each priority method
 * wraps its platform call in a catch, so an exception there does not reach the caller.
 */
package com.miui.voip.base;

import com.miui.log.Log;
import com.miui.voip.R;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.whetstone.WhetstoneActivityManager;

import miui.os.ProcessUtils;

public class ProcessManager {
    private static final String TAG = ProcessManager.class.getSimpleName();
    private ProcessType mProcessType = ProcessType.MainProcess;

    private ProcessManager() {
    }

    public static ProcessManager getInstance() {
        return Holder.INSTANCE;
    }

    public void init() {
        String curProcessName = ProcessUtils.getProcessNameByPid(android.os.Process.myPid());

        Log.i(TAG, "process: " + curProcessName);
        if (null != curProcessName) {
            // Both suffixes come from string resources. The process_ui one is checked before the
            // process_leakcanary one, and a name matching neither keeps the default.
            if (curProcessName.endsWith(GlobalManager.getString(R.string.process_ui))) {
                mProcessType = ProcessType.UIProcess;
            } else if (curProcessName.endsWith(GlobalManager.getString(R.string.process_leakcanary))) {
                mProcessType = ProcessType.LeakCanary;
            }
            Log.i(TAG, "processType: " + mProcessType);
        }

    }

    public void initProcessLevel() {
        try {
            // With voip enabled, the level is raised without a second argument. Otherwise the same
            // call also passes 600 * 1000, which initUIProcessLevel always passes.
            if (MiuiVoipSettings.isVoipEnabled()) {
                WhetstoneActivityManager.promoteApplicationLevel(2);
            } else {
                WhetstoneActivityManager.promoteApplicationLevel(2, 600 * 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initUIProcessLevel() {
        try {
            WhetstoneActivityManager.promoteApplicationLevel(2, 600 * 1000);
        } catch (Exception ignored) {
        }
    }


    public void releaseProcessLevel() {
        try {
            WhetstoneActivityManager.releaseApplicationPromoteLevel();
        } catch (Exception ignored) {
        }
    }

    public boolean isMainProcess() {
        return mProcessType == ProcessType.MainProcess;
    }

    public boolean isUIProcess() {
        return mProcessType == ProcessType.UIProcess;
    }

    public ProcessType getProcessType() {
        return mProcessType;
    }

    public enum ProcessType {MainProcess, UIProcess, LeakCanary}

    private static class Holder {
        static final ProcessManager INSTANCE = new ProcessManager();
    }
}
