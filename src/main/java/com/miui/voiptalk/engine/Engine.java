package com.miui.voiptalk.engine;

import android.content.Context;

/**
 * A calling engine as the app drives it: bound once with init, online through openConnection,
 * and its account.
 */
public abstract class Engine {

    public interface EngineInitCallback {
        void onComplete(boolean success);
    }

    public abstract boolean init(Context context, EngineConfigs config, EventTracker eventTracker,
            EngineInitCallback callback);

    public abstract void destroy();

    public abstract void openConnection();

    public abstract boolean isConnectionAlive();

    public abstract Account getAccount();

    public abstract void setBgIncomingCallBoardCast(String action);

    public abstract void setDeveloperMode(boolean on);

    public abstract boolean isDeveloperMode();
}
