/*
 * Small link conversions: withTag hands its URI back unchanged, and toBrowserUri unwraps intent:
 * links.
 */
package com.mivorio.dev893577.app1067198;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

public final class UriHelper {

    private UriHelper() {
    }

    /**
     * The tag names the kind of link for the caller only: it is not written into the URI, so the
     * app the URI goes to still accepts it as it is.
     */
    public static Uri withTag(Uri uri, int tag) {
        return uri;
    }

    /**
     * An intent: URI gives its browser_fallback_url; any other URI is returned as it is.
     */
    public static Uri toBrowserUri(Uri uri) throws URISyntaxException {
        if ("intent".equals(uri.getScheme())) {
            String fallbackUrl = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url");
            if (fallbackUrl != null) {
                return Uri.parse(fallbackUrl);
            }
        }
        // Also reached when an intent: link has no fallback.
        return uri;
    }
}
