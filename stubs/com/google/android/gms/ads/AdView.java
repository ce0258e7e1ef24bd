/*
 * Stand-in for the Google Mobile Ads banner view (play-services-ads is not served): with no
 * network, a loaded request shows a plain "Ad" placeholder.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // The request's contents are never read.
        setText("Ad");
    }
}
