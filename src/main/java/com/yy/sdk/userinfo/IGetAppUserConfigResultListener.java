/*
 * Callback pair delivering an Integer-keyed string config map, or a failure result code.
 */
package com.yy.sdk.userinfo;

import java.util.Map;

public interface IGetAppUserConfigResultListener {
    public void onResult(Map<Integer, String> config);

    public void onFail(int resCode);
}
