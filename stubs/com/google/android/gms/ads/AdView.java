/*
 * Stand-in for Google's AdView (play-services-ads), which is not rebuilt here: an empty view that
 * can sit in a layout; loadAd only logs, and nothing is fetched or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This only logs, unlike the real AdView, which requests and shows an ad.
     */
    public void loadAd(AdRequest adRequest) {
        Log.i("AdView", "stand-in: no ad is loaded");
    }
}
