// Stand-in of the Google Mobile Ads SDK (ads are not rebuilt here): only the members this app calls; an empty
// banner slot of the banner's height, whose every request gets no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight(Math.round(50 * getResources().getDisplayMetrics().density));
    }

    public void loadAd(AdRequest request) {
        AdRequest.logNoFill();
    }

    public void pause() {
    }

    public void resume() {
    }
}
