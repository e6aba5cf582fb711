/*
 * Int constants rather than an enum, so any int can be passed as a mode; the tests drive
 * PlaceholderInterstitialHelper with each of the four values.
 */
package com.mivorio.dev893577.app1067198;

/**
 * When InterstitialHelperBase runs a caller's pending action.
 */
public final class PendingActionMode {

    /** Before the interstitial is shown. */
    public static final int IMMEDIATE = 0;
    /** Once the interstitial is on screen. */
    public static final int AFTER_SHOW = 1;
    /** When the interstitial is closed, or fails to load. */
    public static final int ON_FINISHED = 2;
    /** Only when the interstitial fails to load. */
    public static final int ON_LOAD_FAILED = 3;

    private PendingActionMode() {
    }
}
