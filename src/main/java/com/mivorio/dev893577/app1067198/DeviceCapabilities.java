/*
 * Static helpers that turn links into intents and start them, and that check whether the wallpaper
 * may be set. openInternalLink maps a mivorio link onto a screen class in this package, fills in
 * the page and index extras, and starts the screen only through a PlaceholderInterstitialHelper.
 */
package com.mivorio.dev893577.app1067198;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

public final class DeviceCapabilities {

    private DeviceCapabilities() {
    }

    /**
     * Throws ActivityNotFoundException when no app opens the URL.
     */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static Intent createIntent(Uri uri, String scheme) {
        // sms and smsto use SENDTO so a messaging app composes; any other scheme, e.g. geo or
        // mailto, gets VIEW.
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens mivorio://&lt;screen class simple name&gt;[/&lt;page&gt;][?index_position=N] once the
     * interstitial is over. Returns false when the app has no such screen.
     */
    public static boolean openInternalLink(final Activity activity, Uri uri) {
        final Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        try {
            // The lookup only checks that the class is a declared activity; NameNotFoundException
            // means there is no such screen.
            activity.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        String page = uri.getPath();
        if (page != null && !page.isEmpty()) {
            intent.putExtra("com.mivorio.dev893577.app1067198.NAVIGATION_PAGE", page);
        }
        String index = uri.getQueryParameter("index_position");
        if (index != null) {
            // A value that is not a number throws NumberFormatException to the caller.
            intent.putExtra("index_position", Integer.parseInt(index));
        }
        // In ON_FINISHED mode the screen starts when the interstitial closes or fails to load;
        // true is returned before either happens.
        new PlaceholderInterstitialHelper(activity, PendingActionMode.ON_FINISHED).showInterstitial(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
        return true;
    }

    /**
     * True when the device does not support, or does not allow, setting the wallpaper.
     */
    public static boolean isWallpaperRestricted() {
        // Below API 24 the checks are skipped and the wallpaper counts as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        // Needs MivorioApplication.onCreate to have run, or the instance is null.
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(MivorioApplication.getInstance());
        return !wallpaperManager.isWallpaperSupported() || !wallpaperManager.isSetWallpaperAllowed();
    }
}
