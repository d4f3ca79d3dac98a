/*
 * Draws the day cells of a Caldroid month grid. Days with diary entries get a ring tinted for
 * their month, and days with photo-diary rows get a photo thumbnail. Two maps are built from
 * content-provider queries over the adapter's current month: one for entries, one for photos. Both
 * are keyed by DateTime truncated to the day and are rebuilt on construction and on every
 * setAdapterDateTime. getView only looks days up in these maps, so it does no querying while cells
 * are drawn. Both loaders skip deleted rows and keep one row id per day.
 */
package com.zennolix.memotto.app.ui.picker;

import com.zennolix.memotto.R;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolix.memotto.drawable.DrawableRes;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.model.DiaryContract;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;
import app.db.where.BooleanFilter;
import app.db.where.RangeFilter;
import app.db.where.SelectionBuilder;
import app.helper.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class DiaryCalendarAdapter extends CaldroidGridAdapter {

    /**
     * Supplies the ring tint for each month through getMonthColor.
     */
    private WeatherFormatter markerColors;
    /**
     * Maps each day of the loaded month to the id of the newest non-deleted diary row on that day.
     */
    private HashMap<DateTime, Long> entryDates;
    /**
     * Uses the same day keys as entryDates, but for photo-diary rows; getView appends the id to
     * the photo image URI to load a thumbnail.
     */
    private HashMap<DateTime, Long> photoDates;
    private DisplayImageOptions imageOptions;

    public DiaryCalendarAdapter(Context context, int month, int year, Map<String, Object> caldroidData, HashMap<String, Object> extraData) {
        super(context, month, year, caldroidData, extraData);
        markerColors = new WeatherFormatter(context);
        entryDates = loadEntryDates(context);
        photoDates = loadPhotoDates(context);
        imageOptions = new ImageLoaderConfig().getLoadingOptions(new AppPreferences(context));
    }

    @Override
    public void setAdapterDateTime(DateTime date) {
        // Both maps are rebuilt after super returns, so the queries use the year and month fields
        // as they stand after the date change.
        super.setAdapterDateTime(date);
        entryDates = loadEntryDates(context);
        photoDates = loadPhotoDates(context);
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Cells are recycled, so every branch below must reset anything another day may have set:
        // the image, text colour, shadow and background.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cell_calendar, null);
        }

        TextView day = (TextView) convertView
                .findViewById(IdResources.day_of_month);

        ImageView thumbView = (ImageView) convertView
                .findViewById(IdResources.image);

        DateTime dateTime = datetimeList.get(position);
        Resources resources = context.getResources();

        Drawable dayOfMonthBackground = null;

        // Truncating to the day matches how the map keys were built in the loaders; a DateTime
        // that still had a time part would not equal any key.
        DateTime day_only = dateTime.truncate(DateTime.Unit.DAY);

        // Photo days get white text with a black shadow so the number stays readable over the
        // thumbnail. The else branch clears the image and the shadow so a recycled cell does not
        // keep the previous day's photo.
        if (photoDates.containsKey(day_only)) {
            long id = photoDates.get(day_only);
            Uri imageUri = ContentUris.withAppendedId(DiaryContract.PhotoColumns.photoImageDirUri, id);
            ImageLoader.getInstance().displayImage(imageUri.toString(), thumbView, imageOptions);
            day.setTextColor(Color.WHITE);
            day.setShadowLayer(3.0f, 0, 0, Color.BLACK);
        } else {
            thumbView.setImageResource(android.R.color.transparent);
            day.setTextColor(Color.BLACK);
            day.setShadowLayer(0.0f, 0, 0, Color.BLACK);
        }

        // Days outside the displayed month are greyed out
        if (dateTime.getMonth() != month) {
            // This colour overrides the white or black set above, so days from other months are
            // grey even when they have a photo.
            int colorOfOtherMonthText = resources.getColor(R.color.caldroid_darker_gray);
            day.setTextColor(colorOfOtherMonthText);
        }

        day.setText("" + dateTime.getDay());

        // Without an entry, dayOfMonthBackground stays null, and the null background set below
        // removes any ring left over from a recycled cell.
        if (entryDates.containsKey(day_only)) {
            dayOfMonthBackground =
                    resources.getDrawable(DrawableRes.bg_stroked_circle);
            // date4j months run from 1 to 12, so subtracting one gives getMonthColor a value from
            // 0 to 11; for example, July (7) becomes 6.
            dayOfMonthBackground.setColorFilter(markerColors.getMonthColor(dateTime.getMonth() - 1, false), PorterDuff.Mode.SRC_ATOP);
        }

        // setBackground only exists from Jelly Bean (API 16); older devices use the deprecated
        // setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            thumbView.setBackgroundDrawable(dayOfMonthBackground);
        } else {
            thumbView.setBackground(dayOfMonthBackground);
        }

        convertView.setBackgroundResource(DrawableRes.cell_bg);

        // This Caldroid hook runs last, so anything it sets on the cell or its text takes
        // precedence over the values set above.
        setCustomResources(dateTime, convertView, day);

        return convertView;
    }

    private HashMap<DateTime, Long> loadPhotoDates(Context context) {
        HashMap<DateTime, Long> photos = new HashMap<DateTime, Long>();

        // The month is decremented before DateUtils.dateOf, the same shift used for getMonthColor
        // in getView.
        Date firstDayOfTheMonth = DateUtils.dateOf(year, month - 1, 1);
        Date startOfTheMonth = DateUtils.startOfMonth(firstDayOfTheMonth);
        Date endOfTheMonth = DateUtils.endOfMonth(firstDayOfTheMonth);
        long startTime = startOfTheMonth.getTime();
        // nextDay moves the upper bound past the month's last day, so rows from that whole final
        // day fall inside the queried range.
        long endTime = DateUtils.nextDay(endOfTheMonth).getTime();
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {"_id", "time"};

        SelectionBuilder builder = new SelectionBuilder();
        builder.add(new RangeFilter("time", startTime, endTime, true, false));
        builder.add(new BooleanFilter("deleted_flg", false));
        String selection = builder.toSql();
        String[] selectionArgs = builder.getArgs();

        // Rows come back newest first, so the check-before-put below keeps the latest photo row of
        // each day.
        Cursor cursor = resolver.query(
                DiaryContract.PhotoDiaryColumns.photoDiaryUri,
                projection,
                selection,
                selectionArgs,
                "time DESC");

        // A null cursor gives an empty map, so no day shows a thumbnail.
        if (cursor == null) {
            return photos;
        }

        if (cursor.moveToFirst()) {
            do {

                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);

                Long id = row.getAsLong("_id");
                long time = row.getAsLong("time");
                // Times are read as epoch milliseconds in the device's default time zone, so day
                // boundaries follow the local clock.
                DateTime cal = DateTime.forInstant(time, TimeZone.getDefault());
                DateTime day_only = cal.truncate(DateTime.Unit.DAY);
                if (!photos.containsKey(day_only)) {
                    photos.put(day_only, id);
                }

            } while (cursor.moveToNext());
        }

        cursor.close();
        return photos;
    }

    /**
     * Builds the same kind of map as loadPhotoDates, with the same range, filter, ordering and
     * newest-per-day rule, but over the diary table.
     */
    private HashMap<DateTime, Long> loadEntryDates(Context context) {

        HashMap<DateTime, Long> result = new HashMap<DateTime, Long>();

        Date firstDayOfTheMonth = DateUtils.dateOf(year, month - 1, 1);
        Date startOfTheMonth = DateUtils.startOfMonth(firstDayOfTheMonth);
        Date endOfTheMonth = DateUtils.endOfMonth(firstDayOfTheMonth);
        long startTime = startOfTheMonth.getTime();
        long endTime = DateUtils.nextDay(endOfTheMonth).getTime();
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {"_id", "time"};

        SelectionBuilder builder = new SelectionBuilder();
        builder.add(new RangeFilter("time", startTime, endTime, true, false));
        builder.add(new BooleanFilter("deleted_flg", false));
        String selection = builder.toSql();
        String[] selectionArgs = builder.getArgs();

        Cursor cursor = resolver.query(
                DiaryContract.DiaryColumns.diaryUri,
                projection,
                selection,
                selectionArgs,
                "time DESC");

        if (cursor == null) {
            return result;
        }

        if (cursor.moveToFirst()) {
            do {

                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);

                Long id = row.getAsLong("_id");
                long time = row.getAsLong("time");
                DateTime cal = DateTime.forInstant(time, TimeZone.getDefault());
                DateTime day_only = cal.truncate(DateTime.Unit.DAY);
                if (!result.containsKey(day_only)) {
                    result.put(day_only, id);
                }

            } while (cursor.moveToNext());
        }

        cursor.close();
        return result;
    }
}
