/*
 * Stand-in for the ad service's client (Google Mobile Ads), which needs the ad service and Google
 * Play services; neither is on these machines. Only the members this app calls, and no ad ever
 * loads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The view a layout inflates for the banner. No ad reaches it, so it never tells its listener that
 * one loaded.
 */
public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }
}
