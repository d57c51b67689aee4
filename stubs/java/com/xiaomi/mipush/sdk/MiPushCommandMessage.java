package com.xiaomi.mipush.sdk;

/**
 * Stand-in for the Xiaomi push SDK's MiPushCommandMessage: the result of a command such as
 * "register".
 */
public class MiPushCommandMessage {
    private final String mCommand;
    private final long mResultCode;

    MiPushCommandMessage(String command, long resultCode) {
        mCommand = command;
        mResultCode = resultCode;
    }

    @Override
    public String toString() {
        return "command: " + mCommand + " resultCode: " + mResultCode;
    }
}
