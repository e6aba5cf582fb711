/*
 * Publishes the running Application through a static field, so code with no Context, such as
 * WallpaperFallback and DeviceCapabilities, can reach resources and system services.
 */
package com.mivorio.dev893577.app1067198;

import android.app.Application;

public class MivorioApplication extends Application {

    private static MivorioApplication instance;

    /**
     * The running application, set in onCreate before any activity or receiver of the app runs.
     */
    public static MivorioApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this line runs, getInstance returns null.
        instance = this;
    }
}
