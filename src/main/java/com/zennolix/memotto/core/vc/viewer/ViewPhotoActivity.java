/*
 * Runs a pager over one cursor of photo rows, read once from the provider in setupContent and
 * closed in onDestroy. The adapter and the page listener share that cursor: getCount gives the
 * number of pages, getItem moves it to a row to read the _id for a new fragment, and
 * onPageSelected moves it to read the row's time for the title. Both move the same cursor, so each
 * reads its row right after moving and never relies on where the cursor was left.
 */
package com.zennolix.memotto.core.vc.viewer;

import com.zennolix.memotto.R;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.app.ui.picker.WeatherFormatter;
import com.zennolix.memotto.core.content.MemottoProvider;
import com.zennolix.memotto.core.photoview.MemottoActivity;

import app.db.where.BooleanFilter;
import app.db.where.ColumnFilter;
import app.db.where.SelectionBuilder;

import java.util.Calendar;

/**
 * Pages through photos newest first, one PhotoFragment per photo. With a "diary_id" extra only
 * that entry's photos are shown; otherwise all photos, starting at the "pos" extra (the position
 * in the photo grid, which uses the same order).
 */
public class ViewPhotoActivity extends MemottoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Only the id for each fragment and the time for the title are read, so the query asks for
     * just these two columns.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",
            "time",
    };

    private Cursor cursor;

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_view_photo_pager);

        Intent intent = getIntent();
        // Without a "pos" extra the pager opens at the first, newest photo; the value is used as a
        // cursor row index, so the sender must use the same filter and order.
        int position = intent.getIntExtra("pos", 0);
        String diaryId = intent.getStringExtra("diary_id");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cursor = queryPhotos(diaryId);

        ViewPager pager = (ViewPager) findViewById(IdResources.pager);
        pager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.cc_padding_medium));
        // Keeps one page on each side built, so a neighbouring photo is ready before it is swiped
        // in.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager()));
        pager.setOnPageChangeListener(this);
        // Passing false jumps to the page without the scroll animation.
        pager.setCurrentItem(position, false);
        // setCurrentItem(0) on a fresh adapter reports no page, so the title is set here.
        if (position == 0) {
            onPageSelected(position);
        }
    }

    private Cursor queryPhotos(String diaryId) {
        SelectionBuilder selection = new SelectionBuilder();
        if (diaryId != null) {
            selection.add(new ColumnFilter("diary_id", diaryId));
        }
        // Rows flagged as deleted are left out in both cases, so the page count matches the photos
        // that still exist.
        selection.add(new BooleanFilter("deleted_flg", false));
        return getContentResolver().query(MemottoProvider.Table.PHOTO_DIARY.contentUri,
                PROJECTION,
                selection.toSql(),
                selection.getArgs(),
                "time DESC");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The title shows the year and month of the photo's diary entry. */
    @Override
    public void onPageSelected(int position) {
        // moveToPosition returns false for a position outside the cursor, for example 0 on an
        // empty result, and the title is then left as it was.
        if (cursor.moveToPosition(position)) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("time")));
            getSupportActionBar().setTitle(new WeatherFormatter(this).formatYearMonth(cal));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageScrollStateChanged(int state) { }

    /**
     * Makes one PhotoFragment per cursor row and passes the row's _id as the "_id" argument.
     */
    public class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return cursor.getCount();
        }

        @Override
        public Fragment getItem(int position) {
            PhotoFragment fragment = new PhotoFragment();
            Bundle args = new Bundle();
            // If the row is missing, the fragment gets empty arguments with no "_id".
            if (cursor.moveToPosition(position)) {
                args.putLong("_id", cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
            }
            fragment.setArguments(args);
            return fragment;
        }
    }
}
