/*
 * Callback for fetchUserInfo: an Integer-keyed map of AppUserInfoMap on success, or a result code,
 * 13 on timeout.
 */
package com.yy.sdk.userinfo;

import com.yy.sdk.protocol.userinfo.AppUserInfoMap;

import java.util.HashMap;

public interface IAppUserInfoListener {
    public void onFetchSucceed(HashMap<Integer, AppUserInfoMap> userInfos);

    public void onFetchFailed(int resCode);
}
