/* Stand-in for the ad SDK (an ad service, not rebuilt here): only what the app calls, no network. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** A banner: once loaded, a plain strip with the word Ad; a tap opens the ad. */
public class AdView extends TextView {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdOpened();
            }
        });
    }

    public void setAdSize(AdSize size) {
        float density = getResources().getDisplayMetrics().density;
        setMinWidth((int) (size.width * density));
        setMinHeight((int) (size.height * density));
    }

    /**
     * The id is ignored in this stub; the real AdView keeps it to pick which ad unit to load.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Fetches nothing and at once shows "Ad" on a yellow strip, unlike the real SDK, which
     * requests an ad over the network and reports the outcome to the listener later.
     */
    public void loadAd(AdRequest request) {
        setBackgroundColor(Color.rgb(255, 200, 0));
        setTextColor(Color.BLACK);
        setText("Ad");
    }
}
