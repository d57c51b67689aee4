package com.miui.voip.utils;

import android.system.ErrnoException;
import android.system.Os;

import java.io.File;

public class MiuiFileUtils {

    /**
     * Creates dir and its missing parents, each with the permissions that setPermissions gives.
     */
    public static boolean mkdirs(File dir, int mode, int uid, int gid) {
        if (dir.isDirectory()) {
            return true;
        }
        File parent = dir.getParentFile();
        if (parent != null && !mkdirs(parent, mode, uid, gid)) {
            return false;
        }
        return dir.mkdir() && setPermissions(dir.getPath(), mode, uid, gid);
    }

    /**
     * Sets the owner's and the others' read, write and execute bits of mode (java.io has no
     * group), then the owner and group ids; -1 keeps the current one.
     */
    public static boolean setPermissions(String path, int mode, int uid, int gid) {
        File file = new File(path);
        boolean ok = file.setReadable((mode & 0004) != 0, false)
                && file.setWritable((mode & 0002) != 0, false)
                && file.setExecutable((mode & 0001) != 0, false)
                && file.setReadable((mode & 0400) != 0, true)
                && file.setWritable((mode & 0200) != 0, true)
                && file.setExecutable((mode & 0100) != 0, true);
        if (ok && (uid != -1 || gid != -1)) {
            try {
                Os.chown(path, uid, gid);
            } catch (ErrnoException e) {
                ok = false;
            }
        }
        return ok;
    }
}
