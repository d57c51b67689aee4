/*
 * Telephony helpers for the VoIP call flow. They format elapsed time, start MakeCallService with a
 * VoIP call request, and read the phone's call state through TelephonyManager or a reflective
 * ITelephony call. They also decide whether the user must pick a SIM. CallIntentBuilder assembles
 * a privileged CALL intent aimed at the system phone package through IntentScope.
 */
package com.miui.voip.call.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ServiceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.android.internal.telephony.ITelephony;
import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.call.service.MakeCallService;
import com.miui.voip.engine.manager.SimStatusUtils;
import com.miui.voip.utils.BuildModeUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class CallUtils {
    private static final String TAG = CallUtils.class.getSimpleName();

    /**
     * The input is in milliseconds and is cut to whole seconds before formatting; 125,000 ms
     * becomes "02:05".
     */
    public static String formatTickTime(long time) {
        return DateUtils.formatElapsedTime(time / 1000);
    }

    /**
     * The extras match the keys MakeCallService reads. callId becomes the contact id and number
     * becomes the contact name, while the dialled numbers come from the list.
     */
    public static void dialVoipPhone(long callId, String number, List<String> numbers,
            int action, int from) {
        String[] numberArray = new String[numbers.size()];
        String[] finalNumber = numbers.toArray(numberArray);
        Intent intent = new Intent(GlobalManager.getAppContext(), MakeCallService.class);
        intent.setAction("com.miui.voip.action.MAKE_VOIP_CALL");
        intent.putExtra("extra_contact_id", callId);
        intent.putExtra("extra_contact_name", number);
        intent.putExtra("extra_numbers", finalNumber);
        intent.putExtra("extra_call_type",
                action);
        intent.putExtra("extra_make_voip_call_from",
                from);
        GlobalManager.getAppContext().startService(intent);
    }

    /**
     * 普通通话是否正在通话中
     */
    public static boolean isInPhoneCall() {
        TelephonyManager tm =
                (TelephonyManager) GlobalManager.getAppContext().getSystemService(
                        Context.TELEPHONY_SERVICE);
        // Any state other than idle, ringing or off-hook, counts as being in a phone call; a
        // missing TelephonyManager reads as not in a call.
        if (tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            return true;
        }
        return false;
    }

    public static boolean isOffhook() {
        // The isOffhook signature is chosen by platform level: on M it takes a String, invoked
        // here with an empty string, and otherwise it takes no arguments. Any failure is logged
        // and the result stays false.
        ITelephony telephony = ITelephony.Stub.asInterface(ServiceManager.checkService("phone"));
        boolean result = false;
        try {
            Class<?> telephonyClass = telephony.getClass();
            Method isOffhook;
            if (BuildModeUtils.isAndroidM()) {
                isOffhook =
                        telephonyClass.getMethod("isOffhook", new Class[] {
                                String.class
                        });
                isOffhook.setAccessible(true);
                result = (Boolean) isOffhook.invoke(telephony, "");
            } else {
                isOffhook =
                        telephonyClass.getMethod("isOffhook");
                isOffhook.setAccessible(true);
                result = (Boolean) isOffhook.invoke(telephony);
            }
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "NoSuchMethodException", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "InvocationTargetException", e);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Manual choice is needed only with several SIMs inserted, no default voice SIM and a simId
     * that is not effective.
     */
    public static boolean needManualChooseSim(long simId) {
        return SimStatusUtils.isMSimInsert() &&
                !SimStatusUtils.hasDefaultVoiceSim() &&
                !SimStatusUtils.isSimIdEffective(simId);
    }

    public static boolean needShowChooseSimDialog() {
        return SimStatusUtils.isMSimInsert() && !SimStatusUtils.hasDefaultVoiceSim();
    }

    public static class CallIntentBuilder {
        private static final String EMPTY_NUMBER = "";

        private Intent mCallIntent;

        public CallIntentBuilder(CharSequence phoneNumber) {
            mCallIntent = initCallIntent(phoneNumber);
        }

        private Intent initCallIntent(CharSequence phoneNumber) {
            Intent intent = new Intent("android.intent.action.CALL_PRIVILEGED");
            // An empty number is dialled as an empty tel URI, and the intent carries the
            // send-empty-flash extra.
            if (TextUtils.isEmpty(phoneNumber)) {
                phoneNumber = EMPTY_NUMBER;
                intent.putExtra("com.android.phone.extra.SEND_EMPTY_FLASH", true);
            }

            Uri uri = Uri.fromParts("tel", phoneNumber.toString(), null);
            intent.setData(uri);
            return intent;
        }

        /**
         * 设置拨打电话使用的卡槽
         *
         * @param simId 可使用的卡槽
         * @return Builder对象
         */
        public CallIntentBuilder setSimId(long simId) {
            // On a single-SIM device the slot is not attached and the builder is returned
            // unchanged.
            if (SimStatusUtils.isMSimInsert()) {
                mCallIntent.putExtra("com.android.phone.ORIGINAL_SIM_ID", simId);
            }
            return this;
        }

        public Intent build() {
            // setFlags replaces any earlier flags. Every build call changes and returns the same
            // Intent object.
            mCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            IntentScope.processIntentScope(mCallIntent, IntentScope.PACKAGE_NAME_PHONE);
            return mCallIntent;
        }

        /**
         * NEW_TASK is set by build, so a non-Activity context can start the call.
         */
        public void start(Context context) {
            Log.d(TAG, "Dialing happened");
            context.startActivity(build());
        }

    }

}
