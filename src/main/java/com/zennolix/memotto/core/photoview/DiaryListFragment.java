/*
 * Lists diary entries from the diary content URI in a sticky-header list, filtered by the
 * fragment's arguments: optional body text, an optional time span, and never rows flagged deleted,
 * newest first. createView inflates the list, onViewCreated sets pull-to-refresh and the choice
 * mode, and onActivityCreated adds the header and footer, wires clicks and starts loader 0 through
 * initLoader. Each load swaps the adapter's cursor, refreshes the count in the header and, while
 * the page is visible, hands the cursor to the host's map pins and the arguments to the host. The
 * header row shifts every list position by one against cursor positions.
 */
package com.zennolix.memotto.core.photoview;

import com.zennolix.memotto.R;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.libs0.storage.io.Logs;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.MemottoAppBase;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.app.ui.picker.DiaryListAdapter;
import com.zennolix.memotto.app.ui.picker.MapPinController;
import com.zennolix.memotto.core.model.DiaryContract;
import com.zennolix.memotto.core.model.DiaryStore;
import com.zennolix.memotto.core.vc.viewer.ViewDiaryActivity;

import java.util.Date;
import java.util.TimeZone;

import app.db.where.BooleanFilter;
import app.db.where.LikeFilter;
import app.db.where.RangeFilter;
import app.db.where.SelectionBuilder;
import hirondelle.date4j.DateTime;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class DiaryListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, DeleteConfirmDialog.DeleteListener, DiaryListView
{
    /**
     * findPositionForDate needs the time column from this list.
     */
    private static final String[] PROJECTION = { "_id", "id", "conflict_flg", "time", "weather1", "weather2", "weather3", "mood", "body", "latitude", "longitude", "location", "temperature" };
    /**
     * Used before attach and after detach so callbacks is never null.
     */
    private static DiaryListCallbacks NO_OP_CALLBACKS = new DiaryListCallbacks()
    {
        public void onPositionSelected(int pos)
        {
        }

        public void onFilterChanged(Bundle args)
        {
        }
    };
    /**
     * Created by initLoader; null until then, which getEntryCount and getCursor check.
     */
    DiaryListAdapter adapter = null;
    StickyListHeadersListView listView;
    View headerView = null;
    View footerView = null;
    DiaryListCallbacks callbacks = NO_OP_CALLBACKS;

    /**
     * Counts adapter rows only, so the header and footer are not included; 0 before any adapter
     * exists.
     */
    public int getEntryCount() {
        int count = 0;

        if (this.adapter != null) {
            count = this.adapter.getCount();
        }
        return count;
    }

    public void scrollPage()
    {
        // Scrolls by 80% of the list height over 500 ms, so a 1000-pixel list moves 800 pixels and
        // keeps 200 pixels of the old page in view.
        ListView lv = getListView();
        double h = lv.getHeight() * 0.8D;
        lv.smoothScrollBy((int)h, 500);
    }

    public ListView getListView()
    {
        // Null before createView runs, and stays null when the empty auth layout replaced the
        // list.
        return this.listView == null ? null : this.listView.getWrappedList();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        if (!(activity instanceof DiaryListCallbacks)) {
            throw new IllegalStateException("Activity must implement DiaryListCallbacks.");
        }

        this.callbacks = ((DiaryListCallbacks)activity);
    }

    public void onDetach() {
        super.onDetach();
        this.callbacks = NO_OP_CALLBACKS;
    }

    /**
     * Hands over the arguments bundle itself, not a copy, so the host sees the current filter.
     */
    private void notifyArgumentsChanged() {
        Bundle b = getArguments();

        this.callbacks.onFilterChanged(b);
    }

    private void updateEntryCount() {
        Activity act = getActivity();
        if (act == null) return;
        Resources res = act.getResources();
        String label = res.getString(StringIds.fmt_num_entries);
        TextView tv = this.headerView.findViewById(IdResources.header);
        int n = getEntryCount();
        // label is a format string taking the count as its one argument, e.g. 12 rows fill in 12.
        tv.setText(String.format(label, n));
    }

    private void dispatchCursor() {
        FragmentActivity activity = getActivity();
        // Only hosts implementing MapPinOps get pins, and only once a cursor has been loaded.
        if (!(activity instanceof MapPinController.MapPinOps)) {
            return;
        }
        MapPinController.MapPinOps mapViews = (MapPinController.MapPinOps)activity;
        Cursor cursor = getCursor();
        if (cursor == null) {
            return;
        }
        mapViews.setupCursorPins(cursor, null);
    }

    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Header and footer are inflated without a parent because onActivityCreated adds them to
        // the list itself.
        this.headerView = inflater.inflate(R.layout.diary_header, null);
        this.footerView = inflater.inflate(R.layout.diary_footer, null);
        View root = inflater.inflate(R.layout.fragment_diary_list, container, false);
        this.listView = root.findViewById(IdResources.list);
        return root;
    }

    /**
     * pos is a cursor position, not a list position; the viewer receives the same query and time
     * span as this list's filter.
     */
    public void openDiary(int pos) {
        Bundle argList = getArguments();

        Intent i = new Intent(getActivity(), ViewDiaryActivity.class);
        i.putExtra("query", argList.getString("query"));
        i.putExtra("from", argList.getLong("from"));
        i.putExtra("to", argList.getLong("to"));
        i.putExtra("pos", pos);
        startActivity(i);
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        ListView lv = getListView();
        // No list when the empty auth layout was shown; there is nothing to set up then, and
        // onResume checks the same.
        if (lv == null) {
            return;
        }

        // Header and footer are added as not selectable, so taps on them do not reach the item
        // click listener.
        lv.addHeaderView(this.headerView, null, false);
        lv.addFooterView(this.footerView, null, false);
        lv.setDivider(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        lv.setDividerHeight(0);
        lv.setDivider(null);
        lv.setFastScrollEnabled(true);
        lv.setScrollingCacheEnabled(true);
        lv.setEmptyView(createEmptyView("no items"));

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press so no plain click follows; id is the
                // adapter's item id for that row.
                DeleteConfirmDialog cf = DeleteConfirmDialog.newInstance(DiaryListFragment.this, id);
                cf.show(DiaryListFragment.this.getFragmentManager(), "deleteConfirm");
                return true;
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the header view takes list position 0
                DiaryListFragment.this.callbacks.onPositionSelected(position - 1);
            }
        });
        initLoader(getLoaderManager());
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * args is the bundle initLoader passed, i.e. this fragment's arguments.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Uri uri = DiaryContract.DiaryColumns.diaryUri;
        String sortOrder = "time desc";

        String query = args.getString("query");
        long from = args.getLong("from");
        long to = args.getLong("to");

        SelectionBuilder qb = new SelectionBuilder();
        if (!TextUtils.isEmpty(query)) {
            qb.add(new LikeFilter("body", query));
        }

        // The span applies only when both bounds are non-zero, so a missing from or to (read as 0)
        // drops the time filter entirely.
        if ((from != 0L) && (to != 0L)) {
            qb.add(new RangeFilter("time", from, to, true, false));
        }

        // Deleted rows are always left out, whatever the other filters.
        qb.add(new BooleanFilter("deleted_flg", false));
        String selection = qb.toSql();
        String[] selectionArgs = qb.getArgs();
        
        return new CursorLoader(getActivity(), uri, PROJECTION, selection, selectionArgs, sortOrder);
    }

    public void onDestroy()
    {
        super.onDestroy();
    }

    public void onDestroyView()
    {
        super.onDestroyView();
    }

    public void onLoaderReset(Loader<Cursor> loader)
    {
        this.adapter.swapCursor(null);
    }

    public void onPause()
    {
        super.onPause();
    }

    public void onResume()
    {
        // Retries only with a list; with none (auth replaced the content) there is nothing to bind.
        if (this.adapter == null && getListView() != null) {
            initLoader(getLoaderManager());
        }
        super.onResume();
    }

    public void onStart()
    {
        super.onStart();
    }

    public void onStop()
    {
        super.onStop();
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        SwipeRefreshLayout swipeLayout = view.findViewById(IdResources.refresh);
        if (swipeLayout == null) return;
        final MemottoAppBase app = getApp();

        // Pull-to-refresh is enabled only while no sync is running.
        if (app.isSyncRunning())
            swipeLayout.setEnabled(false);
        else {
            swipeLayout.setEnabled(true);
        }

        swipeLayout.setColorSchemeResources(R.color.color2, R.color.color6, R.color.color3, R.color.color4);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // Starts a sync and clears the spinner at once, so the spinner does not track the
                // sync's progress.
                app.startSyncService();

                Logs.info("DiaryListFragment", "onRefresh called from SwipeRefreshLayout");
                swipeLayout.setRefreshing(false);
            }
        });
        Bundle args = getArguments();
        // A missing key reads 0, which is ListView.CHOICE_MODE_NONE; CalendarFragment passes
        // single choice only in two-pane.
        getListView().setChoiceMode(args.getInt("choiceMode"));
    }

    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Together with onLoadFinished this covers both orders: data that arrived before the page
     * became visible is pushed here, and data that arrives while visible is pushed there.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            dispatchCursor();
            notifyArgumentsChanged();
        }
    }

    private TextView createEmptyView(String text)
    {
        // Starts hidden; the ListView shows it when its adapter is empty, once it is set through
        // setEmptyView.
        TextView emptyView = new TextView(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        emptyView.setLayoutParams(params);
        emptyView.setText(text);
        emptyView.setTextSize(12.0F);
        emptyView.setVisibility(View.GONE);
        emptyView.setGravity(Gravity.CENTER);

        // Added once per view, to the page's root; the list's own parent lays out only the list.
        ViewGroup vg = (ViewGroup)getView();

        vg.addView(emptyView);
        return emptyView;
    }

    private MemottoAppBase getApp() {
        return (MemottoAppBase)getActivity().getApplication();
    }

    public void onDeleteConfirmed(long id)
    {
        DiaryStore db = new DiaryStore(getActivity());
        db.deleteDiary(id);
        Toast.makeText(getActivity(), StringIds.message_deleted, Toast.LENGTH_LONG).show();
    }

    private void bindAdapter(StickyListHeadersAdapter adapter)
    {
        this.listView.setAdapter(adapter);
    }

    /**
     * pos is a cursor position, e.g. entry 0 is list position 1; smooth scrolling animates,
     * otherwise the row is placed at the top.
     */
    public void setItemChecked(int pos, boolean smoothScroll)
    {
    	StickyListHeadersListView lv = this.listView;
    	// shift past the header view
    	pos++;
    	if(smoothScroll) {
    		lv.smoothScrollToPosition(pos);
    	} else {
    		lv.setSelectionFromTop(pos,0);
    	}
    	lv.setItemChecked(pos, true);
    }

    /**
     * Null until initLoader has built the adapter, and null again after a loader reset.
     */
    public Cursor getCursor()
    {
        Cursor cursor = null;
        if (this.adapter != null) {
            cursor = this.adapter.getCursor();
        }
        return cursor;
    }

    /**
     * Walks the cursor from the first row and returns the cursor position of the first row whose
     * time falls on the same local calendar day as date, or -1. With newest-first order the match
     * is that day's latest entry; e.g. two entries on the 5th at 9:00 and 18:00 give the 18:00
     * row.
     */
    public int findPositionForDate(Date date)
    {
        int pos = -1;
        Cursor cursor = getCursor();
        if ((cursor == null) || (!cursor.moveToFirst())) {
            return pos;
        }

        TimeZone localTimeZone = TimeZone.getDefault();
        DateTime truncated = DateTime.forInstant(date.getTime(), localTimeZone).truncate(DateTime.Unit.DAY);
        do
        {
            int timeCol = cursor.getColumnIndex("time");
            // A missing time column skips to the next row, so every row is skipped and -1 comes
            // back.
            if (timeCol == -1) continue;
            long time = cursor.getLong(timeCol);
            DateTime dt = DateTime.forInstant(time, localTimeZone).truncate(DateTime.Unit.DAY);
            if (dt.equals(truncated)) {
                pos = cursor.getPosition();
                break;
            }
        }
        while (cursor.moveToNext());

        return pos;
    }

    private void initLoader(LoaderManager loadManager)
    {
        Bundle bundle = getArguments();

        // A fresh adapter with no cursor is bound first so the list has an adapter before any data
        // arrives.
        this.adapter = new DiaryListAdapter(getActivity(), null);
        bindAdapter(this.adapter);

        // Loader 0 is reused if it already exists, and its existing data is then delivered again.
        loadManager.initLoader(0, bundle, this);
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        this.adapter.swapCursor(data);
        if (getUserVisibleHint()) {
            dispatchCursor();
            notifyArgumentsChanged();
        }
        // Runs on every load, visible or not, so the header count follows each load.
        updateEntryCount();
    }
}
