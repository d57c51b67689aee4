/*
 * Holds the fields of one alert sent over HTTP and builds its free-form extra text as
 * comma-separated key:value pairs.
 */
package com.yy.sdk.alert;

import com.yy.sdk.util.Utils;

import java.util.Date;

public class HttpAlertEvent {
    public int eventType;
    public int errorType;
    public int errorCode;
    public int uri;
    /**
     * Package-private so the HTTP alert manager can read it; stays null until a putExtra method
     * runs.
     */
    String extra;
    public int seq;
    public String phone;
    public String deviceId;

    /**
     * The first call starts the text and later calls add ", " first: putExtraPassTime(150) then
     * putExtraVersion(3) yields "passTime:150, version:3".
     */
    private void putExtra(String key, String value) {
        if (extra == null) {
            extra = "";
        } else {
            extra += ", ";
        }

        extra += key;
        extra += ":";
        extra += value;
    }

    public void putExtraIp(String ip) {
        putExtra("ip", ip);
    }   

    public void putExtraPassTime(long passTime) {
        putExtra("passTime", String.valueOf(passTime));
    }
    
    public void putExtraEventTime(long clockTime) {
        putExtra("eventTime", Utils.getFormatedTime(new Date(clockTime)));
    }
    
    public void putExtraVersion(int version) {
        putExtra("version", String.valueOf(version));
    }
}
