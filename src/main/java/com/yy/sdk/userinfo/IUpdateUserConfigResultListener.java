/*
 * Callback for updateVideoSupportStatus: onSuccess for err 200, otherwise onFailed with the server
 * code or 408 on timeout.
 */
package com.yy.sdk.userinfo;

public interface IUpdateUserConfigResultListener {
    public void onSuccess();

    public void onFailed(int reason);
}
