/*
 * Starts and stops both event managers together; destroy tears them down in the same order that
 * init set them up.
 */
package com.miui.voip.event;

public class EventsManager {

    public static EventsManager getInstance() {
        return Holder.INSTANCE;
    }

    public void init() {
        EngineEventManager.getInstance().init();
        UserDataEventManager.getInstance().init();
    }

    public void destroy() {
        EngineEventManager.getInstance().destroy();
        UserDataEventManager.getInstance().destroy();
    }

    private EventsManager() {

    }

    private static class Holder {
        static final EventsManager INSTANCE = new EventsManager();
    }

}
