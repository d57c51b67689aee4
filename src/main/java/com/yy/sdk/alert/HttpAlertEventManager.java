/*
 * Sends one alert over HTTP: the event becomes a JSON object filled with config defaults, is
 * padded and TEA-encrypted with TEA_KEYS, and is then uploaded. The shared instance must first be
 * given a Context through init, or sendAlert does nothing. deinit returns it to that inert state.
 */
package com.yy.sdk.alert;

import android.content.Context;
import android.text.TextUtils;

import com.yy.sdk.config.YYConfig;
import com.yy.sdk.util.HttpUtils;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;

import org.json.JSONObject;

public class HttpAlertEventManager {
    private static final String TAG = "lorlator-httpalert";
    private static HttpAlertEventManager instance = new HttpAlertEventManager();
    public static final int[] TEA_KEYS = {0x00000000, 0x00000000, 0x00000000, 0x00000000};
    private Context mContext;
    private YYConfig mConfig;

    private HttpAlertEventManager() {
    }

    public static HttpAlertEventManager getInstance() {
        return instance;
    }

    public void init(Context context, YYConfig config) {
        mContext = context;
        mConfig = config;
    }

    public void deinit() {
        mContext = null;
        mConfig = null;
    }

    /**
     * Returns false when there is no Context, no network or no JSON, or when any step throws; it
     * returns true once the upload call returns.
     */
    public boolean sendAlert(HttpAlertEvent event) {
        boolean sent = false;

        if (mContext == null) {
            return sent;
        }

        try {
            boolean shouldSendAlert = Utils.isNetworkAvailable(mContext);

            if (shouldSendAlert) {
                String jsonString = getAlertString(event);

                if (!TextUtils.isEmpty(jsonString)) {
                    // TEA 按8字节分组加密，空格补齐
                    while (jsonString.length() % 8 != 0) {
                        jsonString += " ";
                    }

                    // The bytes are regrouped as ints for Utils.teaEncrypt and then turned back
                    // into bytes for the upload.
                    int[] encryptData = Utils.teaEncrypt(Utils.byteArrayToIntArray(jsonString.getBytes()), TEA_KEYS);
                    HttpUtils.uploadAlertInfo(mContext, Utils.intArrayToByteArray(encryptData));
                    Log.d(TAG, "uploadAlertInfo:" + jsonString);
                    sent = true;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "send http alert failed", e);
        }

        return sent;
    }

    /**
     * Returns null if building the JSON throws; sendAlert treats null like an empty string and
     * sends nothing.
     */
    private String getAlertString(HttpAlertEvent event) {
        try {
            JSONObject obj = new JSONObject();

            // Without a config, uid falls back to 0 and appid to 28; a configured appid that is
            // not positive is also sent as 28.
            int uid = (mConfig != null) ? mConfig.uid() : 0;
            int appId = (mConfig != null) ? mConfig.appId() : 28;
            // Masking sends uid and seq as unsigned 32-bit values, so an int of -1 becomes
            // 4294967295.
            obj.put("uid", uid & 0xFFFFFFFFL);
            obj.put("appid", appId <= 0 ? 28 : appId);
            obj.put("seqid", event.seq & 0xFFFFFFFFL);
            obj.put("event_type", event.eventType);
            obj.put("error_type", event.errorType);
            obj.put("error_code", event.errorCode);
            obj.put("uri", event.uri);
            obj.put("version", String.valueOf(1));
            obj.put("phone", (event.phone == null) ? "" : event.phone);
            obj.put("network_type", Utils.getNetworkType(mContext));
            obj.put("payload", "");

            String deviceId = "";

            // The event's own device id wins, then the config's; otherwise an empty string is
            // sent.
            if (event.deviceId != null) {
                deviceId = event.deviceId;
            } else if (mConfig != null) {
                deviceId = mConfig.deviceId();
            }

            obj.put("device_id", deviceId);
            obj.put("platform", 2);

            // The extra field is left out entirely when no key:value pair was added.
            if (!TextUtils.isEmpty(event.extra)) {
                obj.put("extra", event.extra);
            }
            return obj.toString();
        } catch (Exception e) {
            Log.w(TAG, "compose alert string", e);
            return null;
        }
    }
}
