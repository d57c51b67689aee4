package com.miui.voiptalk.engine;

import java.util.List;

/**
 * The engine's account: activation of numbers and their status. Results come back per number,
 * in the order asked; a null result list means the answer is unknown.
 */
public abstract class Account {
    public static final long RESULT_FALSE = 0L;
    public static final long RESULT_TRUE = 1L;

    /** Bits of a getAccountStatus result; 0 is none of them. */
    public static final long ACCOUNT_ACTIVATED = 1L;
    public static final long VIDEO_SUPPORT = 1L << 1;
    public static final long VOICE_ONLINE = 1L << 2;
    public static final long VIDEO_ONLINE = 1L << 3;

    public interface IAccountResultCallback {
        void onResult(List<String> numbers, List<Long> results);
    }

    public abstract void activateAccount(String deviceId, List<String> phones, IAccountResultCallback callback);

    public abstract void isAccountActivated(List<String> phones, IAccountResultCallback callback);

    public abstract void isAccountUnActive(List<String> phones, IAccountResultCallback callback);

    public abstract void getAccountStatus(List<String> phones, IAccountResultCallback callback);

    public abstract boolean isTokenValid();

    public abstract boolean isLogouted();

    public abstract void logout(IAccountResultCallback callback);
}
