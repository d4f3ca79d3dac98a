package com.zennolix.libs0.p.widget;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * SectionIndexer over a cursor sorted by a time column (milliseconds): one section per month, in
 * the order the months appear in the cursor, labelled with month and year.
 */
public class DateIndexer implements SectionIndexer {

    private final List<String> sections = new ArrayList<String>();
    // first row of each section
    private final List<Integer> sectionPositions = new ArrayList<Integer>();
    // section of each row
    private final int[] rowSections;

    public DateIndexer(Context context, Cursor cursor, String column) {
        int count = cursor.getCount();
        rowSections = new int[count];
        int columnIndex = cursor.getColumnIndexOrThrow(column);
        // The cursor is read from the first row on; its position is put back afterwards.
        int savedPosition = cursor.getPosition();
        Calendar cal = Calendar.getInstance();
        int lastKey = -1;
        // The loop stops early if the cursor cannot move. The remaining rows then keep section 0.
        for (int i = 0; i < count && cursor.moveToPosition(i); i++) {
            long time = cursor.getLong(columnIndex);
            cal.setTimeInMillis(time);
            // Calendar.MONTH is 0 to 11, so year * 100 + month is distinct for every month. For
            // example, year 5 and month 11 give 511.
            int key = cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH);
            // A section starts whenever the month changes between neighbouring rows. In an
            // unsorted cursor, a month that appears twice gets two sections.
            if (sections.isEmpty() || key != lastKey) {
                sections.add(DateUtils.formatDateTime(context, time,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY));
                sectionPositions.add(i);
                lastKey = key;
            }
            rowSections[i] = sections.size() - 1;
        }
        // moveToPosition(-1) also restores a cursor that was before the first row.
        cursor.moveToPosition(savedPosition);
    }

    @Override
    public Object[] getSections() {
        return sections.toArray();
    }

    @Override
    public int getPositionForSection(int section) {
        if (sectionPositions.isEmpty()) {
            return 0;
        }
        // An out-of-range section is clamped to the first or last section. With no sections the
        // result is 0.
        int i = Math.max(0, Math.min(section, sectionPositions.size() - 1));
        return sectionPositions.get(i);
    }

    @Override
    public int getSectionForPosition(int position) {
        if (rowSections.length == 0) {
            return 0;
        }
        int i = Math.max(0, Math.min(position, rowSections.length - 1));
        return rowSections[i];
    }
}
