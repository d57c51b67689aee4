package com.miui.voip.event;

import android.os.Bundle;

/**
 * An EventBus event: a message name and an optional bundle of arguments.
 */
public class BaseEvent {

    private final String mMsg;
    private final Bundle mBundle;

    public BaseEvent(String msg, Bundle bundle) {
        mMsg = msg;
        mBundle = bundle;
    }

    public BaseEvent(String msg) {
        this(msg, null);
    }

    public String getMsg() {
        return mMsg;
    }

    public Bundle getBundle() {
        return mBundle;
    }
}
