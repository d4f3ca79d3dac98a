/*
 * Screen that shows diary entries in a ViewPhotoPagerFragment: setupContent copies the query, time
 * span, start position and diary id from the launching intent into the fragment's arguments
 * unchanged and places it in container. It shows a banner ad unless the user is subscribed, pauses
 * and resumes the ad view with the activity, and closes on the Up button.
 */
package com.zennolix.memotto.core.photoview;

import com.zennolix.memotto.R;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.zennolix.libs0.lock.view.AdHelper;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.core.model.AppPreferences;
import com.google.android.gms.ads.AdView;

import app.helper.SettingsStore;

public class ViewPhotoActivity extends MemottoActivity {

    private String query;
    private long fromTime;
    private long toTime;
    private int position;
    private int diaryId;
    private AdView adView;
    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_view_diary);

        Intent intent = getIntent();
        query = intent.getStringExtra("query");
        // Absent extras default to 0, and an absent query stays null.
        fromTime = intent.getLongExtra("from", 0L);
        toTime = intent.getLongExtra("to", 0L);
        position = intent.getIntExtra("pos", 0);
        diaryId= intent.getIntExtra("diary_id",0);

        SettingsStore sets = new AppPreferences(this);
        this.adView = (AdView) findViewById(IdResources.adView);
        AdHelper ads = new AdHelper();
        // The banner view is found here; it stays null when setupContent was skipped for
        // authentication.
        ads.showBanner(adView, !sets.isSubscribed());
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        showPagerFragment();
    }

    private void showPagerFragment() {
        androidx.fragment.app.Fragment f;
        f = new ViewPhotoPagerFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        args.putLong("from", fromTime);
        args.putLong("to",  toTime);
        args.putInt("pos", position);
        args.putInt("diary_id", diaryId);
        f.setArguments(args);
        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Replacing keeps one pager in container even when a restored one is already there after
        // recreation.
        ft.replace(IdResources.container, f);
        ft.commit();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this screen, returning to whatever started it rather than to a fixed
            // parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
    	// The ad view is paused before the activity's own pause and resumed after its resume; the
    	// null check covers the skipped setupContent.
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
}
