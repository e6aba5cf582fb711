/*
 * Stand-in for the ad network's banner view: a plain grey bar with the word "Ad". It fetches and
 * shows no ad.
 */
package com.mivorio.dev893577.app1067198;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class PlaceholderBannerView extends TextView {

    public PlaceholderBannerView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
        setHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }
}
