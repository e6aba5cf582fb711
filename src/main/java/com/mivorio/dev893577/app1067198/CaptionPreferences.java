/*
 * Builds one instance for the whole process on first use and reads the fade length once, from the
 * platform's short animation time.
 */
package com.mivorio.dev893577.app1067198;

import android.content.Context;

/**
 * The settings that the photo pages share for their captions.
 */
public final class CaptionPreferences {

    private static CaptionPreferences instance;

    private final long fadeDuration;

    private CaptionPreferences(Context context) {
        fadeDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Synchronized so two first calls can't build two instances; the application context is kept
     * instead of the caller's screen.
     */
    public static synchronized CaptionPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new CaptionPreferences(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * How long, in milliseconds, a caption takes to fade in or out.
     */
    public long getFadeDuration() {
        return fadeDuration;
    }
}
