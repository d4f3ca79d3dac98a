/*
 * Shows diary locations as red markers on a Google map and slides a map panel in and out of view.
 * Toggle methods flip the panel's shown state, stored in a view tag. When the panel is being shown
 * they first rebuild the markers from either a cursor of entries or a single entry. Refresh
 * methods rebuild markers only while the panel is shown. Rebuilding clears the map and the
 * pinIndexes table, which then links each new marker's id to the 1-based cursor row it came from.
 */
package com.zennolix.memotto.map.marker;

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
import com.zennolix.memotto.core.content.DisplayFormatter;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.storage.diary.DiaryEntry;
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

    /**
     * Lists the pin operations a map host exposes to its callers. It is declared for callers to
     * implement and is not used by this class.
     */
    public interface PinOperations {
        void showCursorPins(Cursor c, OnInfoWindowClickListener clickListener);
        void updateCursorPins(Cursor c, OnInfoWindowClickListener clickListener);
        void showRecordPin(DiaryEntry entry, OnInfoWindowClickListener clickListener);
        void updateRecordPin(DiaryEntry entry, OnInfoWindowClickListener clickListener);
        Integer findPinIndex(String pinId);
    }

    private Context context;
    private GoogleMap map;
    /**
     * Filled only by setupCursorPins. The key is the marker id and the value is the cursor
     * position plus one. The table is emptied on every rebuild, including by setupRecordPin, which
     * adds nothing to it.
     */
    private HashMap<String, Integer> pinIndexes = new HashMap<String, Integer>();

    public MapPinController(Context context, GoogleMap map) {
        this.context = context;
        this.map = map;
    }

    /**
     * The shown state is updated before the slide starts. If map is null, slideView returns early,
     * so the tag still flips but the panel does not move.
     */
    public void toggleCursorPins(View v, Cursor c, OnInfoWindowClickListener clickListener) {

        if (v == null)
            return;

        boolean isShown;
        if (isPinShown(v)) {
            isShown = false;
            v.setTag(IdResources.tag_map_toggle, Boolean.FALSE);
        }
        else {
           setupCursorPins(c, clickListener);
           isShown = true;
           v.setTag(IdResources.tag_map_toggle, Boolean.TRUE);

        }
        this.slideView(v, isShown);
    }

    /**
     * Rebuilding is skipped while the panel is hidden. Markers are set up again on the next toggle
     * that shows it.
     */
    public void refreshCursorPins(View v, Cursor c, OnInfoWindowClickListener clickListener) {
        if (v == null)
            return;
        if (!isPinShown(v))
            return;

        setupCursorPins(c, clickListener);
    }

    public void refreshRecordPin(View v, DiaryEntry entry, OnInfoWindowClickListener clickListener) {
        if (v == null)
            return;
        if (!isPinShown(v))
            return;

        this.setupRecordPin(entry, clickListener);
    }

    public void toggleRecordPin(View v, DiaryEntry entry, OnInfoWindowClickListener clickListener) {
        if (v == null)
            return;

        boolean isShown;
        if (isPinShown(v)) {
            isShown = false;
            v.setTag(IdResources.tag_map_toggle, Boolean.FALSE);
        }
        else {
            this.setupRecordPin(entry, clickListener);
            isShown = true;
            v.setTag(IdResources.tag_map_toggle, Boolean.TRUE);
        }
        this.slideView(v, isShown);
   }

    /**
     * Returns null for a marker id from an earlier rebuild or from a single-entry pin, since
     * neither is in pinIndexes.
     */
    public Integer getPinIndex(String pinId) {
        return pinIndexes.get(pinId);
    }

    /**
     * Before Honeycomb the view is moved by layout(), so any offset from the origin counts as
     * shown. From Honeycomb on the boolean tag is read, and a view never tagged counts as hidden.
     */
    private boolean isPinShown(View v) {
        boolean ret = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            int x = v.getLeft();
            int y = v.getTop();
            ret = (x != 0 || y != 0);
        }
        else {
            Boolean tag = (Boolean) v.getTag(IdResources.tag_map_toggle);
            if (tag != null) {
                ret = tag.booleanValue();
            }
       }
        return ret;
    }

    /**
     * Showing moves the view by (+map_width, +map_height) and hiding moves it back by the same
     * amounts. The onAnimationEnd handler then fixes the view at its final place so it does not
     * snap back.
     */
    private void slideView(final View v, final boolean isShown) {

        if (map == null)
            return;

        final int height = context.getResources().getDimensionPixelSize(R.dimen.map_height);
        final int width = context.getResources().getDimensionPixelSize(R.dimen.map_width);
        final int toXDelta = isShown ? width : -width;
        final int toYDelta = isShown ? height : -height;

        final int currentX = v.getLeft();
        final int currentY = v.getTop();
        final int moveToX = currentX + toXDelta;
        final int moveToY = currentY + toYDelta;

        TranslateAnimation anime = new TranslateAnimation(Animation.ABSOLUTE, toXDelta, Animation.ABSOLUTE ,toYDelta);

        anime.setDuration(300L);
        anime.setInterpolator(new AccelerateDecelerateInterpolator());

        // Older platforms keep the end frame on screen until onAnimationEnd moves the view with
        // layout(). Newer ones instead commit the position as a translation when the animation
        // ends.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            anime.setFillAfter(true);
        else
            anime.setFillBefore(true);

        anime.setAnimationListener(new Animation.AnimationListener() {

            @Override
            @SuppressLint("NewApi")
            public void onAnimationEnd(Animation arg0) {
                // Before Honeycomb the view's bounds are shifted to the end position computed
                // before the animation. From Honeycomb on, showing sets the translation to the
                // full delta and hiding resets it to zero, which returns the view to its laid-out
                // place.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    v.layout(moveToX, moveToY, moveToX + v.getWidth(), moveToY + v.getHeight());
                else {
                    if (isShown) {
                        v.setTranslationX(toXDelta);
                        v.setTranslationY(toYDelta);
                    }
                    else {
                        v.setTranslationX(0f);
                        v.setTranslationY(0f);
                    }
                }
                v.setAnimation(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}

        });
        v.startAnimation(anime);
    }

    /**
     * Walks the whole cursor from the first row. Each row becomes a DiaryEntry, and a marker is
     * placed for every entry whose latitude and longitude are both numbers. The camera is then
     * fitted to the bounds of all valid points, including points that got no marker.
     */
    private void setupCursorPins(Cursor c, OnInfoWindowClickListener clickListener) {
        if (map == null)
            return;

        LatLng latLng = null;
        LatLngBounds cumulativeBounds = null;

        Object[] debugArgs = {"** setupMapPin:", c};
        Object[] debugArgs2 = {"** c.getCount:", c.getCount()};

        // Both the map and the id table are cleared together, so marker ids left from the previous
        // set never resolve to rows.
        map.clear();
        pinIndexes.clear();

        if (clickListener != null)
            map.setOnInfoWindowClickListener(clickListener);

        int markerDisplayed = 0;
        if (c.moveToFirst()) {

            do {
                // Stored as position plus one, so the first cursor row is recorded as 1.
                int index = c.getPosition() + 1;

                // Get the diary from the cursor
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                DiaryEntry entry = DiaryEntry.fromContentValues(values);

                double lat = entry.getLatitude();
                double lon = entry.getLongitude();
                if (!Double.isNaN(lat) && !Double.isNaN(lon)) {

                    latLng = new LatLng(lat, lon);

                    LatLngBounds bounds = MapUtils.calcBounds(cumulativeBounds, latLng);
                    // The first 50 valid entries always get a marker. After that, an entry gets
                    // one only if MapUtils.calcBounds returns bounds different from the previous
                    // ones. For example, a 51st point inside the area already covered is skipped,
                    // while one that widens it is drawn.
                    if (markerDisplayed < 50 || cumulativeBounds == null || !bounds.equals(cumulativeBounds)) {
                        markerDisplayed++;
                        Marker marker = addPinMarker(map, latLng, entry);
                        String id = marker.getId();
                        pinIndexes.put(id, index);
                    }
                    cumulativeBounds = bounds;
                }
            } while (c.moveToNext());

            // Stays null when no row had valid coordinates, and then the camera is left where it
            // was.
            if (cumulativeBounds != null) {
                MapUtils.fitBounds(map, cumulativeBounds);
            }
        }
    }

    /**
     * Replaces every marker with a single pin for the entry and zooms to it. An entry without
     * valid coordinates leaves the map empty.
     */
    private void setupRecordPin(DiaryEntry entry, OnInfoWindowClickListener clickListener) {

        if (map == null)
            return;

        map.clear();
        pinIndexes.clear();

        if (clickListener != null)
            map.setOnInfoWindowClickListener(clickListener);

        double lat = entry.getLatitude();
        double lon = entry.getLongitude();
        if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
            LatLng latLng = new LatLng(lat, lon);

            addPinMarker(map, latLng, entry);
            MapUtils.fitZoom(map, latLng);
        }
    }

    /**
     * The marker title is the entry time formatted with the app's date format, and the snippet is
     * the diary body, as shown in the info window.
     */
    private Marker addPinMarker(GoogleMap map, LatLng latLng, DiaryEntry entry) {

        DateFormat dateFormat = new DisplayFormatter(context).getDateFormat();
        MarkerOptions options = buildMarkerOptions(latLng, dateFormat.format(new Date(entry.getTime())), entry.getBody());
        Marker marker = map.addMarker(options);
        return marker;
    }
	
    private MarkerOptions buildMarkerOptions(LatLng latLng, String title, String snippet) {
        return new MarkerOptions()
        .position(latLng)
        .title(title)
        .snippet(snippet)
        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
    }

}
