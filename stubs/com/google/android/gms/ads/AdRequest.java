// Stand-in of the Google Mobile Ads SDK (ads are not rebuilt here): only the members this app calls; it loads no ad.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            // Ignores the id, unlike the SDK.
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }

    /** What the SDK logs for a request that got no ad; every request here gets none. */
    static void logNoFill() {
        android.util.Log.i("Ads", "Ad failed to load : " + ERROR_CODE_NO_FILL);
    }
}
