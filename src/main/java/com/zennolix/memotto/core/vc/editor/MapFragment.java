/*
 * Shows a diary entry's saved coordinates on an embedded Google map with a marker, and lets the
 * user either clear the location or replace it with the current camera center and a
 * reverse-geocoded address. The host activity, as SyncController, supplies the diary and is told
 * to refresh its pages and switch to the note tab after either change. Every map call goes through
 * runWithMap, which uses the cached GoogleMap or fetches it asynchronously from the child
 * SupportMapFragment first. createView resets the map state so initMap configures each new map
 * once, and setActive only acts after that has happened.
 */
package com.zennolix.memotto.core.vc.editor;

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

import app.helper.LocationFetcher;
import app.helper.SettingsStore;
import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.content.SyncController;
import com.zennolix.memotto.core.photoview.BaseFragment;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.storage.diary.DiaryEntry;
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapFragment extends BaseFragment implements EditorPage
{
    /**
     * Receives the GoogleMap, so each operation is written once whether the map is already cached
     * or arrives later from getMapAsync.
     */
    interface MapAction
    {
        void apply(GoogleMap map);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 前回のビューが親に残っていたら外す
        if (cachedView != null) {
            // A view can have only one parent, so the static cached view must be detached from its
            // previous container before it is returned again.
            ViewGroup parent = (ViewGroup) cachedView.getParent();
            if (parent != null)
                parent.removeView(cachedView);
        }
        // If inflation throws InflateException, the previous view in cachedView is kept and used
        // below; on the very first call cachedView is still null and the findViewById calls fail.
        try {
            cachedView = inflater.inflate(R.layout.fragment_map, container, false);
        } catch (InflateException e) {
        }
        View view = cachedView;

        // dataSource is only assigned when the host activity implements SyncController; otherwise
        // it keeps its old value and getDiary throws if that is null.
        Activity owner = getActivity();
        if (owner instanceof SyncController)
            dataSource = (SyncController)owner;

        DiaryEntry diary = dataSource.getDiary();

        progressBar =((ProgressBar) view.findViewById(IdResources.progress_bar));
        // The bar stays hidden except while a reverse geocode is running.
        progressBar.setVisibility(View.GONE);
        addressView = ((TextView) view.findViewById(IdResources.address));

        bindButtons(view, diary);

        // Cleared before initMap so the new view's map is fetched and its settings applied again.
        map = null;
        mapReady = false;
        initMap();
        return view;
    }

    @Override
    public void setDiary(DiaryEntry diary)
    {
        // Returns when the fragment is detached, since addressView, the map and buildMarkerOptions
        // all need a live activity.
        if(getActivity() == null)
            return;

        // Unlike onResume, the stored location text is shown as is, without the no_location
        // placeholder for an empty value.
        addressView.setText(diary.getLocation());
        // true animates the camera to the new position, because the entry changed while the page
        // is showing.
        applyLocation(diary, true);
    }

    /**
     * ステータスを通知する。
     * @param active    true：アクティブ、false：非アクティブ
     */
    @Override
    public void setActive(final boolean active)
    {
        // Until initMap's action has run on a map, activation requests are dropped rather than
        // queued.
        if (!mapReady)
            return;

        runWithMap(new MapAction() {
            @Override
            public void apply(GoogleMap map) {
                map.setMyLocationEnabled(active);
            }
        });
    }

    private boolean isPlayServicesAvailable()
    {
        // Any result other than SUCCESS, such as services missing or outdated, counts as
        // unavailable, and showMarker then skips all drawing.
        return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS);
    }

    private void initMap()
    {
        // mapReady turns true only inside the action, so until the map has arrived each call
        // requests it again.
        if (mapReady)
            return;

        runWithMap(new MapAction() {
            @Override
            public void apply(GoogleMap map) {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                map.setIndoorEnabled(false);
                UiSettings ui = map.getUiSettings();
                ui.setCompassEnabled(true);
                ui.setRotateGesturesEnabled(true);
                ui.setScrollGesturesEnabled(true);
                ui.setTiltGesturesEnabled(true);
                ui.setZoomControlsEnabled(true);
                ui.setZoomGesturesEnabled(true);

                // Marks the configuration as done; setActive checks this flag.
                mapReady = true;
            }
        });
    }

    /*
     * ライフサイクル(実装 - オーバーライド)
     */

    @Override
    public void onResume()
    {
        super.onResume();

        // Each resume refreshes the address label and repositions the camera from the current
        // diary state.
        runWithMap(new MapAction() {
            @Override
            public void apply(GoogleMap map) {
                DiaryEntry diary = dataSource.getDiary();
                String loc = diary.getLocation();
                if (!TextUtils.isEmpty(loc))
                    addressView.setText(loc);
                else
                    addressView.setText(StringIds.no_location);
                // false jumps the camera without animation, since the page is only being shown
                // again.
                applyLocation(diary, false);
            }
        });
    }

    /*
     * UI セットアップ
     */

    void bindButtons(View v, DiaryEntry diary)
    {
        ((Button) v.findViewById(IdResources.clear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons forward to the public handlers below, passing the clicked view.
                onClearClicked(v);
            }
        });

        ((Button) v.findViewById(IdResources.update)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpdateClicked(v);
            }
        });
    }

    /*
     * イベントハンドラ実装
     */

    // [クリア] ボタン
    public void onClearClicked(View v)
    {
        DiaryEntry diary = dataSource.getDiary();
        // NaN in both coordinates is what applyLocation treats as no location, so a cleared entry
        // draws no marker.
        diary.setLatitude(Double.NaN);
        diary.setLongitude(Double.NaN);
        diary.setLocation(null);

        // The same refresh-then-note-tab pair ends a successful reverse geocode.
        dataSource.refreshPages();
        dataSource.showNoteTab();
    }

    // [更新] ボタン
    public void onUpdateClicked(View v)
    {
        runWithMap(new MapAction() {
            @Override
            public void apply(GoogleMap map) {

                // The camera target is the center of the visible map, not the marker, so the user
                // pans the map to choose the new location.
                LatLng pos = map.getCameraPosition().target;
                reverseGeocode(pos);
            }
        });
    }

    //
    // reverse geocode
    //
    private void reverseGeocode(final LatLng position)
    {
        // Geocoding runs off the UI thread; lat and lon are passed as params[0] and params[1] in
        // that order by execute below. The activity is taken here, since getActivity() is null
        // once the page is detached.
        final Activity activity = getActivity();
        // Parameters are the two coordinates, and the result is the address text handed to
        // onPostExecute on the UI thread.
        AsyncTask<Double, Void, String> task = new AsyncTask<Double, Void, String>() {
            @Override
            protected String doInBackground(Double... params) {
                Double lat = params[0];
                Double lon = params[1];
                // The Geocoder uses the locale from the app's preferences, so addresses come back
                // in that language.
                SettingsStore appPrefs = new AppPreferences(activity);
                Geocoder geo = new Geocoder(activity, appPrefs.getLocale());
                return LocationFetcher.reverseGeocode(geo, lat, lon);
            }

            @Override
            protected void onPostExecute(String result) {
                DiaryEntry diary = dataSource.getDiary();
                // Coordinates come from the captured camera position, and the location text is
                // whatever the lookup returned.
                diary.setLatitude(position.latitude);
                diary.setLongitude(position.longitude);
                diary.setLocation(result);

                addressView.setText(result);
                progressBar.setVisibility(View.GONE);

                dataSource.refreshPages();
                dataSource.showNoteTab();
            }
        };
        // Shown before execute and hidden again in onPostExecute.
        progressBar.setVisibility(View.VISIBLE);
        task.execute(position.latitude, position.longitude);
    }

    /*
     * members
     */
    ProgressBar progressBar;
    /**
     * Looked up in createView; setDiary, onResume and the geocode result write the address here.
     */
    TextView addressView;

    /*
     * 内部実装
     */

    /**
     * マップを描画/更新する
     *
     * @param animate	true：アニメーション表示する。
     */
    private void showMarker(final boolean animate)
    {
        // Without Play services the camera is not moved and no marker is drawn.
        if (!isPlayServicesAvailable())
            return;

        runWithMap(new MapAction() {
            @Override
            public void apply(GoogleMap map) {
                // マップ位置を調整する
                CameraUpdate update = CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder().target(position).zoom(16.0f).build());
                // The update centers on position, read when the action runs, at a fixed zoom of
                // 16; a map that arrives late therefore still shows the latest position.
                if (animate)
                    map.animateCamera(update);
                else
                    map.moveCamera(update);

                // マーカーマークを描画する
                map.clear();
                // The map was just cleared, so this marker is the only one shown; its reference is
                // kept in marker.
                marker = map.addMarker(buildMarkerOptions(position));
            }
        });
    }

    /**
     * 日記の位置情報が有効ならマップにマーカーを表示する。
     *
     * @param diary		Diary
     * @param animate	true：アニメーション表示する。
     */
    void applyLocation(DiaryEntry diary, boolean animate)
    {
        double lat, lng;
        lat = diary.getLatitude();
        lng = diary.getLongitude();
        // Both values must be valid; for example lat 35.0 with lng NaN changes nothing and any
        // earlier marker stays.
        if (!Double.isNaN(lat) && !Double.isNaN(lng))
        {
            // Stored in the field because showMarker's action reads it, possibly after getMapAsync
            // returns.
            position = new LatLng(lat, lng);
            showMarker(animate);
        }
    }

    /**
     * Build the marker for the given position.
     *
     * @return  MarkerOptions
     */
    private MarkerOptions buildMarkerOptions(LatLng position)
    {
        // Requires an attached activity to read the title string.
        Resources rc = getActivity().getResources();
        MarkerOptions markerOptions = new MarkerOptions().position(position)
                .title(rc.getString(StringIds.i_am_here))
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
        return markerOptions;
    }

    /**
     * マップが取得できたらアクションを実行する
     *
     * @param act   実行対象の MapAction
     */
    private void runWithMap(final MapAction act) {
        // A cached map runs the action at once, on the calling thread.
        GoogleMap m = map;
        if (m != null) {
            act.apply(m);
        }
        else {
            // If the child map fragment is not found the action is silently dropped.
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(IdResources.map);
            if (mapFragment != null) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        // Caching the map lets later actions run immediately; each call made
                        // before this point issues its own getMapAsync, and every such callback
                        // runs its action.
                        map = googleMap;
                        if (map != null)
                            act.apply(map);
                    }
                });
            }
        }
    }

    /*
     * members
     */
    private static View cachedView;

    /**
     * Null until getMapAsync delivers a map, and reset to null by createView.
     */
    GoogleMap map;
    Marker marker;
    /**
     * Last valid diary coordinates, set by applyLocation.
     */
    LatLng position;
    boolean mapReady;

    /**
     * The host activity, set in createView when it implements SyncController.
     */
    SyncController dataSource;
}
