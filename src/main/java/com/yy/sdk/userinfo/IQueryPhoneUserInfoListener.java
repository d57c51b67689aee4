/*
 * Callback for queryPhoneUserInfo and getCachedAppUidTypeByPhone: a map from phone to users on
 * success, or a code (13 on timeout, 19 on a cache miss).
 */
package com.yy.sdk.userinfo;

import com.yy.sdk.protocol.userinfo.PhoneUserList;

import java.util.HashMap;

public interface IQueryPhoneUserInfoListener {
    public void onQueryPhoneUserInfoSucceed(HashMap<Long, PhoneUserList> phoneUserInfoMap);

    public void onQueryPhoneUserInfoFailed(int resCode);
}
