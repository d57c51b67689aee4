package com.miui.voiptalk.engine;

/**
 * Receives the engine's statistics events.
 */
public abstract class EventTracker {

    public abstract boolean reportEvent(EngineStatEvent event);
}
