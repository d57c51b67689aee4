/*
 * Posts a binary alert payload to an HTTP endpoint as a single attempt. The response is only
 * logged. One shared AsyncHttpClient is configured once with no retries and a 3-second timeout.
 * uploadAlertInfo takes the URL from a system property, or else the built-in default, and passes
 * the current time in seconds. uploadAlertInfoImp then turns that time into a Base64 Authorization
 * header and sends the bytes as an octet stream.
 */
package com.yy.sdk.util;

import android.content.Context;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;

public class HttpUtils {
    public static final int HTTP_ONESHOT_TIMEOUT = 3000;
    private static final String TAG = "lorlator-util";
    private static final String URL_HTTP_ALARM_PREFIX = "http://alerts.example";
    /**
     * System property: when set, the URL the alerts are posted to, in place of URL_HTTP_ALARM_PREFIX.
     */
    public static final String ALERT_URL_PROPERTY = "yysdk.alert.url";
    private static final AsyncHttpClient mOneShotClient;

    static {
        mOneShotClient = new AsyncHttpClient();
        // Zero retries means a failed post is dropped, not repeated; the following call then sets
        // the timeout to HTTP_ONESHOT_TIMEOUT milliseconds.
        mOneShotClient.setMaxRetriesAndTimeout(0, 0);
        mOneShotClient.setTimeout(HTTP_ONESHOT_TIMEOUT);
        mOneShotClient.setUserAgent("WeiHui-Android");
    }

    private static void uploadAlertInfoImp(Context context, byte[] alertInfo, String requestUrl, long ts) {
        // For ts 1000 this builds "28:1000", which is sent Base64-encoded as the header value.
        String secretKey = "28:" + ts;
        ByteArrayEntity byteArrayEntity = new ByteArrayEntity(alertInfo);
        List<Header> headers = new ArrayList<>();
        // Flag 2 is Base64.NO_WRAP, so the encoded header has no trailing newline; the digits and
        // colon are ASCII, so the default charset does not change the bytes.
        headers.add(new BasicHeader("Authorization", Base64.encodeToString(secretKey.getBytes(), 2)));
        mOneShotClient.post(context, requestUrl, (Header[]) headers.toArray(new Header[headers.size()]), byteArrayEntity, "application/octet-stream", new TextHttpResponseHandler() {
            @Override
            public void onProgress(int current, int total) {
                super.onProgress(current, total);
            }

            @Override
            public void onFailure(int status, Header[] headers, String errorResponse, Throwable exception) {
                Log.d(TAG, "post failed. status code=:" + status, exception);
            }

            @Override
            public void onSuccess(int status, Header[] headers, String response) {
                Log.d(TAG, "post success. status code=" + status);
            }
        });
    }

    public static void uploadAlertInfo(Context context, byte[] alertString) {
        // The property is read on every call, so setting it at runtime redirects later uploads.
        // Dividing by 1000 turns milliseconds into whole seconds.
        uploadAlertInfoImp(context, alertString, System.getProperty(ALERT_URL_PROPERTY, URL_HTTP_ALARM_PREFIX), System.currentTimeMillis() / 1000);
    }
}
