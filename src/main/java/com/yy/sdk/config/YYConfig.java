package com.yy.sdk.config;

import android.content.Context;
import android.text.TextUtils;

import com.yy.sdk.engine.VoipEngine;
import com.yy.sdk.outlet.YYTimeouts;
import com.yy.sdk.util.DeviceId;
import com.yy.sdk.util.Utils;

/**
 * The service's account config: the stored SDKUserData and NetworkData, served to the app
 * through IConfig.
 */
public class YYConfig extends IConfig.Stub {
    private final Context mContext;
    private final SDKUserData mUserData;
    private NetworkData mNetworkData;
    private volatile int mWaitTs;

    public YYConfig(Context context) {
        mContext = context;
        mUserData = new SDKUserData(context);
    }

    /** The SDK's VERSION_CODE in the top byte, the app's version code below it. */
    public static int getHybridVersionCode(Context context) {
        return (VoipEngine.VERSION_CODE << 24) | (getAppVersionCode(context) & 0xFFFFFF);
    }

    public static int getAppVersionCode(Context context) {
        return Utils.getPackageVersionCode(context);
    }

    public SDKUserData userData() {
        return mUserData;
    }

    public synchronized NetworkData getNetworkData() {
        if (mNetworkData == null) {
            mNetworkData = new NetworkData(mContext);
        }
        return mNetworkData;
    }

    /** The id given at activation, else this device's own id. */
    public String deviceId() {
        String id = mUserData.deviceId;
        return TextUtils.isEmpty(id) ? DeviceId.get(mContext) : id;
    }

    @Override
    public int uid() {
        return mUserData.uid;
    }

    @Override
    public int appId() {
        return mUserData.appId;
    }

    @Override
    public long phoneNo() {
        return mUserData.phoneNo;
    }

    @Override
    public byte[] cookie() {
        return mUserData.cookie;
    }

    @Override
    public boolean isCookieValid() {
        return mUserData.uid != 0 && mUserData.cookie != null && mUserData.cookie.length > 0;
    }

    @Override
    public boolean isLogouted() {
        return mUserData.logouted;
    }

    public void markLogouted() {
        mUserData.logouted = true;
        mUserData.save();
    }

    public void clearLogoutMark() {
        mUserData.logouted = false;
        mUserData.save();
    }

    public void clearUserData() {
        mUserData.clear();
    }

    /** Milliseconds that a call-mode query waits for its reply, as the server last gave it. */
    @Override
    public void setWaitTs(int ts) {
        mWaitTs = ts;
    }

    public int getWaitTs() {
        return mWaitTs > 0 ? mWaitTs : YYTimeouts.IP_READ_TIMEOUT;
    }
}
