/*
 * Stand-in for the mobile ads SDK's ad listener: ad services are not rebuilt here.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    /** The ad was closed. */
    public void onAdClosed() {
    }
}
