/*
 * Shows diary entries as swipeable pages, one page per period of a DatePeriod model. createView
 * reads the "mode" argument as the period type, builds the model, takes its range from two
 * DiaryStore.getLatestTime calls and attaches a FragmentStatePagerAdapter. That adapter's getItem
 * creates a DiaryListFragment whose arguments hold the period bounds, search text, period type and
 * choice mode. Expanding search saves the period type in viewMode and switches the model to type
 * 0. Submitting stores the query and reloads, and collapsing clears the query, restores the saved
 * type and reloads. The adapter records the primary page, so showMap, selectItem and scrollToItem
 * act on the page currently shown.
 */
package com.zennolix.memotto.core.photoview;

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
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zennolix.libs0.p.widget.KeyboardUtils;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.LayoutResources;
import com.zennolix.memotto.app.ui.picker.MapPinController;
import com.zennolix.memotto.core.model.DatePeriod;
import com.zennolix.memotto.core.model.DiaryStore;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Date;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.helper.DateUtils;

public class DiaryPagerFragment extends BaseFragment implements SearchView.OnQueryTextListener,
        MenuItemCompat.OnActionExpandListener {

    /**
     * Search text copied into each newly created page as "query"; set on submit and reset on
     * collapse.
     */
    private String query = "";
    private ViewPager pager;
    /**
     * Today truncated to the day, set once in createView; setupPager and reload scroll the pager
     * to the period holding it.
     */
    private Date selectedDate;
    /**
     * Period type from the "mode" argument; it is held here while search forces type 0 and is put
     * back on collapse.
     */
    private int viewMode;
    private DatePeriod model;
    /**
     * Read only when a page is created, so pages that already exist keep the value they were built
     * with.
     */
    private int choiceMode = 0;


    /**
     * Depends on the range set by loadRange, so loadRange must run before the adapter is queried.
     */
    private int getPageCount() {
        return model.getCount();
    }

    /**
     * Re-reads the range, then sets the same adapter again. ViewPager.setAdapter destroys the
     * existing pages, so they are rebuilt with the current query and period type;
     * notifyDataSetChanged alone would keep them, because the default getItemPosition reports
     * pages as unchanged.
     */
    private void reload() {
        loadRange(model);
        final PagerAdapter adapter = pager.getAdapter();
        adapter.notifyDataSetChanged();
        pager.setAdapter(adapter);
        pager.invalidate();
        pager.setCurrentItem(getPositionOf(selectedDate), false);
    }

    /**
     * Does nothing unless the activity implements MapPinOps, a page is current and that page has a
     * cursor. When a marker's info window is clicked, the marker id is mapped back to a row
     * position, and the page current at that moment is scrolled so the row sits at the top.
     */
    void showMap() {
        final FragmentActivity activity = getActivity();
        if (!(activity instanceof MapPinController.MapPinOps)) return;

        final MapPinController.MapPinOps mapPinOps = (MapPinController.MapPinOps)activity;

        DiaryListView currentPage = getCurrentPage();
        if (currentPage == null) return;

        final Cursor cursor = currentPage.getCursor();
        if (cursor == null) return;

        mapPinOps.refreshCursorPins(cursor, new GoogleMap.OnInfoWindowClickListener() {
            @Override public void onInfoWindowClick(Marker marker) {
                final String markerId = marker.getId();
                final Integer pos = mapPinOps.findPosition(markerId);
                if (pos != null) {
                    ((DiaryPagerAdapter) pager.getAdapter()).getCurrentPage().
                            getListView().setSelectionFromTop(pos, 0);
                }
            }
        });
    }

    /**
     * The expand listener on the search item is what lets opening and closing search swap the
     * period type.
     */
    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(LayoutResources.timeline, menu);

        MenuItem searchMenuItem = menu.findItem(IdResources.search_view);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, this);
        final SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchMenuItem);

        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returning true lets the action view collapse; reload rebuilds the pages with an empty query
     * and the restored period type.
     */
    @Override public boolean onMenuItemActionCollapse(MenuItem item) {
        query = "";
        model.setPeriodType(viewMode);
        reload();
        return true;
    }

    @Override public boolean onMenuItemActionExpand(MenuItem item) {
        // save the date filter selection
        viewMode = model.getPeriodType();
        // Pages are not reloaded here, so the switch to type 0 shows only once a query is
        // submitted.
        model.setPeriodType(0);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == IdResources.action_maps) {
            showMap();
            return true;
        }
        return super.onOptionsItemSelected(item); // Handle other action bar items...
    }

    /**
     * The model must exist before setupPager, because the adapter's count and the starting
     * position both read it. Autofill is turned off for the whole tree on API 26 and above.
     */
    @Override protected View createView(LayoutInflater inflater, ViewGroup container,
                                        Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_diary_pager, container, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setImportantForAutofill(
                    View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        viewMode = getArguments().getInt("mode", 0);
        setHasOptionsMenu(true);
        selectedDate = DateUtils.truncateToDay(DateUtils.now());
        model = new DatePeriod();
        model.setPeriodType(viewMode);
        pager = view.findViewById(IdResources.diary_pager);
        setupPager(model, pager);
        return view;
    }

    /**
     * Hides the keyboard before the reload. Returning false leaves the SearchView's own submit
     * handling in place.
     */
    @Override public boolean onQueryTextSubmit(String query) {
        this.query = query;
        KeyboardUtils.hideKeyboard(getActivity());
        reload();
        return false;
    }

    /**
     * Typing does not filter; only a submitted query triggers a reload.
     */
    @Override public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * The start of the period after the one holding date (the whole range has an open end); it
     * becomes the exclusive "to" bound passed to each page.
     */
    Date getRangeEnd(Date date) {
        return model.getPeriodEnd(date);
    }


    /**
     * Returns null before createView has run, and before the ViewPager has set a primary item.
     */
    DiaryListView getCurrentPage() {
        if (pager == null) return null;
        final DiaryPagerAdapter adapter = (DiaryPagerAdapter) pager.getAdapter();
        return (adapter == null) ? null : adapter.getCurrentPage();
    }

    /**
     * Inner class so getCount and getItem read the fragment's model, query and choiceMode
     * directly.
     */
    public class DiaryPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Updated on every setPrimaryItem, so it follows the page the ViewPager treats as current.
         */
        DiaryListView currentPage;

        public DiaryPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override public int getCount() {
            return getPageCount();
        }

        @Override public void setPrimaryItem(ViewGroup container, int position, Object object) {
            currentPage = (DiaryListView)object;
            super.setPrimaryItem(container, position, object);
        }

        /**
         * Position p maps to model.addPeriods(p). "from" is the start of that date's period and
         * "to" is the start of the next period, so the bound is exclusive. The mode, query and
         * choiceMode are copied at creation, so later changes reach only pages built afterwards.
         */
        @Override public Fragment getItem(int position) {
            final Date date = getDateAt(position);
            final Date rangeStart = getRangeStart(date);
            final Date rangeEnd = getRangeEnd(date);

            final Fragment fragment = new DiaryListFragment();
            final Bundle args = new Bundle();
            args.putInt("mode", model.getPeriodType());
            args.putString("query", query);
            args.putLong("from", rangeStart.getTime());
            args.putLong("to", rangeEnd.getTime());
            args.putInt("choiceMode", choiceMode);
            fragment.setArguments(args);
            return fragment;
        }

        public DiaryListView getCurrentPage() {
            return currentPage;
        }
    }

    /**
     * Converts a position to a date; getPositionOf goes the other way through periodIndexOf.
     */
    Date getDateAt(int position) {
        return model.addPeriods(position);
    }
    /**
     * Silently does nothing when no page is current.
     */
    public void selectItem(int position) {
        final DiaryListView page = getCurrentPage();
        if (page != null) {
            page.openDiary(position);
        }
    }

    Date getRangeStart(Date date) {
        return model.getPeriodStart(date);
    }


    /**
     * Passes navigateTo through as the second argument of the page's setItemChecked.
     */
    public void scrollToItem(int position, boolean navigateTo) {
        final DiaryListView currentPage = getCurrentPage();
        if (currentPage != null) {
            currentPage.setItemChecked(position, navigateTo);
        }
    }

    /**
     * Calls loadRange before setAdapter, so getCount is correct when the pager first asks. An
     * offscreen limit of 1 keeps one neighbour on each side alive.
     */
    private void setupPager(DatePeriod model, ViewPager pager) {
        loadRange(model);
        final DiaryPagerAdapter adapter = new DiaryPagerAdapter(getChildFragmentManager());
        pager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.cc_padding_medium));
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(adapter);
        pager.setCurrentItem(getPositionOf(selectedDate), false);
    }

    /**
     * Affects only pages created after this call, for example after the next reload.
     */
    public void enableChoiceMode() {
        choiceMode = ListView.CHOICE_MODE_SINGLE;
    }

    /**
     * Opens a new DiaryStore on each call and sets the model's range from getLatestTime(true) and
     * getLatestTime(false).
     */
    private void loadRange(DatePeriod model) {
        final DiaryStore store = new DiaryStore(getActivity());
        model.setRangeMillis(store.getLatestTime(true), store.getLatestTime(false));
    }

    int getPositionOf(Date time) {
        return model.periodIndexOf(time);
    }
}
