// Stand-in for the ad helper (ads are not rebuilt): loads no ad and answers as for an unpaid user.
package com.zennolix.libs0.lock.view;

import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdHelper {

    /**
     * The banner stays hidden: no ad is requested.
     */
    public void showBanner(AdView adView, boolean adsEnabled) {
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * No interstitial is requested.
     */
    public void showInterstitial(InterstitialAd interstitialAd, boolean adsEnabled) {
        // A listener hears "no fill", as for a request that got no ad.
        if (interstitialAd != null && interstitialAd.getAdListener() != null) {
            interstitialAd.getAdListener().onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

}
