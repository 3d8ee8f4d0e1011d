/* Stand-in for the ad SDK (an ad service, not rebuilt here): only what the app calls, no network. */
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad: shows nothing here and reports itself closed at once. */
public class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Marks the ad loaded at once; the real SDK loads it asynchronously over the network.
        loaded = true;
    }

    /** Whether an ad is loaded. */
    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the ad. */
    public void show() {
        // Shows nothing and calls onAdClosed at once, unlike the real ad, which shows full screen
        // and reports closed only when the user dismisses it.
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
