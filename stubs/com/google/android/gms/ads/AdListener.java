/* Stand-in for the ad SDK (an ad service, not rebuilt here): only what the app calls, no network. */
package com.google.android.gms.ads;

/** Ad events, empty here for the app to override. */
public abstract class AdListener {
    /** The ad was opened (the banner was tapped). */
    public void onAdOpened() {
    }

    /** The interstitial was closed. */
    public void onAdClosed() {
    }
}
