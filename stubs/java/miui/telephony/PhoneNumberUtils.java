package miui.telephony;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.android.i18n.phonenumbers.NumberParseException;
import com.android.i18n.phonenumbers.PhoneNumberUtil;
import com.android.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * Stand-in for the MIUI framework's miui.telephony.PhoneNumberUtils: parses and compares numbers
 * with the libphonenumber copy that Android holds. A number without a country code counts as one
 * of the SIM's country, or of China (the framework's home) when the SIM names none.
 */
public class PhoneNumberUtils {

    public static boolean compare(String a, String b) {
        return android.telephony.PhoneNumberUtils.compare(a, b);
    }

    public static class PhoneNumber {
        private final Phonenumber.PhoneNumber mNumber;

        private PhoneNumber(Phonenumber.PhoneNumber number) {
            mNumber = number;
        }

        /**
         * Null when the text is empty or no phone number.
         */
        public static PhoneNumber parse(String number) {
            if (TextUtils.isEmpty(number)) {
                return null;
            }
            try {
                return new PhoneNumber(PhoneNumberUtil.getInstance().parseAndKeepRawInput(number,
                        defaultRegion()));
            } catch (NumberParseException e) {
                return null;
            }
        }

        private static String defaultRegion() {
            Application app = ActivityThread.currentApplication();
            String region = app == null ? null : ((android.telephony.TelephonyManager)
                    app.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
            return TextUtils.isEmpty(region) ? "CN" : region.toUpperCase(Locale.US);
        }

        public boolean isChineseNumber() {
            return mNumber.getCountryCode() == 86;
        }

        public boolean isNormalMobileNumber() {
            PhoneNumberUtil.PhoneNumberType type = PhoneNumberUtil.getInstance().getNumberType(mNumber);
            return type == PhoneNumberUtil.PhoneNumberType.MOBILE
                    || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE;
        }

        /**
         * The country code written in the number ("+86 ..." or "0086 ..."), "" when it has none.
         */
        public String getCountryCode() {
            return mNumber.getCountryCodeSource()
                    == Phonenumber.PhoneNumber.CountryCodeSource.FROM_DEFAULT_COUNTRY
                    ? "" : String.valueOf(mNumber.getCountryCode());
        }

        /**
         * The digits alone: "+8613800138000" with the country code, "13800138000" without. The
         * second flag is not read: this stand-in normalizes the same way either way.
         */
        public String getNormalizedNumber(boolean withCountryCode, boolean unused) {
            String national = PhoneNumberUtil.getInstance().getNationalSignificantNumber(mNumber);
            return withCountryCode ? "+" + mNumber.getCountryCode() + national : national;
        }
    }
}
