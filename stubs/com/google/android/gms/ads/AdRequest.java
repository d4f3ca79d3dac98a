// Stand-in of the Google Mobile Ads SDK (ads are not rebuilt here): only the members this app calls; it loads no ad.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;
}
