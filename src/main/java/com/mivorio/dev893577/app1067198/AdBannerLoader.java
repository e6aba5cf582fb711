/*
 * Two static fields, shared by every screen, carry the state: a flag for whether an interstitial
 * is on screen and a weak reference to the last screen refused a banner. onInterstitialShown must
 * come before the refusals and onInterstitialFinished after them, because only the finish call
 * clears the flag and gives the waiting screen its callback.
 */
package com.mivorio.dev893577.app1067198;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Puts the ad network's banner into a screen's ad layout. While an interstitial shows, the banner
 * is held back, and the screen that asked for it gets onDelayedAdLoad() when the interstitial is
 * over.
 */
public final class AdBannerLoader {

    private static boolean interstitialShowing = false;
    /**
     * Holds one screen at most, and weakly, so a screen closed while it waits can still be
     * collected.
     */
    private static WeakReference<Activity> waitingScreen = null;

    private AdBannerLoader() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout, AdPlacement placement) {
        if (interstitialShowing) {
            // A later request replaces an earlier one, so only the last screen to ask is told when
            // the interstitial ends.
            waitingScreen = new WeakReference<Activity>(activity);
            return;
        }
        // Clearing first keeps the layout at one banner however often a screen asks.
        adLayout.removeAllViews();
        adLayout.addView(new PlaceholderBannerView(activity),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    static void onInterstitialShown() {
        interstitialShowing = true;
    }

    public static void onInterstitialFinished() {
        interstitialShowing = false;
        Activity screen = waitingScreen != null ? waitingScreen.get() : null;
        // Cleared before the callback, so a screen is told once and the next refusal starts from
        // nothing.
        waitingScreen = null;
        // A collected screen, a finishing one, or one not built on MivorioActivity gets no
        // callback.
        if (screen instanceof MivorioActivity && !screen.isFinishing()) {
            ((MivorioActivity) screen).onDelayedAdLoad();
        }
    }
}
