/*
 * Stand-in for the ad network's interstitial: a plain dialog with the word "Ad" and a Close button,
 * shown over the activity it is given. It fetches no ad, so it is always ready; closing it reports
 * the show as finished.
 */
package com.mivorio.dev893577.app1067198;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class PlaceholderInterstitialHelper extends InterstitialHelperBase {

    private final Activity activity;
    private final int state;

    public PlaceholderInterstitialHelper(Activity activity, int state) {
        super(activity);
        this.activity = activity;
        this.state = state;
    }

    @Override
    protected boolean canShowFrom(Activity from) {
        return !from.isFinishing();
    }

    @Override
    protected boolean isReady() {
        return true;
    }

    @Override
    protected void load() {
    }

    @Override
    protected boolean tryShow() {
        if (!isReady() || !canShowFrom(activity)) {
            return false;
        }
        AdBannerLoader.onInterstitialShown();
        new AlertDialog.Builder(activity)
                .setMessage("Ad")
                .setPositiveButton("Close", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onShowFinished();
                    }
                })
                .show();
        return true;
    }

    @Override
    protected int getState() {
        return state;
    }

    @Override
    protected boolean isLoading() {
        return false;
    }
}
