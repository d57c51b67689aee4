/*
 * Wraps the platform's miui.telephony number parser to check, normalize, compare and mask phone
 * numbers. The check and normalize methods accept a PhoneNumber that has already been parsed so
 * callers can reuse one parse, and they parse the string again when it is null. maskPhoneNumber
 * hides a run of letters or digits, and getNormalizedNumber uses it when it logs a number that
 * fails to parse.
 */
package com.miui.voip.utils;

import android.text.TextUtils;

import com.miui.log.Log;

import java.util.List;

import miui.telephony.PhoneNumberUtils.PhoneNumber;

public class PhoneNumberUtils {
    private static final String TAG = LogUtils.getDataTag(PhoneNumberUtils.class);

    /**
     * Mask modes for maskPhoneNumber. Any other value makes it throw, but only for numbers long
     * enough to be masked.
     */
    public static final int MASK_PHONE_NUMBER_MODE_HEAD = 0;
    public static final int MASK_PHONE_NUMBER_MODE_TAIL = 1;
    public static final int MASK_PHONE_NUMBER_MODE_MIDDLE = 2;

    public static miui.telephony.PhoneNumberUtils.PhoneNumber parse(String phoneNumber) {
        return miui.telephony.PhoneNumberUtils.PhoneNumber.parse(phoneNumber);
    }

    /**
     * 判断是否为国内普通号码
     * @param phoneNumber 待判断号码
     * @return true：是；false：否
     */
    public static boolean isNormalMobileNumber(String phoneNumber) {
        return isNormalMobileNumber(phoneNumber, null);
    }

    /**
     * 判断是否为国内普通号码
     * @param phoneNumber 待判断号码
     * @param phoneObj 已解析好的对象，传null将重新解析
     * @return true：是；false：否
     */
    public static boolean isNormalMobileNumber(String phoneNumber, miui.telephony.PhoneNumberUtils.PhoneNumber phoneObj) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            PhoneNumber number = null;
            if (null == phoneObj) {
                number = parse(phoneNumber);
            } else {
                // When phoneObj is given, the string is only checked for emptiness, so both
                // arguments must describe the same number.
                number = phoneObj;
            }
            
            return (null != number && number.isChineseNumber() && number.isNormalMobileNumber());
        }
        return false;
    }

    /**
     * 判断是否为带国家码的普通号码
     * @param phoneNumber 待判断号码
     * @return true：是；false：否
     */
    public static boolean isNormalNumberWithCountryCode(String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            PhoneNumber number = parse(phoneNumber);
            // The same tests as isNormalMobileNumber plus a non-empty country code from the parse.
            // This method always parses and takes no parsed object.
            return (null != number && number.isChineseNumber() && number.isNormalMobileNumber() 
                    && !TextUtils.isEmpty(number.getCountryCode()));
        }

        return false;
    }

    /**
     * 获取经过严格标准尝试规范化后的号码
     * @param phoneNumber 待解析号码
     * @param phoneObj 已解析好的对象，传null将重新解析
     * @return 成功返回规范号码，否则返回空字符串
     */
    public static String getStrictNormalizedNumber(String phoneNumber, PhoneNumber phoneObj) {
        // With a null phoneObj the string is parsed here and again inside getNormalizedNumber.
        if (isNormalMobileNumber(phoneNumber, phoneObj)) {
            // 如果为国内普通号码，进行规范化，带国家码
            return getNormalizedNumber(phoneNumber, phoneObj);
        } else {
            return "";
        }
    }

    /**
     * 获取经过尝试规将后的化号码，该方法不仅仅检测手机号码
     * @param phoneNumber 待解析号码
     * @return 尝试规范化成功的号码，否则返回“”
     */
    public static String getNormalizedNumber(String phoneNumber) {
        return getNormalizedNumber(phoneNumber, null);
    }

    /**
     * 获取经过尝试规将后的化号码，该方法不仅仅检测手机号码
     * @param phoneNumber 待解析号码
     * @param phoneObj    已解析好的对象，传null将重新解析
     * @return  尝试规范化成功的号码，否则返回“”
     */
    public static String getNormalizedNumber(String phoneNumber, PhoneNumber phoneObj) {
        PhoneNumber number = null;
        if (null == phoneObj) {
            number = parse(phoneNumber);
        } else {
            number = phoneObj;
        }

        if (null != number) {
            return number.getNormalizedNumber(true, true);
        }
        // An empty result means failure, and the number goes to the log through maskPhoneNumber.
        Log.e(TAG, "getNormalizedNumber failed : " + maskPhoneNumber(phoneNumber));
        return "";
    }

    public static String getShortNormalizedNumber(String phoneNumber) {
        PhoneNumber number = parse(phoneNumber);
        // Unlike getNormalizedNumber, a failed parse returns the input unchanged instead of an
        // empty string. The only difference in the normalizing call is the first flag.
        return (null != number) ? number.getNormalizedNumber(false, true) : phoneNumber;
    }

    public static boolean compare(String phoneNumber1, String phoneNumber2) {
        return miui.telephony.PhoneNumberUtils.compare(phoneNumber1, phoneNumber2);
    }

    public static boolean compare(List<String> phoneNumberList, String phoneNumberTarget) {
        // A null or empty list matches nothing, and the first element that compare() finds equal
        // to the target ends the search.
        if (null != phoneNumberList) {
            for (String s : phoneNumberList) {
                if (compare(s, phoneNumberTarget)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static String maskPhoneNumber(String phoneNumber) {
        return maskPhoneNumber(phoneNumber, MASK_PHONE_NUMBER_MODE_MIDDLE);
    }

    /**
     * 将手机号码脱敏显示，只显示部份
     * @param phoneNumber 需要脱敏的号码
     * @param maskMode  遮盖模式，支持{@link #MASK_PHONE_NUMBER_MODE_HEAD, #MASK_PHONE_NUMBER_MODE_MIDDLE, 
     *                  #MASK_PHONE_NUMBER_MODE_TAIL}
     * @return 脱敏后的手机号码
     */
    public static String maskPhoneNumber(String phoneNumber, final int maskMode) {
        if (phoneNumber == null) {
            return "";
        }

        // count alphanumeric characters
        int index;
        int count = 0;
        // Only ASCII letters and digits are counted. Separators such as spaces, dashes and '+' are
        // copied through later and never masked.
        for (index=0; index < phoneNumber.length(); index++) {
            if (isAlnum(phoneNumber.charAt(index))) {
                count += 1;
            }
        }

        // fewer than 7 characters: nothing is masked
        if (count < 7) {
            // Returns a copy with nothing masked; the mode is not checked on this path.
            return new String(phoneNumber);
        }

        // number of characters to mask
        int totalDigit = 0;
        if (count < 11) {
            totalDigit = 2;
        } else {
            totalDigit = 4;
        }

        // position of the first masked character
        int startDigit = 0;
        switch (maskMode) {
        case MASK_PHONE_NUMBER_MODE_HEAD:
            startDigit = 0;
            break;

        case MASK_PHONE_NUMBER_MODE_TAIL:
            startDigit = count - totalDigit;
            break;

        case MASK_PHONE_NUMBER_MODE_MIDDLE:
            // Middle mode leaves the last four counted characters visible. For "13812345678":
            // count 11, totalDigit 4, startDigit 3, giving "138????5678". For "1234567": count 7,
            // totalDigit 2, startDigit 1, giving "1??4567".
            startDigit = count - totalDigit - 4;
            break;

        default:
            throw new IllegalArgumentException("Invalid cut mode");
        }

        // loop cut
        StringBuilder result = new StringBuilder();
        count = 0;
        for (index=0; index < phoneNumber.length(); index++) {
            if (isAlnum(phoneNumber.charAt(index))) {
                // count numbers only letters and digits, so startDigit points at the n-th such
                // character, not a string index. For example, "138-1234-5678" becomes
                // "138-????-5678".
                if (count >= startDigit && totalDigit > 0) {
                    result.append('?');
                    totalDigit -= 1;
                } else {
                    result.append(phoneNumber.charAt(index));
                }
                count += 1;
            } else {
                result.append(phoneNumber.charAt(index));
            }
        }

        return result.toString();
    }

    private static boolean isAlnum(final char ch) {
        return ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'));
    }
}
