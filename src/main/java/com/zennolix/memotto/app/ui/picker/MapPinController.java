/*
 * Shows memo locations as red pins on a GoogleMap and slides the map view in or out. The toggle
 * methods flip the view's shown state and, when showing, rebuild the pins from either a whole
 * cursor or one Memo. The refresh methods rebuild pins only while the map is shown. Each rebuild
 * clears the map and the marker-to-position table, which findPosition uses to map a tapped marker
 * back to a list position. Shown state lives in a view tag, or before Honeycomb in the view's
 * layout position.
 */
package com.zennolix.memotto.app.ui.picker;

import com.zennolix.memotto.R;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.zennolix.libs0.p.widget.MapUtils;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.app.model.entry.Memo;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

public class MapPinController {
    public interface MapPinOps {
        Integer findPosition(String markerId);

        void setupCursorPins(Cursor c, OnInfoWindowClickListener onInfoWindowClickListener);
        void setupPin(Memo memo, OnInfoWindowClickListener onInfoWindowClickListener);
        void refreshCursorPins(Cursor c, OnInfoWindowClickListener onInfoWindowClickListener);
        void refreshPin(Memo memo, OnInfoWindowClickListener onInfoWindowClickListener);
    }
    private Context context;

    // マーカーから一覧のポジションを取り出す処理
    private HashMap<String, Integer> markerPositions = new HashMap<String, Integer>();

    /**
     * May be null; then slideView and both pin setups return early, so a toggle changes the tag
     * but nothing slides or draws.
     */
    private GoogleMap map;

    public MapPinController(Context context, GoogleMap map) {
        this.context = context;
        this.map = map;
    }

    public void toggleCursorPins(View mapView, Cursor c, OnInfoWindowClickListener infoWindowClickListener) {
        if (mapView == null) return;

        // The new state is the opposite of the current one. Pins are built before the slide so the
        // map is filled when it appears; hiding leaves the old pins in place.
        boolean show = !isToggled(mapView);
        if (show) {
            setupCursorPins(c, infoWindowClickListener);
            mapView.setTag(IdResources.tag_map_toggle, true);
        }
        else {
            mapView.setTag(IdResources.tag_map_toggle, false);
        }
        slideView(mapView, show);
    }

    public void refreshCursorPins(View mapView, Cursor c, OnInfoWindowClickListener viewEditListener) {
        if (mapView == null) return;

        // Does nothing while the map is hidden, since the next toggle to shown rebuilds the pins
        // anyway.
        boolean show = isToggled(mapView);
        if (!show) return;
        setupCursorPins(c, viewEditListener);
    }
    public void refreshPin(View mapView, Memo memo, OnInfoWindowClickListener viewEditListener) {
        if (mapView == null) return;

        boolean show = isToggled(mapView);
        if (!show) return;
        setupPin(memo, viewEditListener);
    }

    public void togglePin(View mapView, Memo memo, OnInfoWindowClickListener viewEditListener) {
        if (mapView == null) return;

        boolean show = !isToggled(mapView);
        if (show) {
            setupPin(memo, viewEditListener);
            mapView.setTag(IdResources.tag_map_toggle, true);
        }
        else {
            mapView.setTag(IdResources.tag_map_toggle, false);
        }
        slideView(mapView, show);
    }

    public Integer findPosition(String markerId) {
        return markerPositions.get(markerId);
    }

    private boolean isToggled(View mapView) {
        // Before Honeycomb the slide moves the view with layout(), so a nonzero left or top counts
        // as shown. From Honeycomb on, the tag set by the toggles is used, and a missing tag
        // counts as hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            int left = mapView.getLeft();
            int top = mapView.getTop();
            return left != 0 || top != 0;
        }
        else {
            Boolean toggle = (Boolean) mapView.getTag(IdResources.tag_map_toggle);
            return ((toggle != null) && (toggle));
        }
    }

    private void slideView(final View v, final boolean show) {
        if (map == null) return;

        final int h = context.getResources().getDimensionPixelSize(R.dimen.map_height);
        final int w = context.getResources().getDimensionPixelSize(R.dimen.map_width);
        // Showing shifts by +w and +h, hiding by -w and -h. For example, with w 200 and h 300
        // pixels, a show moves the view 200 right and 300 down.
        final int actualW = (show ? w : -w);
        final int actualH = (show ? h : -h);

        final int left = v.getLeft();
        final int top = v.getTop();
        final int actualLeft = left + actualW;
        final int actualTop = top + actualH;

        final int duration = 300; // [msec]

        // Animation.ABSOLUTE is 0, so this is the four-float constructor: the slide runs from
        // delta 0 to actualW horizontally and from 0 to actualH vertically, relative to the view's
        // current place.
        final Animation expandAnim = new TranslateAnimation(Animation.ABSOLUTE, actualW, Animation.ABSOLUTE, actualH);

        expandAnim.setDuration(duration);
        expandAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        // On old platforms fillAfter keeps the final frame; on newer ones, onAnimationEnd sets a
        // real translation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            expandAnim.setFillAfter(true);
        }
        else {
            expandAnim.setFillBefore(true);
        }

        expandAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            @SuppressLint("NewApi")
            public void onAnimationEnd(Animation animation) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    // Moves the view's actual bounds by the same delta, so on these platforms its
                    // new left and top also drive isToggled.
                    v.layout(actualLeft, actualTop, actualLeft + v.getWidth(), actualTop + v.getHeight());
                }
                else {
                    // Hiding resets the translation to zero rather than subtracting, which returns
                    // the view to its laid-out place.
                    if (show) {
                        v.setTranslationX(actualW);
                        v.setTranslationY(actualH);
                    }
                    else {
                        v.setTranslationX(0);
                        v.setTranslationY(0);
                    }
                }

                // Clears the finished animation so its transformation no longer applies over the
                // translation just set.
                v.setAnimation(null);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        v.startAnimation(expandAnim);

    }

    /**
     * Rebuilds all pins by walking the cursor from its first row; rows whose latitude or longitude
     * is NaN get no pin. The camera then fits the bounds of every located row, whether or not that
     * row was pinned.
     */
    private void setupCursorPins(Cursor c, OnInfoWindowClickListener infoWindowClickListener) {
        if (map == null) return;

        map.clear();
        markerPositions.clear();

        if (infoWindowClickListener != null) {
            map.setOnInfoWindowClickListener(infoWindowClickListener);
        }

        LatLngBounds bounds = null;
        LatLng latLng;
        boolean hasPosition = false;
        int iPos = -1;
        int cnt = 0;
        if (c.moveToFirst()) {
            do {
                // Stored positions are one greater than the cursor row; for example, row 0 maps to
                // 1.
                iPos = c.getPosition() + 1;
                Memo memo;
                ContentValues cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, cv);
                memo = Memo.fromContentValues(cv);
                double latitude = memo.getLatitude();
                double longitude = memo.getLongitude();
                hasPosition = !(Double.isNaN(latitude) || Double.isNaN(longitude));
                if (hasPosition) {
                    latLng = new LatLng(latitude, longitude);
                    LatLngBounds newBounds = MapUtils.calcBounds(bounds, latLng);
                    // The first 50 pins are always added. After that, a located row is pinned only
                    // if it widens the bounds, so the 51st row inside the existing bounds gets no
                    // marker while an outlier still does.
                    if ((cnt < 50) || (bounds == null) || !newBounds.equals(bounds)) {
                        Marker marker = addPinMarker(map, latLng, memo);

                        markerPositions.put(marker.getId(), iPos);
                        cnt++;
                    }
                    bounds = newBounds;
                }
            } while (c.moveToNext());
            // bounds stays null when the cursor is empty or no row has a location, and then the
            // camera is left as it is.
            if (bounds != null) {
                MapUtils.fitBounds(map, bounds);
            }
        }

    }
    /**
     * Like setupCursorPins but for one memo: it clears the map and, if the memo has a location,
     * adds one pin and zooms to it. No position is recorded, so findPosition returns null
     * afterwards.
     */
    private void setupPin(Memo memo, OnInfoWindowClickListener infoWindowClickListener) {
        if (map == null) return;

        map.clear();
        markerPositions.clear();

        if (infoWindowClickListener != null) {
            map.setOnInfoWindowClickListener(infoWindowClickListener);
        }

        double latitude = memo.getLatitude();
        double longitude = memo.getLongitude();
        if (!(Double.isNaN(latitude) || Double.isNaN(longitude))) {
            LatLng latLng = new LatLng(latitude, longitude);
            addPinMarker(map, latLng, memo);
            MapUtils.fitZoom(map, latLng);
        }
    }

    private Marker addPinMarker(GoogleMap map, LatLng latLng, Memo memo) {
        // The title is the memo's time in WeatherFormatter's date-time format; the snippet is the
        // memo body, both shown in the marker's info window.
        WeatherFormatter formatter = new WeatherFormatter(context);
        DateFormat format = formatter.getDateTimeFormat();
        Marker marker = map.addMarker(buildMarkerOptions(latLng,
                format.format(new Date(memo.getTime())),
                memo.getBody()
                ));

        return marker;
    }

    private MarkerOptions buildMarkerOptions(LatLng latLng, String title, String snippet) {
        return new MarkerOptions().position(latLng)
                .title(title)
                .snippet(snippet)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
    }
}
