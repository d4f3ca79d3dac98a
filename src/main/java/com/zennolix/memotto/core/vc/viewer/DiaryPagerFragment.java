/*
 * Shows diary entries one per page in a ViewPager, backed by a Cursor over the diary table. The
 * cursor is filtered by the "query", "from" and "to" arguments and ordered newest first. onStart
 * opens the cursor and builds the pager, and onStop closes it, so the cursor is only usable
 * between those two calls. Each page is a DiaryViewFragment that gets just its row's "_id". When a
 * page is selected, its row becomes the current DiaryEntry, which drives the action bar title, the
 * edit and map actions, the host's position callback and the map pin.
 */
package com.zennolix.memotto.core.vc.viewer;

import com.zennolix.memotto.R;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.LayoutResources;
import com.zennolix.memotto.drawable.MemottoAppBase;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.map.marker.MapPinController;
import com.zennolix.memotto.storage.diary.DiaryEntry;
import com.zennolix.memotto.app.ui.picker.WeatherFormatter;
import com.zennolix.memotto.core.content.ContentRepository;
import com.zennolix.memotto.core.content.MemottoProvider;
import com.zennolix.memotto.core.photoview.BaseFragment;
import com.zennolix.memotto.core.photoview.DiaryListCallbacks;
import com.zennolix.memotto.core.photoview.MemottoActivity;
import com.zennolix.memotto.core.vc.editor.EditDiaryActivity;

import app.db.where.BooleanFilter;
import app.db.where.LikeFilter;
import app.db.where.RangeFilter;
import app.db.where.SelectionBuilder;

import java.util.Calendar;

/**
 * Fragment that pages through the diary entries matching the given query and period.
 *
 */
public class DiaryPagerFragment extends BaseFragment implements ViewPager.OnPageChangeListener {


    /**
     * Adapter whose page count and page ids come straight from the outer cursor, so it must only
     * be used while that cursor is open.
     */
    public class DiaryPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Pages are created through this manager; the caller passes the child fragment manager so
         * the pages belong to this fragment.
         */
        public DiaryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return cursor.getCount();
        }

        /**
         * Builds a fresh page fragment for the position; FragmentStatePagerAdapter calls this only
         * when it has no saved page to restore.
         */
        @Override
        public Fragment getItem(int position) {
            DiaryViewFragment fragment = new DiaryViewFragment();
            Bundle data = new Bundle();
            // If the position is outside the cursor, "_id" is left out, and the page then reads
            // the Bundle default of 0.
            if (cursor.moveToPosition(position)) {
                int columnIndex = cursor.getColumnIndexOrThrow("_id");
                final long _id = cursor.getLong(columnIndex);
                data.putLong("_id", _id);
            }
            fragment.setArguments(data);

            return fragment;
        }
    }

    /**
     * No-op callbacks, used before attach and after detach so that calls to callbacks never need a
     * null check.
     */
    private static DiaryListCallbacks EMPTY_LISTENER = new DiaryListCallbacks() {
        @Override public void onPositionSelected(int position) { }
        @Override public void onFilterChanged(Bundle bundle) { }
    };

    /**
     * Null asks the provider for all columns, which the row-to-ContentValues copy needs in order
     * to fill a complete DiaryEntry.
     */
    private static final String[] projection = null;

    /**
     * Opened in onStart and closed in onStop, and read by the adapter and selectPosition.
     */
    private Cursor cursor;
    private ViewPager viewPager;
    /**
     * Id and entry of the selected page, set by selectPosition and used by startEdit, openMap and
     * notifyDiarySelected.
     */
    private long diaryId;
    private DiaryEntry diary;
    /**
     * -1 means no page chosen yet; once set, it wins over the "pos" argument when onStart runs
     * again, so the user's page survives a stop and start.
     */
    private int currentPosition = -1;
    /**
     * Only set when the host is a MemottoActivity; otherwise the sync-busy message is not shown.
     */
    private MemottoActivity memottoActivity = null;

    DiaryListCallbacks callbacks = EMPTY_LISTENER;

    private MemottoAppBase getApp() {
        return (MemottoAppBase)getActivity().getApplication();
    }

    private void startEdit() {
        // While a sync is running, editing is refused and only a message is shown.
        if (getApp().isSyncRunning()) {
            if (memottoActivity != null) {
                memottoActivity.showInfoRes(StringIds.message_under_processing);
            }
            return;
        }

        // Any leftover temporary diary is removed before the editor opens, so the editor starts
        // from the stored entry rather than a stale draft.
        final FragmentActivity context = getActivity();
        ContentRepository store = new ContentRepository(context);
        store.deleteTemporaryDiary();

        Intent intent = new Intent(context, EditDiaryActivity.class);

        // The editor gets the selected entry's id and mode 1; request code 1 is matched in
        // onActivityResult.
        intent.putExtra("_id", diaryId);
        intent.putExtra("mode", 1);
        startActivityForResult(intent, 1);
    }

    /**
     * Shows the selected entry's pin, but only when the host supports pin operations and a page
     * has already been selected.
     */
    private void openMap() {
        final FragmentActivity activity = getActivity();
        if (!(activity instanceof MapPinController.PinOperations)) {
            return;
        }
        if (diary == null) {
            return;
        }
        ((MapPinController.PinOperations)activity).showRecordPin(diary, null);
    }

    /**
     * Loads the row at the position into diary and diaryId and retitles the action bar; a position
     * outside the cursor leaves the previous selection in place.
     */
    private void selectPosition(int position) {
        if (cursor.moveToPosition(position)) {
            ContentValues contentValues = new ContentValues();
            // Copying the whole row into ContentValues lets DiaryEntry.fromContentValues build the
            // entry without reading columns by hand.
            DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
            diary = DiaryEntry.fromContentValues(contentValues);
            updateSubtitle(diary.getTime());

            final int columnIndex = cursor.getColumnIndexOrThrow("_id");
            diaryId = cursor.getLong(columnIndex);
        }
    }

    /**
     * Order matters here: selectPosition must run first so that the host callback and the pin
     * update see the new entry, and currentPosition is recorded last.
     */
    @Override
    public void onPageSelected(int position) {
        selectPosition(position);

        callbacks.onPositionSelected(position);
        notifyDiarySelected();

        currentPosition = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageScrollStateChanged(int state) { }

    /**
     * Request code 1 is the editor launched by startEdit; when it returns RESULT_OK the whole
     * hosting activity is finished rather than refreshed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case 1:
            if (resultCode == Activity.RESULT_OK) {
                getActivity().finish();
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, intent);
            break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure that the hosting Activity implements the
        // callback interface. If not, it's a serious
        // programming error.
        if (!(activity instanceof DiaryListCallbacks)) {
            throw new IllegalStateException("Activity must implement DiaryListCallbacks.");
        }

        // Keeping the host as callbacks lets page changes be reported through onPositionSelected.
        callbacks = (DiaryListCallbacks) activity;
        if (activity instanceof MemottoActivity) {
            memottoActivity = (MemottoActivity) activity;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(LayoutResources.view_diary, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Restores the no-op listener so that page events after detach do not reach the old
        // activity.
        callbacks = EMPTY_LISTENER;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the map action is handled here; every other item goes to the superclass.
        if (item.getItemId() == IdResources.action_map) {
            openMap();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Requires arguments; "from" and "to" read as 0 when absent, and 0 turns the date filter off
     * in queryDiaries.
     */
    @Override
    public void onStart() {
        super.onStart();

        Bundle args = getArguments();
        String query = args.getString("query");
        long from = args.getLong("from");
        long to = args.getLong("to");
        if (currentPosition == -1) {
            currentPosition = args.getInt("pos");
        }

        // A new cursor is opened on each start to replace the one closed in onStop, so pages
        // reflect any changes made while the fragment was stopped.
        cursor = queryDiaries(query, from, to);

        setupPager(viewPager, currentPosition);
    }

    @Override
    public void onStop() {
        super.onStop();
        cursor.close();
    }

    /**
     * Sets the action bar title (not the subtitle) to the year and month of the given time, and
     * only when the host is an AppCompatActivity.
     */
    private void updateSubtitle(long millisec) {
        final FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            final AppCompatActivity appCompatActivity = (AppCompatActivity)activity;
            WeatherFormatter fm = new WeatherFormatter(activity);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(millisec);
            appCompatActivity.getSupportActionBar().setTitle(fm.formatYearMonth(cal));
        }
    }

    /** create layout. */
    @Override
    protected View createView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // Only the pager is set up here; the adapter is attached later in onStart, once the cursor
        // exists.
        final View rootView = inflater.inflate(R.layout.fragment_view_diary_pager, container, false);
        viewPager = (ViewPager) rootView.findViewById(IdResources.pager);

        View editView = rootView.findViewById(IdResources.edit);
        editView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startEdit();
            }
        });

        // Needed so that onCreateOptionsMenu is called and the map action appears.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Public entry for moving the pager from outside, for example in step with a list position in
     * the host.
     */
    public void selectPage(int position, boolean smooth) {
        setPage(viewPager, position, smooth);
    }


    /**
     * Builds the diary query. A LIKE filter on body is added only for a non-empty query, and the
     * time range only when both bounds are non-zero, so a single bound is ignored. Deleted rows
     * are always excluded, and results are sorted newest first.
     */
    private Cursor queryDiaries(String query, long start, long end) {
        ContentResolver contentResolver = getActivity().getContentResolver();
        SelectionBuilder selection = new SelectionBuilder();

        if (!TextUtils.isEmpty(query)) {
            selection.add(new LikeFilter("body", query));
        }

        if (start != 0 && end != 0) {
            selection.add(new RangeFilter("time", start, end, true, false));
        }

        selection.add(new BooleanFilter("deleted_flg", false));

        return contentResolver.query(MemottoProvider.Table.DIARY.contentUri,
                projection,
                selection.toSql(),
                selection.getArgs(),
                "time desc");
    }

    private void notifyDiarySelected() {
        final FragmentActivity activity = getActivity();
        if (!(activity instanceof MapPinController.PinOperations)) {
            return;
        }
        if (diary == null) {
            return;
        }
        ((MapPinController.PinOperations)activity).updateRecordPin(diary, null);
    }

    /**
     * A new adapter is made on each start because the cursor behind it has been replaced.
     */
    private void setupPager(ViewPager pager, int position) {
        DiaryPagerAdapter pagerAdapter = new DiaryPagerAdapter(getChildFragmentManager());

        // margin between view pager
        int margin = getResources().getDimensionPixelSize(R.dimen.cc_padding_medium);
        pager.setPageMargin(margin);
        // Keeps one page on each side of the current one alive, so a swipe shows a page that is
        // already built.
        pager.setOffscreenPageLimit(1);

        pager.setAdapter(pagerAdapter);
        // Registered before the jump below, so that a move to a non-zero start page reaches
        // onPageSelected.
        pager.setOnPageChangeListener(this);

        setPage(pager, position, false);
        // the pager does not report the initial page, so select it here
        if (position == 0) {
            onPageSelected(position);
        }
    }

    /**
     * Moves the viewPager field to the page, with or without animation.
     */
    private void setPage(ViewPager pager, int position, boolean smooth) {
        viewPager.setCurrentItem(position, smooth);
    }

}
