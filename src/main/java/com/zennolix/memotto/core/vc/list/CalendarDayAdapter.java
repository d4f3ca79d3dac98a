/*
 * Draws each day cell of a Caldroid month grid, tinting a circle behind days that have diary
 * entries and showing a thumbnail on days that have photos. For the adapter's current month it
 * queries the provider once for non-deleted diary rows and once for non-deleted photo rows. Each
 * result is reduced to a map from the day, truncated to DAY, to one row id. The constructor builds
 * these maps and setAdapterDateTime rebuilds them when the grid moves to another month, so getView
 * only does map lookups and never queries the database while cells are drawn.
 */
package com.zennolix.memotto.core.vc.list;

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
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.db.where.BooleanFilter;
import app.db.where.RangeFilter;
import app.db.where.SelectionBuilder;
import app.helper.DateUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.zennolix.memotto.drawable.DrawableRes;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.app.ui.picker.ImageLoaderConfig;
import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.content.DisplayFormatter;
import com.zennolix.memotto.core.content.MemottoProvider;
import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class CalendarDayAdapter extends CaldroidGridAdapter {
    private DisplayFormatter colorProvider;
    /**
     * Maps a day (truncated to DAY in the default time zone) to the id of the latest diary entry
     * on it. Only days of the adapter's month are present, so leading and trailing cells from
     * neighbouring months never get a circle.
     */
    private HashMap<DateTime, Long> diaryDays;
    /**
     * Same shape for photo rows; here getView uses the id to build the thumbnail Uri.
     */
    private HashMap<DateTime, Long> photoDays;
    private DisplayImageOptions displayOptions;

    public CalendarDayAdapter(Context context, int month, int year, Map<String, Object> caldroidData,
                              HashMap<String, Object> extraData) {
        super(context, month, year, caldroidData, extraData);
        this.colorProvider = new DisplayFormatter(context);
        this.diaryDays = loadDiaryDays(context);
        this.photoDays = loadPhotoDays(context);
        // The loading options are read from the preferences once, at construction, and reused for
        // every thumbnail.
        this.displayOptions = (new ImageLoaderConfig()).getLoadingOptions(new AppPreferences(context));
    }

    @Override
    public void setAdapterDateTime(DateTime month) {
        super.setAdapterDateTime(month);

        // super runs first because both loaders read the year and month fields it updates.
        // Reloading afterwards keeps the markers in step with the month shown.
        this.diaryDays = loadDiaryDays(context);
        this.photoDays = loadPhotoDays(context);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Resources res = null;
        // Cells are recycled, so each property below is set on every path or explicitly cleared;
        // otherwise a reused cell would keep the previous day's thumbnail, colour or circle.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cell_calendar, null);
        }

        // Get dateTime of this cell
        DateTime dateTime = this.datetimeList.get(position);
        res = context.getResources();

        TextView dayText = (TextView) convertView.findViewById(IdResources.day_of_month);
        ImageView imageThumb = (ImageView) convertView.findViewById(IdResources.image);

        Drawable bgDrawable = null;

        // Truncating to DAY makes this key equal to the keys built in the loaders, which truncate
        // the same way.
        DateTime dayTime = dateTime.truncate(DateTime.Unit.DAY);
        if (photoDays.containsKey(dayTime)) {
            Long photoId = photoDays.get(dayTime);
            Uri thumbUri = ContentUris.withAppendedId(MemottoProvider.Table.PHOTO_IMAGE.contentUri,
                    photoId);
            ImageLoader.getInstance().displayImage(thumbUri.toString(), imageThumb, displayOptions);

            // White text with a black shadow stays readable on top of the photo; the else branch
            // resets both for plain cells.
            dayText.setTextColor(Color.WHITE);
            dayText.setShadowLayer(3, 0, 0, Color.BLACK);
        } else {
            imageThumb.setImageResource(android.R.color.transparent);

            dayText.setTextColor(Color.BLACK);
            dayText.setShadowLayer(0, 0, 0, Color.BLACK);
        }

        // this.month is 1-based like DateTime.getMonth(), so days from the previous or next month
        // are greyed, overriding the white or black chosen above.
        if (dateTime.getMonth() != this.month) {
            dayText.setTextColor(res
                    .getColor(R.color.caldroid_darker_gray));
        }

        dayText.setText("" + dateTime.getDay());

        if (this.diaryDays.containsKey(dayTime)) {
            bgDrawable = res.getDrawable(DrawableRes.bg_stroked_circle);
            // monthColor takes a 0-based month, hence the minus one: a cell in month 3 asks for
            // index 2.
            bgDrawable.setColorFilter(
                    colorProvider.monthColor(dateTime.getMonth() - 1, false),
                    PorterDuff.Mode.SRC_ATOP
            );
        }

        // bgDrawable stays null when the day has no diary entry, which clears any circle left over
        // from the cell's previous use.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            imageThumb.setBackgroundDrawable(bgDrawable);
        } else {
            imageThumb.setBackground(bgDrawable);
        }

        convertView.setBackgroundResource(DrawableRes.cell_bg);

        // Runs last, so anything set through it is applied on top of the styling above.
        this.setCustomResources(dateTime, convertView, dayText);

        return convertView;
    }

    private HashMap<DateTime, Long> loadPhotoDays(Context context) {
        HashMap<DateTime, Long> result = new HashMap<DateTime, Long>();

        // month is 1-based while dateOf receives it minus one; for example, month 3 is passed as
        // 2.
        Date targetDate = DateUtils.dateOf(year, month - 1, 1);
        long fromTime = DateUtils.startOfMonth(targetDate).getTime();
        // The upper bound is one day past the month's end, so the last day of the month is
        // covered. The two flags passed to RangeFilter decide which bounds are inclusive.
        long toTime = DateUtils.nextDay(DateUtils.endOfMonth(targetDate)).getTime();

        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[]{
                "_id",
                "time",
        };

        SelectionBuilder selection = new SelectionBuilder();
        selection.add(new RangeFilter(
                "time",
                fromTime, toTime, true, false));
        selection.add(new BooleanFilter(
                "deleted_flg", false));
        // Newest rows come first, so the first row seen for a day, which is the one kept below, is
        // that day's latest entry.
        Cursor cursor = resolver.query(
                MemottoProvider.Table.PHOTO_DIARY.contentUri,
                projection,
                selection.toSql(), selection.getArgs(),
                "time DESC");
        // A null cursor yields an empty map, which leaves every cell unmarked.
        if (cursor == null) {
            return result;
        }

        if (cursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);

                Long id = values.getAsLong("_id");
                Long timeLong = values.getAsLong("time");
                DateTime day = DateTime.forInstant(timeLong, TimeZone.getDefault())
                    .truncate(DateTime.Unit.DAY);

                // Skipping days already present keeps the newest id. For example, photos at 18:00
                // and 09:00 on the 5th arrive in that order, and the 18:00 id stays.
                if (!result.containsKey(day)) {
                    result.put(day, id);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;
    }

    private HashMap<DateTime, Long> loadDiaryDays(Context context) {
        HashMap<DateTime, Long> result = new HashMap<DateTime, Long>();

        Date targetDate = DateUtils.dateOf(year, month - 1, 1);
        long fromTime = DateUtils.startOfMonth(targetDate).getTime();
        long toTime = DateUtils.nextDay(DateUtils.endOfMonth(targetDate)).getTime();

        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[]{
                "_id",
                "time",
        };

        SelectionBuilder selection = new SelectionBuilder();
        selection.add(new RangeFilter(
                "time",
                fromTime, toTime, true, false));
        selection.add(new BooleanFilter(
                "deleted_flg", false));
        // Same query as loadPhotoDays, but against the diary table; getView only checks whether a
        // key is present.
        Cursor cursor = resolver.query(
                MemottoProvider.Table.DIARY.contentUri,
                projection,
                selection.toSql(), selection.getArgs(),
                "time DESC");
        if (cursor == null) {
            return result;
        }

        if (cursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);

                Long id = values.getAsLong("_id");
                Long timeLong = values.getAsLong("time");
                DateTime day = DateTime.forInstant(timeLong, TimeZone.getDefault())
                    .truncate(DateTime.Unit.DAY);

                if (!result.containsKey(day)) {
                    result.put(day, id);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;
    }
}
