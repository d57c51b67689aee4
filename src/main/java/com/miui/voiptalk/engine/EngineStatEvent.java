package com.miui.voiptalk.engine;

/**
 * One statistics event of the engine, for its EventTracker.
 */
public class EngineStatEvent {
    public String sessionId;
    public int event;
    public String command;
    public long time;
    public float value;
}
