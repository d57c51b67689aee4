/*
 * Null-tolerant helpers that compare Uris and convert between Uri and String, passing null through
 * unchanged.
 */
package com.miui.voip.utils;

import android.net.Uri;

public class UriUtils {
    private UriUtils() {
    }

    public static boolean areEqual(Uri uri1, Uri uri2) {
        boolean isEqual;
        // Two nulls count as equal, and exactly one null counts as unequal; only when both are
        // present is Uri.equals called.
        if (uri1 == null && uri2 == null) {
            isEqual = true;
        } else if (uri1 != null && uri2 != null) {
            isEqual = uri1.equals(uri2);
        } else {
            isEqual = false;
        }
        return isEqual;
    }

    public static Uri parseUriOrNull(String uriString) {
        return (uriString == null) ? null : Uri.parse(uriString);
    }

    public static String uriToString(Uri uri) {
        return (uri == null) ? null : uri.toString();
    }

}
