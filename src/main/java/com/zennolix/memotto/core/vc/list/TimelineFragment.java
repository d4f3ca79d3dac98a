/*
 * Pages through diary entries one date period at a time: for each page, DiaryPagerAdapter builds a
 * DiaryListFragment with the period's start and end, the current query, the period type and the
 * choice mode. DatePeriod maps page indexes to dates and back, and initPeriod refreshes its range
 * from ContentRepository. Search, map pins, opening and selecting entries all act on the page the
 * pager marks as primary. Query and period type are read only when a page is built, so
 * refreshPager rebuilds the pages to apply them.
 */
package com.zennolix.memotto.core.vc.list;

import com.zennolix.memotto.drawable.LayoutResources;
import com.zennolix.memotto.R;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.helper.DateUtils;

import com.zennolix.libs0.p.widget.KeyboardUtils;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.map.marker.MapPinController.PinOperations;
import com.zennolix.memotto.core.model.DatePeriod;
import com.zennolix.memotto.core.content.ContentRepository;
import com.zennolix.memotto.core.photoview.BaseFragment;
import com.zennolix.memotto.core.photoview.DiaryPageCallback;
import com.zennolix.memotto.core.photoview.DiaryListView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Date;

public class TimelineFragment extends BaseFragment implements SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener, DiaryPageCallback {
    /**
     * Shared with the pager adapter: page count, page dates and period bounds all come from it.
     */
    private DatePeriod model;
    private ViewPager pager;
    /**
     * Starts as the "mode" argument; holds the period type while the search view is expanded, so
     * collapse can restore it.
     */
    private int savedMode;
    /**
     * Set to today in createView; setupPager and refreshPager move the pager to the page holding
     * it.
     */
    private Date selectedDate;
    /**
     * 0 by default or 1 after setChoiceModeSingle, matching ListView's CHOICE_MODE_NONE and
     * CHOICE_MODE_SINGLE; each page applies it in its onViewCreated.
     */
    private int choiceMode = 0;
    private String query = "";

    private int getPageCount() {
        return this.model.getCount();
    }

    /**
     * Recomputes the range, then re-sets the same adapter so the pager drops its pages and getItem
     * rebuilds them with the current query and period type, and jumps without animation to the
     * page for selectedDate.
     */
    private void refreshPager() {
        initPeriod(this.model);
        DiaryPagerAdapter adapter = (DiaryPagerAdapter) this.pager.getAdapter();
        adapter.notifyDataSetChanged();
        this.pager.setAdapter(adapter);
        this.pager.invalidate();
        this.pager.setCurrentItem(getPageForDate(selectedDate), false);
    }

    /**
     * Shows the current page's rows as map pins; without a PinOperations host, a primary page or a
     * loaded cursor nothing happens.
     */
    void showMaps() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof PinOperations)) {
            return;
        }
        PinOperations pinOps = (PinOperations) activity;
        DiaryListView currentFragment = getCurrentFragment();
        if (currentFragment == null) {
            return;
        }
        Cursor cursor = currentFragment.getCursor();
        if (cursor == null) {
            return;
        }
        pinOps.showCursorPins(cursor, new GoogleMap.OnInfoWindowClickListener() {


            @Override
            public void onInfoWindowClick(Marker marker) {
                // findPinIndex returns null for an unknown marker; otherwise the primary page's
                // list scrolls so that position sits at the top.
                Integer index = pinOps.findPinIndex(marker.getId());
                if (index != null) {
                    ((DiaryPagerAdapter) TimelineFragment.this.pager.getAdapter()).getPrimaryFragment().getListView().setSelectionFromTop(index, 0);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(LayoutResources.timeline, menu);

        MenuItem menuItem = menu.findItem(IdResources.search_view);
        MenuItemCompat.setOnActionExpandListener(menuItem, this);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Collapsing clears the query, restores the saved period type and rebuilds the pages;
     * returning true lets the collapse proceed.
     */
    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        this.query = "";
        this.model.setPeriodType(this.savedMode);
        refreshPager();
        return true;
    }

    /**
     * Expanding saves the period type and switches to type 0 without rebuilding the pager; that
     * waits for a submit or collapse. In type 2, expanding stores 2 and collapsing restores it.
     */
    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        this.savedMode = this.model.getPeriodType();
        this.model.setPeriodType(0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != IdResources.action_maps) {
            return super.onOptionsItemSelected(menuItem);
        }
        showMaps();
        return true;
    }

    /**
     * Requires non-null arguments. The model is built before setupPager because the adapter's page
     * count reads it, and on API 26 and above the page tree is excluded from autofill.
     */
    @Override
    protected View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View viewInflate = layoutInflater.inflate(R.layout.fragment_diary_pager, viewGroup, false);
        if (Build.VERSION.SDK_INT >= 26) {
            viewInflate.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        Bundle arguments = getArguments();
        this.savedMode = arguments.getInt("mode", 0);
        setHasOptionsMenu(true);
        this.selectedDate = DateUtils.truncateToDay(DateUtils.now());
        this.model = new DatePeriod();
        this.model.setPeriodType(this.savedMode);
        this.pager = (ViewPager) viewInflate.findViewById(IdResources.diary_pager);
        setupPager(this.model, this.pager);
        return viewInflate;
    }

    /**
     * Hides the keyboard and rebuilds the pages with the new query; returning false keeps
     * SearchView's default submit handling.
     */
    @Override
    public boolean onQueryTextSubmit(String str) {
        this.query = str;
        KeyboardUtils.hideKeyboard(getActivity());
        refreshPager();
        return false;
    }

    Date getPageEnd(Date date) {
        return this.model.getPeriodEnd(date);
    }

    /**
     * Returns the pager's primary page, or null before the pager or its adapter exists or before
     * any page has become primary.
     */
    DiaryListView getCurrentFragment() {
        ViewPager viewPager = this.pager;
        if (viewPager == null) {
            return null;
        }
        DiaryPagerAdapter adapter = (DiaryPagerAdapter) viewPager.getAdapter();
        if (adapter == null) {
            return null;
        }
        return adapter.getPrimaryFragment();
    }

    /**
     * Only pages built after this call get single choice, since getItem reads the value.
     */
    public void setChoiceModeSingle() {
        this.choiceMode = 1;
    }

    /**
     * Maps a page index to a date through the model; getPageStart and getPageEnd then give that
     * period's bounds.
     */
    Date getDateForPage(int i) {
        return this.model.addPeriods(i);
    }

    public void openItem(int i) {
        DiaryListView currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.openDiary(i);
        }
    }

    Date getPageStart(Date date) {
        return this.model.getPeriodStart(date);
    }

    public void setItemSelected(int i, boolean smoothScroll) {
        DiaryListView currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.setItemChecked(i, smoothScroll);
        }
    }

    /**
     * One page is kept alive on each side of the shown one, and the pager opens on the page for
     * selectedDate.
     */
    private void setupPager(DatePeriod period, ViewPager pager) {
        initPeriod(period);
        DiaryPagerAdapter adapter = new DiaryPagerAdapter(getChildFragmentManager());
        pager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.cc_padding_medium));
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(adapter);
        pager.setCurrentItem(getPageForDate(this.selectedDate), false);
    }

    /**
     * The two findLatestDiaryTime values set the model's range, which fixes the page count.
     */
    private void initPeriod(DatePeriod datePeriod) {
        ContentRepository contentRepository = new ContentRepository(getActivity());
        datePeriod.setRangeMillis(contentRepository.findLatestDiaryTime(true), contentRepository.findLatestDiaryTime(false));
    }

    int getPageForDate(Date date) {
        return this.model.periodIndexOf(date);
    }

    /**
     * Builds pages on demand and records which one is primary; setPrimaryItem casts each page to
     * DiaryListView, which DiaryListFragment implements.
     */
    public class DiaryPagerAdapter extends FragmentStatePagerAdapter {
        DiaryListView primaryFragment;

        public DiaryPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return TimelineFragment.this.getPageCount();
        }

        @Override
        public void setPrimaryItem(ViewGroup viewGroup, int i, Object obj) {
            this.primaryFragment = (DiaryListView) obj;
            super.setPrimaryItem(viewGroup, i, obj);
        }

        /**
         * The bundle keys match those DiaryListFragment reads for its query, time bounds and
         * choice mode.
         */
        @Override
        public Fragment getItem(int i) {
            Date dateForPage = TimelineFragment.this.getDateForPage(i);
            Date pageStart = TimelineFragment.this.getPageStart(dateForPage);
            Date pageEnd = TimelineFragment.this.getPageEnd(dateForPage);

            Fragment diaryListFragment = new DiaryListFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("mode", TimelineFragment.this.model.getPeriodType());
            bundle.putString("query", TimelineFragment.this.query);
            bundle.putLong("from", pageStart.getTime());
            bundle.putLong("to", pageEnd.getTime());
            bundle.putInt("choiceMode", TimelineFragment.this.choiceMode);
            diaryListFragment.setArguments(bundle);
            return diaryListFragment;
        }

        public DiaryListView getPrimaryFragment() {
            return this.primaryFragment;
        }
    }


    /* A row tapped in the shown page opens that entry. */
    @Override
    public void selectPage(int position) {
        openItem(position);
    }

    @Override
    public void restoreState(Bundle state) {
    }

    /**
     * Typing alone does not filter; only a submit applies the query.
     */
    @Override
    public boolean onQueryTextChange(String str) {
        return false;
    }

}
