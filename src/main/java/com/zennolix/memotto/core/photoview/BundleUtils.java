/*
 * Reads an optional long from a Bundle, returning null for a null bundle, an absent key or a
 * stored 0.
 */
package com.zennolix.memotto.core.photoview;

import android.os.Bundle;

public class BundleUtils {
    public static Long getLongOrNull(Bundle bundle, String key) {
        if (bundle == null || !bundle.containsKey(key)) return null;
        Long longValue = bundle.getLong(key, 0L);
        return (longValue == 0L) ? null : longValue;
    }
}
