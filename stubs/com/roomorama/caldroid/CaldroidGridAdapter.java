// Stand-in of Caldroid 3.0.1's CaldroidGridAdapter (com.roomorama.caldroid): only the members this app calls.
package com.roomorama.caldroid;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import hirondelle.date4j.DateTime;

/**
 * The days shown for one month: whole weeks starting on Sunday, from the week holding the 1st to
 * the week holding the last day (six weeks when "sixWeeksInCalendar" is set).
 */
public class CaldroidGridAdapter extends BaseAdapter {
    protected ArrayList<DateTime> datetimeList;
    protected int month;
    protected int year;
    protected Context context;
    protected boolean sixWeeksInCalendar;
    protected Map<String, Object> caldroidData;
    protected Map<String, Object> extraData;

    public CaldroidGridAdapter(Context context, int month, int year, Map<String, Object> caldroidData,
                               Map<String, Object> extraData) {
        this.context = context;
        this.month = month;
        this.year = year;
        this.caldroidData = caldroidData;
        this.extraData = extraData;
        Object sixWeeks = caldroidData == null ? null : caldroidData.get("sixWeeksInCalendar");
        this.sixWeeksInCalendar = sixWeeks == null || (Boolean) sixWeeks;
        this.datetimeList = getFullWeeks(month, year, sixWeeksInCalendar);
    }

    /**
     * Moves the adapter to the month of the given date.
     */
    public void setAdapterDateTime(DateTime dateTime) {
        this.month = dateTime.getMonth();
        this.year = dateTime.getYear();
        this.datetimeList = getFullWeeks(month, year, sixWeeksInCalendar);
    }

    /**
     * Applies per-date background and text colours; this app sets none, so there is nothing to do.
     */
    protected void setCustomResources(DateTime dateTime, View backgroundView, TextView textView) {
    }

    @Override
    public int getCount() {
        return datetimeList.size();
    }

    @Override
    public Object getItem(int position) {
        return datetimeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        cell.setGravity(Gravity.CENTER);
        cell.setText(String.valueOf(datetimeList.get(position).getDay()));
        setCustomResources(datetimeList.get(position), cell, cell);
        return cell;
    }

    static ArrayList<DateTime> getFullWeeks(int month, int year, boolean sixWeeks) {
        ArrayList<DateTime> days = new ArrayList<DateTime>();
        DateTime first = DateTime.forDateOnly(year, month, 1);
        DateTime last = first.plusDays(first.getNumDaysInMonth() - 1);
        // getWeekDay is 1 for Sunday to 7 for Saturday.
        DateTime day = first.minusDays(first.getWeekDay() - 1);
        DateTime end = last.plusDays(7 - last.getWeekDay());
        while (day.lteq(end) || (sixWeeks && days.size() < 42)) {
            days.add(day);
            day = day.plusDays(1);
        }
        return days;
    }
}
