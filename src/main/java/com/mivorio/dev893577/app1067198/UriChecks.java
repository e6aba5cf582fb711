/*
 * Scheme checks and text formatting for links. Schemes are compared exactly, so an upper-case
 * scheme such as HTTP doesn't match.
 */
package com.mivorio.dev893577.app1067198;

import android.net.Uri;

public final class UriChecks {

    private UriChecks() {
    }

    /**
     * Links to the app's own screens: mivorio://&lt;screen class simple name&gt;[/&lt;page&gt;].
     */
    public static boolean isInternalLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    public static boolean isWebLink(Uri uri) {
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }

    /**
     * The link decoded, as a person reads it.
     */
    public static String getDisplayText(Uri uri) {
        // Turns percent escapes back into characters, e.g. %20 becomes a space.
        return Uri.decode(uri.toString());
    }

    /**
     * Drops the web scheme and a trailing slash, e.g. "https://example.com/" gives "example.com".
     */
    public static String formatForDisplay(String text) {
        return text.replaceFirst("^https?://", "").replaceFirst("/$", "");
    }

    /**
     * Keeps a leading "+" and the digits, e.g. "tel:+1 (555) 010-0000" gives "tel:+15550100000".
     */
    public static Uri normalizePhoneUri(Uri uri) {
        // Trimmed before the plus check, so a plus after leading spaces still counts.
        String number = uri.getSchemeSpecificPart().trim();
        // Every character but a digit is dropped, so input with no digits gives just "tel:" or
        // "tel:+".
        return Uri.parse("tel:" + (number.startsWith("+") ? "+" : "") + number.replaceAll("[^0-9]", ""));
    }
}
