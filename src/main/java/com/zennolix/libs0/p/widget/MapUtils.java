/*
 * Google Maps helpers that grow a LatLngBounds one point at a time, then move the camera either to
 * fit those bounds or to centre on a single point at a fixed zoom.
 */
package com.zennolix.libs0.p.widget;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class MapUtils {

    public static LatLngBounds calcBounds(LatLngBounds bounds, LatLng point) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // A null bounds means this is the first point, so the result is bounds covering just that
        // point. Later calls extend it with including, which returns new bounds rather than
        // changing the argument.
        if (bounds == null) {
            return builder.include(point).build();
        } else {
            return bounds.including(point);
        }
    }

    public static void fitBounds(GoogleMap map, LatLngBounds bounds) {
        // The padding is in pixels on each edge. The Maps library rejects this update if the map
        // has not yet been laid out.
        final int padding = 70;
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
    }

    public static void fitZoom(GoogleMap map, LatLng point) {
        // Zoom level 15 is used for every single-point view.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15.0F));
    }

}
