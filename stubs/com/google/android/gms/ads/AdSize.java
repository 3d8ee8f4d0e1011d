/* Stand-in for the ad SDK (an ad service, not rebuilt here): only what the app calls, no network. */
package com.google.android.gms.ads;

public class AdSize {
    /** The banner, 320 x 50 dp. */
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
