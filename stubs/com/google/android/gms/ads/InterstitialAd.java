/*
 * Stand-in for the mobile ads SDK's interstitial ad: there is no ad server here, so no ad is ever
 * loaded and the app goes on at once.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        // Kept but never called, unlike the SDK, which calls it.
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
    }

    /** Whether an ad is loaded: never. */
    public boolean isLoaded() {
        return false;
    }

    /** Shows the ad; with none loaded, nothing shows. */
    public void show() {
    }
}
