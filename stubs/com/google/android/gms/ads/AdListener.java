/*
 * Stand-in for the ad service's client (Google Mobile Ads), which needs the ad service and Google
 * Play services; neither is on these machines. Only the members this app calls, and no ad ever
 * loads.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
