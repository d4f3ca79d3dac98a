/*
 * Shows one page of diary entries as a sticky-header list, loaded through a CursorLoader from the
 * diary content URI and filtered by the query and time bounds in the fragment's arguments.
 * createView inflates the views, and onActivityCreated adds header, footer and click handlers.
 * initLoader then binds a fresh adapter and starts the loader, and onLoadFinished swaps the cursor
 * in and updates the entry count. Whenever the page is visible with data, it hands the cursor to a
 * host implementing PinOperations and the arguments to the host's DiaryListCallbacks. The header
 * view takes list position 0, so entry indexes and list positions differ by one in both
 * directions.
 */
package com.zennolix.memotto.core.vc.list;

import com.zennolix.memotto.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.db.where.BooleanFilter;
import app.db.where.LikeFilter;
import app.db.where.RangeFilter;
import app.db.where.SelectionBuilder;

import com.zennolix.libs.app.ConfirmDialog;
import com.zennolix.libs0.storage.io.Logs;
import com.zennolix.libs0.lock.view.BaseLockActivity;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.MemottoAppBase;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.map.marker.MapPinController.PinOperations;
import com.zennolix.memotto.core.content.MemottoProvider;
import com.zennolix.memotto.core.photoview.BaseFragment;
import com.zennolix.memotto.core.photoview.DiaryListCallbacks;
import com.zennolix.memotto.core.photoview.DiaryListView;
import com.zennolix.memotto.core.photoview.MemottoActivity;
import com.zennolix.memotto.core.vc.viewer.ViewDiaryActivity;

import java.util.Date;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class DiaryListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, DiaryListView {

    /**
     * Projection for the diary query; "_id" is needed because CursorAdapter requires that column,
     * and it also supplies the row id handed to the delete dialog on long press.
     */
    private static final String[] diaryColumns = {"_id", "id", "conflict_flg", "time", "weather1", "weather2", "weather3", "mood", "body", "latitude", "longitude", "location", "temperature"};
    /**
     * Listener that ignores every event, installed by the constructor and again in onDetach so
     * callbacks is never null while no host is attached.
     */
    private static DiaryListCallbacks noopCallbacks = new DiaryListCallbacks() {
        @Override
        public void onPositionSelected(int position) {
        }

        @Override
        public void onFilterChanged(Bundle bundle) {

        }
    };
    /**
     * Host listener; set from the context in onAttach and reset to noopCallbacks in onDetach.
     */
    DiaryListCallbacks callbacks;
    /**
     * Created in initLoader with no cursor and null until then, which getItemCount, getCursor and
     * onResume check for.
     */
    DiaryCursorAdapter adapter = null;
    /**
     * Inflated in createView without a parent and attached to the list in onActivityCreated;
     * updateHeaderCount writes the entry count into it.
     */
    View headerView = null; // Header
    View footerView = null; // Footer
    StickyListHeadersListView stickyListView;
    /**
     * Set in onAttach only when the host is a MemottoActivity; the loader, the sync checks, the
     * delete dialog and the refresh broadcast all go through it.
     */
    private MemottoActivity memottoActivity = null;

    public DiaryListFragment() {
        this.callbacks = noopCallbacks;
    }

    /**
     * Reports this page's arguments, which hold its query and time bounds, to the host as the
     * active filter.
     */
    private void pushArgumentsToCallbacks() {
        this.callbacks.onFilterChanged(getArguments());
    }

    /**
     * Writes the row count into the header through the fmt_num_entries format; with 12 loaded rows
     * the format receives 12. Returns quietly when detached, since the resources come from the
     * activity.
     */
    private void updateHeaderCount() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        String format = activity.getResources().getString(StringIds.fmt_num_entries);

        ((TextView) this.headerView.findViewById(IdResources.header)).setText(String.format(format, getItemCount()));
    }

    /**
     * Pushes the loaded cursor to the host's map pins with no info-window listener; does nothing
     * when the host does not implement PinOperations or no cursor has loaded yet.
     */
    private void notifyCursorHost() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof PinOperations)) {
            return;
        }
        PinOperations pinOps = (PinOperations) activity;
        Cursor cursor = getCursor();
        if (cursor == null) {
            return;
        }
        pinOps.updateCursorPins(cursor, null);
    }

    /**
     * Returns the plain ListView wrapped by the sticky-header view, or null before createView has
     * found it.
     */
    @Override
    public ListView getListView() {
        StickyListHeadersListView stickyListHeadersListView = this.stickyListView;
        if (stickyListHeadersListView == null) {
            return null;
        }
        return stickyListHeadersListView.getWrappedList();
    }

    /**
     * Counts the adapter's rows, which leaves out header and footer because those belong to the
     * ListView, not the adapter; 0 before initLoader.
     */
    public int getItemCount() {
        CursorAdapter cursorAdapter = this.adapter;
        if (cursorAdapter != null) {
            return cursorAdapter.getCount();
        }
        return 0;
    }

    /**
     * Starts the entry viewer at index i, passing this page's query and time bounds as extras;
     * with no arguments only the position is sent, and getLong yields 0 for a missing key.
     */
    @Override
    public void openDiary(int i) {
        Intent intent = new Intent(getActivity(), ViewDiaryActivity.class);
        Bundle arguments = getArguments();
        if (arguments != null) {
            intent.putExtra("query", arguments.getString("query"));
            intent.putExtra("from", arguments.getLong("from"));
            intent.putExtra("to", arguments.getLong("to"));
        }
        intent.putExtra("pos", i);
        startActivity(intent);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        ListView listView = getListView();
        if (listView == null) {
            return;
        }
        // Header and footer are added as non-selectable, and before initLoader sets the adapter at
        // the end of this method.
        listView.addHeaderView(this.headerView, null, false);
        listView.addFooterView(this.footerView, null, false);
        listView.setDivider(new ColorDrawable(ContextCompat.getColor(this.memottoActivity, android.R.color.transparent)));
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setFastScrollEnabled(true);
        listView.setScrollingCacheEnabled(true);

        // Long press offers deletion of the pressed row, identified by the adapter's row id.
        listView.setOnItemLongClickListener((adapterView, view, i, id) -> {
            // While a sync is running, deletion is refused with a message. The event is still
            // consumed, so no click follows.
            if (getMemottoApp().isSyncRunning()) {
                BaseLockActivity lockActivity = this.memottoActivity;
                if (lockActivity != null) {
                    lockActivity.showInfoRes(StringIds.message_under_processing);
                }
                return true;
            }
            // The row id goes into the dialog arguments under "rowId" with request code
            // REQUEST_DELETE_DIARY. The builder takes the host cast to MainActivity, so any other
            // host makes this throw ClassCastException.
            Bundle bundle1 = new Bundle();
            bundle1.putLong("rowId", id);
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder((MainActivity) DiaryListFragment.this.memottoActivity);
            builder.setTitle(StringIds.dlg_ttl_delete);
            builder.setRequestCode(MainActivity.REQUEST_DELETE_DIARY);
            builder.setArguments(bundle1);
            builder.setPositiveButton(StringIds.delete);
            builder.setNegativeButton(android.R.string.cancel);
            builder.show();
            return true;
        });

        // Tapping the first entry gives list position 1, which reaches the host as entry 0.
        listView.setOnItemClickListener((adapterView, view, i, id) -> {
            // The header view occupies the first list position
            DiaryListFragment.this.callbacks.onPositionSelected(i - 1);
        });
        // Binds the adapter and starts loader id 0 only once the list is configured.
        initLoader(getLoaderManager());
    }

    /**
     * On API levels above 22 this returns right after super and leaves host binding to
     * onAttach(Context); on older levels it binds the host itself, throwing IllegalStateException
     * when the host lacks DiaryListCallbacks.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (Build.VERSION.SDK_INT > 22) {
            return;
        }

        if (!(activity instanceof DiaryListCallbacks)) {
            throw new IllegalStateException("Activity must implement DiaryListCallbacks.");
        }
        this.callbacks = (DiaryListCallbacks) activity;
        if (activity instanceof MemottoActivity) {
            this.memottoActivity = (MemottoActivity) activity;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Builds the diary query from the arguments bundle passed in initLoader, so that bundle must
     * be non-null. Body is filtered with LikeFilter only for a non-empty query, and rows flagged
     * deleted are always excluded. Rows come newest first, so findPositionForDate's first match is
     * the latest entry of a day.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Uri uri = MemottoProvider.Table.DIARY.contentUri;
        String query = bundle.getString("query");
        long from = bundle.getLong("from");
        long to = bundle.getLong("to");

        SelectionBuilder in = new SelectionBuilder();
        if (!TextUtils.isEmpty(query)) {
            in.add(new LikeFilter("body", query));
        }
        // The time range applies only when both bounds are nonzero; with from 0 the page lists
        // every undeleted entry matching the query.
        if (from != 0 && to != 0) {
            in.add(new RangeFilter("time", from, to, true, false));
        }
        in.add(new BooleanFilter("deleted_flg", false));
        return new CursorLoader(this.memottoActivity, uri, diaryColumns, in.toSql(), in.getArgs(), "time desc");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so events after detaching reach nobody.
        this.callbacks = noopCallbacks;
    }

    /**
     * Takes the cursor out of the adapter when the loader is reset, so the list stops reading a
     * cursor the loader releases.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        this.adapter.swapCursor(null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Rebuilds the adapter and loader only when they were never set up, and only with a list;
        // with none (auth replaced the content) there is nothing to bind.
        if (this.adapter == null && getListView() != null) {
            initLoader(getLoaderManager());
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // While auth has replaced the content there is no list to give an empty view.
        ListView listView = getListView();
        if (listView != null) listView.setEmptyView(createEmptyView("no items"));
        // When the layout has no refresh view, the method ends here, so neither pull-to-refresh
        // nor the choice mode below is set up.
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(IdResources.refresh);
        if (swipeRefreshLayout == null) {
            return;
        }
        // Pull-to-refresh is disabled while a sync is running. This mirrors the long-press
        // guard.
        if (getMemottoApp().isSyncRunning()) {
            swipeRefreshLayout.setEnabled(false);
        } else {
            swipeRefreshLayout.setEnabled(true);
        }
        swipeRefreshLayout.setColorSchemeResources(
                R.color.color2,
                R.color.color6,
                R.color.color3,
                R.color.color4);

        // A refresh only asks for polling through a local broadcast and stops the spinner at once,
        // without waiting for the poll; API 26 and above use the job-based polling action.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                String ACTION = "com.zennolix.libs.action.POLLING";
                if (Build.VERSION.SDK_INT >= 26) {
                    ACTION = "com.zennolix.libs.action.JOB_POLLING";
                }

                Intent intent = new Intent();
                intent.setAction(ACTION);
                LocalBroadcastManager.getInstance(DiaryListFragment.this.memottoActivity).sendBroadcast(intent);
                Logs.info("DiaryListFragment", "onRefresh called from SwipeRefreshLayout");
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // The choice mode comes from the arguments; a missing key gives 0.
        Bundle arguments = getArguments();
        if (arguments != null) {
            getListView().setChoiceMode(arguments.getInt("choiceMode"));
        }
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
    }

    /**
     * When the page becomes visible, its data and filter go to the host at once; onLoadFinished
     * does the same for a visible page whose data arrives later, so either order leaves the host
     * up to date.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            notifyCursorHost();
            pushArgumentsToCallbacks();
        }
    }

    /**
     * Header and footer are inflated here with no parent and attached later in onActivityCreated;
     * without the sticky list in fragment_diary_list, getListView returns null from then on.
     */
    @Override
    protected View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.headerView = layoutInflater.inflate(R.layout.diary_header, null);
        this.footerView = layoutInflater.inflate(R.layout.diary_footer, null);

        View inflate = layoutInflater.inflate(R.layout.fragment_diary_list, viewGroup, false);
        this.stickyListView = (StickyListHeadersListView) inflate.findViewById(IdResources.list);

        return inflate;
    }


    /**
     * The empty view is added once, to the page's root (the list's own parent lays out only the
     * list), and starts hidden. The list itself shows it when there are no rows.
     */
    private TextView createEmptyView(String str) {
        TextView textView = new TextView(getActivity());
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setText(str);
        textView.setTextSize(12.0f);
        textView.setVisibility(View.GONE);
        textView.setGravity(Gravity.CENTER);
        ((ViewGroup) getView()).addView(textView);
        return textView;
    }

    /**
     * Scrolls down by 80% of the list height over 500 ms; for a 1000-pixel list that is 800
     * pixels. Requires the list to exist.
     */
    @Override
    public void scrollPage() {
        ListView listView = getListView();
        listView.smoothScrollBy((int) (listView.getHeight() * 0.8d), 500);
    }

    /**
     * Creates an adapter with no cursor and binds it before starting loader id 0 with the
     * arguments. If a loader with id 0 already exists, LoaderManager reuses it and ignores the new
     * bundle, delivering its existing data here.
     */
    private void initLoader(LoaderManager loaderManager) {
        Bundle arguments = getArguments();

        this.adapter = new DiaryCursorAdapter(getActivity(), null);
        setListAdapter(this.adapter);
        loaderManager.initLoader(0, arguments, this);
    }

    private void setListAdapter(StickyListHeadersAdapter listAdapter) {
        this.stickyListView.setAdapter(listAdapter);
    }

    /**
     * Reads the application through memottoActivity, so it works only after onAttach has bound a
     * MemottoActivity host.
     */
    private MemottoAppBase getMemottoApp() {
        return (MemottoAppBase) this.memottoActivity.getApplication();
    }


    /**
     * Binds the host as the callbacks listener and, when it is a MemottoActivity, as
     * memottoActivity; a host without DiaryListCallbacks fails with IllegalStateException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof DiaryListCallbacks)) {
            throw new IllegalStateException("Activity must implement DiaryListCallbacks.");
        }
        callbacks = (DiaryListCallbacks) context;
        if (context instanceof MemottoActivity) {
            this.memottoActivity = (MemottoActivity) context;
        }
    }


    /**
     * Swaps the new cursor in and updates the header count; the host hears of the new cursor and
     * filter only when this page is the visible one.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        if (getUserVisibleHint()) {
            notifyCursorHost();
            pushArgumentsToCallbacks();
        }
        updateHeaderCount();
    }

    @Override
    public Cursor getCursor() {
        CursorAdapter cursorAdapter = this.adapter;
        if (cursorAdapter != null) {
            return cursorAdapter.getCursor();
        }
        return null;
    }

    /**
     * Scans rows from the first for one whose "time", cut to the day in the default time zone,
     * equals the given date's day, and returns its cursor position. Returns -1 when there is no
     * cursor, no rows, no time column or no match. With entries at 09:00 and 18:00 that day,
     * newest-first order yields the 18:00 row. The shared cursor is left on the match or past the
     * last row.
     */
    public int findPositionForDate(Date date) {
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToFirst()) {
            TimeZone timeZone = TimeZone.getDefault();
            DateTime targetDay = DateTime.forInstant(date.getTime(), timeZone).truncate(DateTime.Unit.DAY);
            do {
                int columnIndex = cursor.getColumnIndex("time");
                if (!(columnIndex == -1 || !DateTime.forInstant(cursor.getLong(columnIndex), timeZone).truncate(DateTime.Unit.DAY).equals(targetDay))) {
                    return cursor.getPosition();
                }
            } while (cursor.moveToNext());
        }
        return -1;
    }

    /**
     * Entry 0 maps to list position 1; the row is scrolled to, either smoothly or by jumping it to
     * the top, and then marked checked.
     */
    @Override
    public void setItemChecked(int i, boolean smoothScroll) {
        // Shift past the header view
        int listPosition = i + 1;
        if (smoothScroll) {
            this.stickyListView.smoothScrollToPosition(listPosition);
        } else {
            this.stickyListView.setSelectionFromTop(listPosition, 0);
        }
        this.stickyListView.setItemChecked(listPosition, true);
    }


}
