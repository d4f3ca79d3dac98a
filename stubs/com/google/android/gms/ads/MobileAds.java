// Stand-in of the Google Mobile Ads SDK (ads are not rebuilt here): only the members this app calls; it loads no ad.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
