/*
 * Shows and edits the location of the diary entry held by the host activity on a Google map. The
 * map arrives asynchronously: ensureMap returns null until the getMapAsync callback stores it, so
 * setupMap, onResume, moveToPosition and the update action check for null, and the callback
 * repeats setupMap and onResume once the map exists. Latitude and longitude are NaN when no
 * location is set, and showLocation moves the camera and marker only for real values. The update
 * button reverse-geocodes the map centre in the background and writes it into the entry; clear
 * resets it.
 */
package com.zennolix.memotto.core.photoview;

import com.zennolix.memotto.R;
import android.app.Activity;
import android.content.res.Resources;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.app.model.entry.Memo;
import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.model.ChangeListener;
import com.zennolix.memotto.core.model.DiaryView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

import app.helper.LocationFetcher;
import app.helper.SettingsStore;

public class MapFragment extends BaseFragment implements ChangeListener {
    /**
     * Set in createView from the host activity; every read and write of the entry goes through it.
     */
    DiaryView diaryView;

    TextView addressText;
    ProgressBar progressBar;

    /**
     * Static, so the inflated map layout is shared by every instance of this fragment.
     */
    private static View cachedView;
    /**
     * Last position shown, read by moveToPosition.
     */
    LatLng position;
    GoogleMap googleMap;
    /**
     * True once setupMap has applied the map settings; reset for each new view, and required
     * before onActiveChanged touches the map.
     */
    boolean mapReady;

    private boolean isPlayServicesAvailable() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        return status == ConnectionResult.SUCCESS;
    }

    /**
     * Starts an async request and returns null until the callback has run, which then does what
     * setupMap and onResume skipped. Callers must therefore cope with null.
     */
    private GoogleMap ensureMap() {
        if (googleMap != null) {
            return googleMap;
        }
        // The map lives in a child fragment of the inflated layout, found by id.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(
                IdResources.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    googleMap = map;
                    // The map usually arrives after createView and onResume skipped it.
                    setupMap();
                    if (isResumed()) onResume();
                }
            });
        }
        return googleMap;
    }

    private void setupMap() {
        // Settings are applied once per view; createView clears the flag.
        if (mapReady) {
            return;
        }
        GoogleMap map = ensureMap();
        if (map == null) {
            return;
        }
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.setIndoorEnabled(false);
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setCompassEnabled(true);
        uiSettings.setRotateGesturesEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setTiltGesturesEnabled(true);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);
        mapReady = true;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated map view is kept across instances; detach it from its old parent first.
        if (cachedView != null) {
            ViewGroup parentView = (ViewGroup) cachedView.getParent();
            if (parentView != null) {
                parentView.removeView(cachedView);
            }
        }
        try {
            cachedView = inflater.inflate(R.layout.fragment_map, container, false);
        } catch (InflateException e) {
            // A failed inflation leaves the view from the previous instance in place.
        }
        View v = cachedView;
        Activity activity = getActivity();
        if (activity instanceof DiaryView) diaryView = (DiaryView) activity;
        Memo memo = diaryView.getDiary();

        progressBar = v.findViewById(IdResources.progress_bar);
        // The progress bar appears only while a reverse-geocode request runs.
        progressBar.setVisibility(View.GONE);
        addressText = v.findViewById(IdResources.address);

        bindButtons(v, memo);

        // Cleared so the settings are applied to this view's map; if the map has not arrived,
        // setupMap exits and the async callback runs it again.
        mapReady = false;
        setupMap();
        return v;
    }

    void bindButtons(View view, final Memo memo) {
        // Clear removes the stored location; update geocodes the point at the map centre.
        Button clearButton = view.findViewById(IdResources.clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearLocation(v);
            }
        });

        Button updateButton = view.findViewById(IdResources.update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAddress(v);
            }
        });
    }
    public void updateAddress(final View view) {
        // Reverse-Geocoding
        GoogleMap map = ensureMap();
        if (map == null) {
            return;
        }
        // The centre of the current camera view becomes the new location, not the device's own
        // position.
        final LatLng position = map.getCameraPosition().target;

        AsyncTask<Double, Void, String> task = new AsyncTask<Double, Void, String>() {
            @Override
            protected String doInBackground(Double... params) {
                double latitude = params[0];
                double longitude =  params[1];

                // The Geocoder uses the locale from app preferences, so address language follows
                // the app settings.
                SettingsStore pref = new AppPreferences(getActivity());
                Locale locale = pref.getLocale();
                Geocoder geocoder = new Geocoder(getActivity(), locale);

                // Runs off the main thread; coordinates arrive as params[0] latitude and params[1]
                // longitude, in the order execute passes them.
                return LocationFetcher.reverseGeocode(geocoder, latitude, longitude);
            }
            @Override
            protected void onPostExecute(String addressText)
            {
                // Back on the main thread the coordinates and address are saved together into the
                // entry, the bar hidden, and the view switched to the note tab.
                Memo memo = diaryView.getDiary();
                memo.setLatitude(position.latitude);
                memo.setLongitude(position.longitude);
                memo.setLocation(addressText);
                MapFragment.this.addressText.setText(addressText);
                progressBar.setVisibility(View.GONE);
                diaryView.refreshPages();
                diaryView.showNoteTab();
            }
        };
        progressBar.setVisibility(View.VISIBLE);
        task.execute(position.latitude, position.longitude);
    }

    public void clearLocation(View view) {
        Memo memo = diaryView.getDiary();
        // NaN in both coordinates is the no-location marker that showLocation tests for.
        memo.setLatitude(Double.NaN);
        memo.setLongitude(Double.NaN);
        memo.setLocation(null);
        diaryView.refreshPages();
        diaryView.showNoteTab();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Does nothing until the map exists; the map callback calls onResume again if the fragment
        // is still resumed by then.
        GoogleMap map = ensureMap();
        if (map != null) {
            Memo memo = diaryView.getDiary();
            String address = memo.getLocation();
            // An empty or null address shows the no_location string instead.
            if (!TextUtils.isEmpty(address)) {
                addressText.setText(address);
            } else {
                addressText.setText(StringIds.no_location);
            }
            showLocation(memo, false);
        }
    }

    void showLocation(Memo memo, boolean animate) {
        double latitude = memo.getLatitude();
        double longitude = memo.getLongitude();

        // Both coordinates must be real numbers; a NaN in either leaves the camera and marker as
        // they were.
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            position = new LatLng(latitude, longitude);
            moveToPosition(animate);
        }
    }

    private MarkerOptions buildMarker(LatLng pos) {
        Resources resources = getActivity().getResources();
        CharSequence text = resources.getString(StringIds.i_am_here);
        return new MarkerOptions()
                .position(pos)
                .title(text.toString())
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
    }

    private void moveToPosition(boolean animate) {
        // Without Play services the camera is left untouched.
        if (!isPlayServicesAvailable()) {
            return;
        }
        GoogleMap map = ensureMap();
        if (map == null) {
            return;
        }
        // Zoom level 16 is used for every move.
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(position).zoom(16).build());
        if (animate)
            map.animateCamera(update);
        else
            map.moveCamera(update);
        // Clearing first leaves exactly one marker, at the new position.
        map.clear();
        map.addMarker(buildMarker(position));
    }

    @Override
    public void onRecordChanged(com.zennolix.memotto.app.model.entry.Memo record) {
        // The callback may arrive while detached, when there is no view state to update.
        if (getActivity() == null)
            return;
        // Unlike onResume, a null location is shown as is, without the no_location fallback.
        addressText.setText(record.getLocation());
        showLocation(record, true);
    }

    @Override
    public void onActiveChanged(boolean active) {
        // Before setupMap has run there is no configured map to change.
        if (!mapReady) {
            return;
        }
        GoogleMap map = ensureMap();
        if (map == null) {
            return;
        }
        // The my-location layer is turned on only while the location tab is the selected page.
        map.setMyLocationEnabled(active);
    }
}
