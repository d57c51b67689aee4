package com.yy.sdk.util;

import com.miui.voip.utils.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone numbers as the servers take them: a mainland mobile number's 11 digits as a long.
 */
public class PhoneNumUtil {
    private static final String AREA_CODE = "+86";

    /**
     * Returns the 11 digits of a mobile number ("+86 138-0013-8000", "008613800138000" and
     * "13800138000" all give 13800138000), or 0 when the string is not one.
     */
    public static long filterMobilePhone(String phone) {
        if (phone == null) {
            return 0;
        }
        String digits = phone.replaceAll("[\\s()-]", "");
        if (digits.startsWith("+86")) {
            digits = digits.substring(3);
        } else if (digits.startsWith("0086")) {
            digits = digits.substring(4);
        } else if (digits.length() == 13 && digits.startsWith("86")) {
            digits = digits.substring(2);
        }
        if (!digits.matches("1\\d{10}")) {
            return 0;
        }
        return Long.parseLong(digits);
    }

    /** The mobile numbers among phones, in order; the others are left out. */
    public static List<Long> convertPhones(List<String> phones) {
        List<Long> result = new ArrayList<Long>();
        if (phones != null) {
            for (String phone : phones) {
                long number = filterMobilePhone(phone);
                if (number != 0) {
                    result.add(number);
                }
            }
        }
        return result;
    }

    public static List<Long> convertPhones(String[] phones) {
        List<String> list = new ArrayList<String>();
        if (phones != null) {
            for (String phone : phones) {
                list.add(phone);
            }
        }
        return convertPhones(list);
    }

    /** A mobile number as "+86" and its 11 digits; any other string comes back as it is. */
    public static String formatPhoneWithAreaCode(String phone) {
        long number = filterMobilePhone(phone);
        return number == 0 ? phone : AREA_CODE + number;
    }

    /** For logs: the number with some digits hidden, as the app masks it. */
    public static String maskPhoneNumber(String phone, int mode) {
        return PhoneNumberUtils.maskPhoneNumber(phone, mode);
    }
}
