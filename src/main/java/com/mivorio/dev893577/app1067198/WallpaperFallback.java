/*
 * Reads the chooser setting from resources, and checks for and starts the system's
 * ACTION_SET_WALLPAPER activity, all through the application instance.
 */
package com.mivorio.dev893577.app1067198;

import android.app.Activity;
import android.content.Intent;

/**
 * The system's wallpaper picker, used when no app takes the photo to set as wallpaper.
 */
public final class WallpaperFallback {

    private WallpaperFallback() {
    }

    /**
     * The R.bool.wallpaper_prefers_chooser setting.
     */
    public static boolean prefersChooser() {
        return MivorioApplication.getInstance().getResources().getBoolean(R.bool.wallpaper_prefers_chooser);
    }

    public static boolean isAvailable() {
        // Call this before start: starting the intent when nothing handles it throws
        // ActivityNotFoundException.
        return new Intent(Intent.ACTION_SET_WALLPAPER).resolveActivity(MivorioApplication.getInstance().getPackageManager()) != null;
    }

    public static void start(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
