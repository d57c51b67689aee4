/*
 * Sorts the current connection into Wi-Fi, 2G, 3G, 4G or none. getNetState walks SIM slots up to
 * SimStatusUtils.getSimCount() and keeps the first slot whose state is not NONE. Each slot check
 * asks ConnectivityManager for an active connection, treats an unmetered one as WIFI, and
 * otherwise maps that slot's telephony network type through getNetworkClass. The is*Accessible
 * helpers test that single result.
 */
package com.miui.voip.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.engine.manager.SimStatusUtils;

import miui.telephony.TelephonyManager;

public class NetworkUtils {
    private static String TAG = NetworkUtils.class.getSimpleName();

    public static boolean isNetAccessible() {
        NetState curState = getNetState();
        return curState != null && !NetState.NONE.equals(curState);
    }

    public static boolean isWifiAccessible() {
        NetState curState = getNetState();
        return NetState.WIFI.equals(curState);
    }

    public static boolean is2GAccessible() {
        NetState curState = getNetState();
        return NetState.MN2G.equals(curState);
    }

    public static NetState getNetState() {
        NetState state = NetState.NONE;
        // With zero SIMs the loop never runs and NONE is returned even while an unmetered
        // connection is active, because the Wi-Fi test sits inside the per-slot check.
        for (int slotId = 0; slotId < SimStatusUtils.getSimCount(); slotId++) {
            state = getNetStateForSlot(slotId);
            if (state != null && !NetState.NONE.equals(state)) {
                break;
            }
        }
        return state;
    }

    private static NetState getNetStateForSlot(int slotId) {
        NetState state = NetState.NONE;
        try {
            ConnectivityManager connManager = (ConnectivityManager) GlobalManager.getAppContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connManager.getActiveNetworkInfo();
            if (info == null || !info.isConnectedOrConnecting()) {
                return NetState.NONE;
            }

            // On API 16 and later any unmetered active network counts as WIFI, whatever its
            // transport; older releases check the Wi-Fi type directly.
            if (Build.VERSION.SDK_INT >= 16) {
                if (!connManager.isActiveNetworkMetered()) {
                    return NetState.WIFI;
                }
            } else {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return NetState.WIFI;
                }
            }

            TelephonyManager telManager = GlobalManager.getTelephonyManager();
            int net = telManager.getNetworkTypeForSlot(slotId);
            state = getNetworkClass(net);
        } catch (Exception e) {
            Log.e(TAG, "getNetState", e);
        }
        return state;
    }

    private static NetState getNetworkClass(int networkType) {
        NetState state;
        switch (networkType) {
            // 2G network types
            case 1:
            case 2:
            case 4:
            case 7:
            case 11:
            case 16:
                state = NetState.MN2G;
                break;

            // 3G network types
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 15:
            case 17:
                state = NetState.MN3G;
                break;

            // 4G network types
            case 13:
            case 18:
            case 19:
                state = NetState.MN4G;
                break;

            // Unlisted types are logged and reported as NONE, so getNetState moves on to the next
            // slot, and isNetAccessible is false if no slot matches.
            default:
                Log.e(TAG, "unknown network type: " + networkType);
                state = NetState.NONE;
                break;

        }
        return state;
    }

    public enum NetState {
        WIFI,
        MN2G,
        MN3G,
        MN4G,
        NONE
    }
}
