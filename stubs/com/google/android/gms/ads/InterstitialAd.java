/*
 * Stand-in for the Google Mobile Ads interstitial (play-services-ads is not served): with no
 * network, a load succeeds at once and show() opens a plain "Ad" dialog, once a load.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class InterstitialAd {

    private final Context context;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    /**
     * The id is dropped, and the real class needs one set before loadAd.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            TextView text = new TextView(context);
            text.setText("Ad");
            Dialog dialog = new Dialog(context);
            dialog.setContentView(text);
            dialog.show();
        }
    }
}
