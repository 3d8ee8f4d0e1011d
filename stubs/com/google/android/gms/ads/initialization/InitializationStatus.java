/* Stand-in for the ad SDK (an ad service, not rebuilt here): only what the app calls, no network. */
package com.google.android.gms.ads.initialization;

/**
 * Empty in this stub; the real interface also reports each adapter's state through
 * getAdapterStatusMap.
 */
public interface InitializationStatus {
}
