package com.miui.voip.utils;

import android.content.Context;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MiuiSettings;
import android.provider.Settings;

import com.miui.voip.base.GlobalManager;

public class ContactsPrefUtils {


    /**
     * List photos are shown only when simple mode is off.
     */
    public static boolean isDisplayListPhoto(Context context) {
        return !MiuiSettings.System.isSimpleMode(context);
    }

    public static boolean useWordPhoto(Context context) {
        return MiuiSettings.System.useWordPhoto(context);
    }

    /**
     * Reads the system-wide contact sort order. Falls back to SORT_ORDER_ALTERNATIVE (2) when the
     * setting is absent.
     */
    public static int getSortOrder() {
        return Settings.System.getInt(GlobalManager.getContentResolver(), SORT_ORDER,
                SORT_ORDER_ALTERNATIVE);
    }

    /**
     * Reads the system-wide name display order. Falls back to DISPLAY_ORDER_ALTERNATIVE (2) when
     * absent.
     */
    public static int getDisplayOrder() {
        return Settings.System.getInt(
                GlobalManager.getContentResolver(), DISPLAY_ORDER,
                DISPLAY_ORDER_ALTERNATIVE);
    }


    /**
     * On API 21 and newer the platform constants are used; older releases use these literal extra
     * names.
     */
    public static final String ADDRESS_BOOK_INDEX_EXTRAS =
            Build.VERSION.SDK_INT > 20 ? ContactsContract
                    .Contacts.EXTRA_ADDRESS_BOOK_INDEX :
                    "address_book_index_extras";
    public static final String EXTRA_ADDRESS_BOOK_INDEX_TITLES =
            Build.VERSION.SDK_INT > 20 ? ContactsContract
                    .Contacts.EXTRA_ADDRESS_BOOK_INDEX_TITLES :
                    "address_book_index_titles";
    public static final String EXTRA_ADDRESS_BOOK_INDEX_COUNTS =
            Build.VERSION.SDK_INT > 20 ? ContactsContract
                    .Contacts.EXTRA_ADDRESS_BOOK_INDEX_COUNTS :
                    "address_book_index_counts";

    /**
     * The display order for contact names.
     */
    public static final String DISPLAY_ORDER = "android.contacts.DISPLAY_ORDER";

    /**
     * An integer representing the primary display order for contact
     * names. e.g. David Beckham was displayed as: David Beckham.
     */
    public static final int DISPLAY_ORDER_PRIMARY = 1;

    /**
     * An integer representing the alternative display order for contact
     * names. e.g. David Beckham was displayed as: Beckham David.
     */
    public static final int DISPLAY_ORDER_ALTERNATIVE = 2;


    /**
     * The order for sorting contacts.
     */
    public static final String SORT_ORDER = "android.contacts.SORT_ORDER";

    /**
     * An integer representing the primary sort order for contact
     * names. e.g. List is sorted: David Beckham, Michael Jordan
     */
    public static final int SORT_ORDER_PRIMARY = 1;

    /**
     * An integer representing the alternative sort order for contact
     * names. e.g. List is sorted: Beckham David, Jordan Michael
     */
    public static final int SORT_ORDER_ALTERNATIVE = 2;
}
