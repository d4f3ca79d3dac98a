package com.zennolix.libs0.lock.view;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Shows the ads of a user who has not paid: with ads enabled the banner is shown and an ad is
 * requested for it, and an interstitial is requested and shown once loaded. With ads off the
 * banner is gone and nothing is requested.
 */
public class AdHelper {

    /**
     * GONE rather than INVISIBLE, so the banner takes no layout space when ads are off.
     */
    public void showBanner(AdView adView, boolean adsEnabled) {
        if (adsEnabled) {
            adView.setVisibility(View.VISIBLE);
            adView.loadAd(new AdRequest.Builder().build());
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * The listener shows the interstitial as soon as it loads, over whatever screen is current at
     * that moment.
     */
    public void showInterstitial(final InterstitialAd interstitialAd, boolean adsEnabled) {
        if (!adsEnabled) {
            return;
        }
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

}
