/*
 * Contract each VoIP engine implements: lifecycle callbacks for start, start completion and
 * destroy, activating a number with an ActivateCallback, availability and running state, and
 * access to the wrapped Engine and its configs.
 */
package com.miui.voip.engine.manager;

import com.miui.voip.engine.activate.ActivateCallback;
import com.miui.voiptalk.engine.Engine;
import com.miui.voiptalk.engine.EngineConfigs;

public interface IEngine {

    void onStart();

    void activate(String number, ActivateCallback callback);

    void onStartComplete(boolean success);

    /**
     * 引擎是否可用
     */
    boolean isEnable();

    /**
     * 引擎是否是活跃状态
     */
    boolean isRunning();

    Engine getEngine();

    EngineConfigs getConfigs();

    void onDestroy();
}
