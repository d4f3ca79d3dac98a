package com.zennolix.memotto.core.vc.viewer;

import com.zennolix.memotto.R;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.zennolix.libs0.lock.view.AdHelper;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.map.marker.MapPinController;
import com.zennolix.memotto.storage.diary.DiaryEntry;
import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.photoview.DiaryListCallbacks;
import com.zennolix.memotto.core.photoview.MemottoActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * Shows the diary entries of a list in a pager, starting at the entry that was tapped. The list
 * filter (query, from, to) and the start position come as intent extras and go unchanged to the
 * pager fragment. The map behind the pages shows the current entry's pin.
 */
public class ViewDiaryActivity extends MemottoActivity
        implements DiaryListCallbacks, MapPinController.PinOperations {

    /**
     * These are copied from the intent extras and passed unchanged to the pager fragment.
     */
    private String query;
    private long fromTime;
    private long toTime;
    private int position;
    private AdView adView;
    private MapPinController mapController;

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_view_diary);

        Intent intent = getIntent();
        // With no "query" extra this is null and goes to the pager as null.
        query = intent.getStringExtra("query");
        // A missing "from" or "to" extra reads as 0, and the pager query treats a zero bound as no
        // time range.
        fromTime = intent.getLongExtra("from", 0L);
        toTime = intent.getLongExtra("to", 0L);
        // Without a "pos" extra, the pager starts at the first entry.
        position = intent.getIntExtra("pos", 0);

        this.adView = (AdView) findViewById(IdResources.adView);
        AdHelper ads = new AdHelper();
        // The banner call gets the ads preference, so it follows the user's setting.
        ads.showBanner(adView, new AppPreferences(this).isAdsEnabled());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(
                IdResources.map);
        // The map arrives asynchronously, so mapController stays null until then; the pin methods
        // below return early in that window.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mapController = new MapPinController(ViewDiaryActivity.this, googleMap);
            }
        });

        showPager();
    }

    private void showPager() {
        DiaryPagerFragment f = new DiaryPagerFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        args.putLong("from", fromTime);
        args.putLong("to", toTime);
        args.putInt("pos", position);
        f.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace keeps exactly one pager fragment in the container when setupContent runs again.
        ft.replace(IdResources.container, f);
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // adView stays null when setupContent was skipped for authentication.
        if (this.adView != null)
            this.adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.adView != null)
            this.adView.resume();
    }

    /* DiaryListCallbacks */

    @Override
    public void onPositionSelected(int position) {
        // Keeps the position of the entry the pager reports as shown.
        this.position = position;
    }

    @Override
    public void onFilterChanged(Bundle bundle) {
    }

    /* PinOperations: the page container slides aside to uncover the map. */

    @Override
    public void showCursorPins(Cursor cursor, GoogleMap.OnInfoWindowClickListener listener) {
        // The page container is the view that slides aside. A pin needs both this view and a ready
        // map.
        View mapContainer = findViewById(IdResources.container);
        if (mapContainer == null || mapController == null) {
            return;
        }
        mapController.toggleCursorPins(mapContainer, cursor, listener);
    }

    @Override
    public void updateCursorPins(Cursor cursor, GoogleMap.OnInfoWindowClickListener listener) {
        View mapContainer = findViewById(IdResources.container);
        if (mapContainer == null || mapController == null) {
            return;
        }
        mapController.refreshCursorPins(mapContainer, cursor, listener);
    }

    @Override
    public void showRecordPin(DiaryEntry diary, GoogleMap.OnInfoWindowClickListener listener) {
        View mapContainer = findViewById(IdResources.container);
        if (mapContainer == null || mapController == null) {
            return;
        }
        mapController.toggleRecordPin(mapContainer, diary, listener);
    }

    @Override
    public void updateRecordPin(DiaryEntry diary, GoogleMap.OnInfoWindowClickListener listener) {
        View mapContainer = findViewById(IdResources.container);
        if (mapContainer == null || mapController == null) {
            return;
        }
        mapController.refreshRecordPin(mapContainer, diary, listener);
    }

    @Override
    public Integer findPinIndex(String pinId) {
        // Callers such as TimelineFragment take null to mean "no pin to scroll to".
        if (mapController == null) {
            return null;
        }
        return mapController.getPinIndex(pinId);
    }
}
