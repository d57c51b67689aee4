/*
 * Starts BluetoothPhoneService through the application context; calling init again just delivers
 * another start request.
 */
package com.miui.voip.call.manager;

import android.content.Intent;

import com.miui.voip.base.GlobalManager;
import com.miui.voip.call.service.BluetoothPhoneService;

public class MainBluetoothManager {

    public static void init() {
        Intent intent = new Intent(GlobalManager.getAppContext(), BluetoothPhoneService.class);
        GlobalManager.getAppContext().startService(intent);
    }

}
