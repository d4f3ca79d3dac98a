/*
 * Pages through photos one per screen. onStart queries the photo diary provider using the fragment
 * arguments (optional time range, optional diary id, deleted rows excluded, newest first) and
 * attaches a fresh adapter that builds a ViewPhotoFragment for each cursor row from that row's
 * _id. Selecting a page moves the cursor to that row, turns the row into a Photo held in entry,
 * and sets the action bar title to that photo's year and month. The cursor exists only from
 * onStart to onStop, and createView must have set pager before onStart builds the adapter.
 */
package com.zennolix.memotto.core.photoview;

import com.zennolix.memotto.R;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.db.where.BooleanFilter;
import app.db.where.RangeFilter;
import app.db.where.SelectionBuilder;
import app.db.where.ValueFilter;

import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.app.model.entry.Photo;
import com.zennolix.memotto.app.ui.picker.WeatherFormatter;
import com.zennolix.memotto.core.model.DiaryContract;

import java.util.Calendar;

public class ViewPhotoPagerFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    private ViewPager pager;
    /**
     * Only these two columns are read: the adapter passes _id to each page, and selectPosition
     * builds the Photo from both, taking the time from it.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",
            "time",
    };

    /**
     * Photo for the current page; it stays null until selectPosition succeeds for some row.
     */
    private Photo entry;
    /**
     * Opened in onStart and closed in onStop; the adapter and selectPosition both read this shared
     * cursor and move its position.
     */
    private Cursor cursor;

    private void showMonthTitle(long time) {
        FragmentActivity activity = getActivity();
        // The title can only be set through the support action bar, so any other host activity
        // leaves the title unchanged.
        if (!(activity instanceof AppCompatActivity)) {
            return;
        }

        AppCompatActivity compatActivity = (AppCompatActivity) activity;
        WeatherFormatter formatter = new WeatherFormatter(activity);

        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(time);

        // Show the formatted date on the action bar
        compatActivity.getSupportActionBar().setTitle(formatter.formatYearMonth(start));
    }


    private void openMapIfPresent() {
        View view = getActivity().findViewById(IdResources.content_body);
        if (view == null) return;

        if (this.entry == null) {
            return;
        }
        return;
    }


    private void selectPosition(int position) {
        // moveToPosition returns false when the position is outside the rows, for example 5 in a
        // 3-row cursor, and then entry and the title keep their previous values.
        if (this.cursor.moveToPosition(position)) {
            ContentValues values = new ContentValues();
            // Copies every projected column of the current row, so the Photo is built from _id and
            // time only.
            DatabaseUtils.cursorRowToContentValues(this.cursor, values);
            this.entry = Photo.fromContentValues(values);

            showMonthTitle(this.entry.getTime());
        }
    }

    /**
     * Inner class so it reads the enclosing fragment's current cursor each time it is asked, not a
     * copy taken when it was built.
     */
    public class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // Number of pages
        @Override
        public int getCount() {
            // An empty result gives zero pages, so no child fragment is created and no title is
            // set.
            return cursor.getCount();
        }

        // Fragment showing the photo at the given position
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new ViewPhotoFragment();

            Bundle args = new Bundle();
            // If the move fails the bundle carries no "_id", and the child page then loads id 0.
            if (cursor.moveToPosition(position)) {
                int colIdx = cursor.getColumnIndexOrThrow("_id");
                long photoId = cursor.getLong(colIdx);
                args.putLong("_id", photoId);
            }
            fragment.setArguments(args);

            return fragment;
        }
    }

    // Shows the entry at the given page position
    @Override
    public void onPageSelected(int position) {
        // ViewPager calls this after a page becomes current, including after the jump made by
        // setCurrentItem in setupPager when the target position is nonzero.
        selectPosition(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Nothing to do.
    }

    @Override
    public void onPageScrollStateChanged(int value) {
        // Nothing to do.
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the item as consumed so it is not passed on to other handlers.
        if (item.getItemId() == IdResources.action_map) {
            openMapIfPresent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle args = getArguments();
        // A missing "query" yields null; "from" and "to" default to 0, which switches the range
        // filter off, and a "diary_id" of 0 means photos from every diary.
        String query = args.getString("query");
        long from = args.getLong("from");
        long to = args.getLong("to");
        int position = args.getInt("pos");
        int diaryId = args.getInt("diary_id", 0);

        // A new cursor is queried on every start because onStop closed the previous one.
        cursor = queryDiaries(query, from, to,diaryId);
        // The pager gets a new adapter each time, so its page count matches the freshly queried
        // cursor.
        setupPager(this.pager, position);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the query in onStart; after this the cursor must not be read again until the
        // next onStart replaces it.
        this.cursor.close();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_photo_pager, container, false);
        this.pager = view.findViewById(IdResources.pager);
        // Without this call the fragment receives no onCreateOptionsMenu or onOptionsItemSelected
        // callbacks.
        setHasOptionsMenu(true);
        return view;
    }

    private Cursor queryDiaries(String searchWord, long fromDate, long toDate,int diaryId) {
        ContentResolver resolver = getActivity().getContentResolver();
        SelectionBuilder builder = new SelectionBuilder();

        if (!TextUtils.isEmpty(searchWord)) {
            // No text filter is applied to photos
        }

        // The range applies only when both ends are nonzero; the two booleans passed to
        // RangeFilter are its end options.
        if (fromDate != 0 && toDate != 0) {
            builder.add(new RangeFilter("time", fromDate, toDate, true, false));
        }

        if(diaryId != 0) {
            // Restricts photos to one diary only when an id was passed; 0 leaves every diary in.
            builder.add(new ValueFilter("diary_id", diaryId));
        }

        // Deleted rows are always excluded, even when no other filter was added.
        builder.add(new BooleanFilter("deleted_flg", false));

        String selection = builder.toSql();
        String[] args = builder.getArgs();
        // Sorting by time descending puts the newest photo at page 0, so the "pos" argument must
        // index into that order.
        return resolver.query(DiaryContract.PhotoDiaryColumns.photoDiaryUri, PROJECTION, selection, args, "time DESC");
    }

    private void setupPager(ViewPager pager, int position) {
        PhotoPagerAdapter adapter = new PhotoPagerAdapter(getChildFragmentManager());

        int gap = getResources().getDimensionPixelSize(R.dimen.cc_padding_medium);
        pager.setPageMargin(gap);
        // Keeps one page on each side of the current one alive, so at most three photo fragments
        // exist at a time.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(adapter);
        // The listener is attached before setCurrentItem so a jump to a nonzero position reaches
        // onPageSelected; position 0 is already current and fires no callback, hence the explicit
        // call below.
        pager.setOnPageChangeListener(this);
        pager.setCurrentItem(position, false);
        if (position == 0) {
            selectPosition(position);
        }
    }
}
