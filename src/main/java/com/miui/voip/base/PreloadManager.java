/*
 * Keeps drawables strongly referenced in a static list, so they stay loaded for the life of the
 * process.
 */
package com.miui.voip.base;

import android.graphics.drawable.Drawable;

import com.miui.voip.R;

import java.util.ArrayList;
import java.util.List;

public class PreloadManager {
    private static List<Drawable> sPreloadDrawables = new ArrayList<>();

    private PreloadManager() {
    }

    public static void preloadDrawable(int resID) {
        sPreloadDrawables.add(GlobalManager.getAppContext().getResources().getDrawable(resID));
    }

    /**
     * Each call appends another lock_bg entry. GlobalManager.init must have run first, since
     * preloadDrawable reads its context.
     */
    public void init() {
        preloadDrawable(R.drawable.lock_bg);
    }

    public static PreloadManager getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        static final PreloadManager INSTANCE = new PreloadManager();
    }
}
