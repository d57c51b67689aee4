package com.miui.voiptalk.engine;

/**
 * Marks the app's types that carry a call's state to and from the engine.
 */
public interface VoipCallState {
}
