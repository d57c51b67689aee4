/*
 * Callback for queryAppUserInfoAndCallOption: the call option with an AppUserList on success, or a
 * result code, 13 on timeout.
 */
package com.yy.sdk.userinfo;

import com.yy.sdk.protocol.userinfo.AppUserList;

public interface IQueryAppUserInfoAndCallOptionListener {
    public void onQueryAppUserInfoAndCallOptionSucceed(int calloption,
        AppUserList list);

    public void onQueryAppUserInfoAndCallOptionFailed(int resCode);
}
