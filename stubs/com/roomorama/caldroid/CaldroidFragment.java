// Stand-in of Caldroid 3.0.1's CaldroidFragment (com.roomorama.caldroid) as an androidx Fragment: only the members this app calls.
package com.roomorama.caldroid;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import hirondelle.date4j.DateTime;

/**
 * One month as a grid of days under a title with previous/next buttons. Arguments: "month"
 * (1 to 12), "year", "enableSwipe" (fling left/right changes the month), "sixWeeksInCalendar".
 */
public class CaldroidFragment extends Fragment {
    protected int month = -1;
    protected int year = -1;
    protected boolean enableSwipe = true;
    protected boolean sixWeeksInCalendar = true;

    private CaldroidListener caldroidListener;
    private CaldroidGridAdapter adapter;
    private TextView monthTitle;

    public void setCaldroidListener(CaldroidListener caldroidListener) {
        this.caldroidListener = caldroidListener;
    }

    /**
     * Subclasses return their own adapter to draw the cells.
     */
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        return new CaldroidGridAdapter(getActivity(), month, year, getCaldroidData(), null);
    }

    public Map<String, Object> getCaldroidData() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("sixWeeksInCalendar", sixWeeksInCalendar);
        return data;
    }

    public Bundle getSavedStates() {
        Bundle bundle = new Bundle();
        bundle.putInt("month", month);
        bundle.putInt("year", year);
        bundle.putBoolean("enableSwipe", enableSwipe);
        bundle.putBoolean("sixWeeksInCalendar", sixWeeksInCalendar);
        return bundle;
    }

    public void saveStatesToKey(Bundle outState, String key) {
        outState.putBundle(key, getSavedStates());
    }

    public void restoreStatesFromKey(Bundle savedInstanceState, String key) {
        if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
            setArguments(savedInstanceState.getBundle(key));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Calendar today = Calendar.getInstance();
        Bundle args = getArguments();
        if (args != null) {
            month = args.getInt("month", -1);
            year = args.getInt("year", -1);
            enableSwipe = args.getBoolean("enableSwipe", true);
            sixWeeksInCalendar = args.getBoolean("sixWeeksInCalendar", true);
        }
        if (month == -1 || year == -1) {
            month = today.get(Calendar.MONTH) + 1;
            year = today.get(Calendar.YEAR);
        }

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = new LinearLayout(getActivity());
        Button prev = new Button(getActivity());
        prev.setText("<");
        prev.setOnClickListener(v -> changeMonth(-1));
        monthTitle = new TextView(getActivity());
        monthTitle.setGravity(Gravity.CENTER);
        Button next = new Button(getActivity());
        next.setText(">");
        next.setOnClickListener(v -> changeMonth(1));
        header.addView(prev);
        header.addView(monthTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        header.addView(next);
        root.addView(header);

        LinearLayout weekdays = new LinearLayout(getActivity());
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
            TextView name = new TextView(getActivity());
            name.setGravity(Gravity.CENTER);
            name.setText(names[i]);
            weekdays.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(weekdays);

        GridView grid = new GridView(getActivity());
        grid.setNumColumns(7);
        adapter = getNewDatesGridAdapter(month, year);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (caldroidListener != null) {
                caldroidListener.onSelectDate(toDate(adapter.datetimeList.get(position)), view);
            }
        });
        grid.setOnItemLongClickListener((parent, view, position, id) -> {
            if (caldroidListener != null) {
                caldroidListener.onLongClickDate(toDate(adapter.datetimeList.get(position)), view);
            }
            return true;
        });
        if (enableSwipe) {
            final GestureDetector flings = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (e1 == null || Math.abs(velocityX) <= Math.abs(velocityY)) {
                        return false;
                    }
                    changeMonth(velocityX < 0 ? 1 : -1);
                    return true;
                }
            });
            grid.setOnTouchListener((v, event) -> flings.onTouchEvent(event));
        }
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        refreshMonthTitle();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (caldroidListener != null) {
            caldroidListener.onCaldroidViewCreated();
        }
    }

    private void changeMonth(int delta) {
        DateTime first = DateTime.forDateOnly(year, month, 1);
        DateTime target = delta > 0 ? first.plusDays(first.getNumDaysInMonth()) : first.minusDays(1);
        month = target.getMonth();
        year = target.getYear();
        adapter.setAdapterDateTime(target);
        adapter.notifyDataSetChanged();
        refreshMonthTitle();
        if (caldroidListener != null) {
            caldroidListener.onChangeMonth(month, year);
        }
    }

    private void refreshMonthTitle() {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, 1);
        monthTitle.setText(DateUtils.formatDateTime(getActivity(), cal.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY));
    }

    private static Date toDate(DateTime dateTime) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(dateTime.getYear(), dateTime.getMonth() - 1, dateTime.getDay());
        return cal.getTime();
    }
}
