package miui.os;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;

import java.util.List;

/**
 * Stand-in for the MIUI framework's miui.os.ProcessUtils: names a process of this app by its pid.
 */
public class ProcessUtils {

    /**
     * The name that ActivityManager lists for the pid; for this process, when it is not listed,
     * the name that Application knows. Null when neither knows it.
     */
    public static String getProcessNameByPid(int pid) {
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return pid == android.os.Process.myPid() ? Application.getProcessName() : null;
    }
}
