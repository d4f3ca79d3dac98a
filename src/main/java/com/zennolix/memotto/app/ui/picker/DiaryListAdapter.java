/*
 * Binds diary rows from a cursor into a month-grouped sticky-header list, and provides a
 * date-based section index for fast scrolling. Each row is converted to a Memo, and its date,
 * body, weather icons, temperature, location, mood and up to four photo thumbnails are set on a
 * row layout chosen from preferences. The layout, image options and time, mood and location
 * visibilities are read once in the constructor, so later preference changes need a new adapter.
 * The DateIndexer is rebuilt whenever the cursor is replaced through changeCursor or swapCursor.
 * While there is no cursor, the section methods return 0 or null. Photo frames are sized after
 * layout by a one-shot global-layout listener.
 */
package com.zennolix.memotto.app.ui.picker;

import com.zennolix.memotto.R;
import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.zennolix.libs0.p.widget.CCViewUtils;
import com.zennolix.libs0.p.widget.DateIndexer;
import com.zennolix.memotto.drawable.DrawableRes;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.app.model.entry.Memo;
import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.model.DiaryContract;
import com.zennolix.memotto.core.model.DiaryStore;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DiaryListAdapter extends CursorAdapter
        implements
        SectionIndexer, StickyListHeadersAdapter {

    private Context context;
    private WeatherFormatter diaryFormatter;
    /**
     * Section index over the "time" column; null whenever the adapter has no cursor.
     */
    private DateIndexer dateIndexer;
    private FontStyle textStyler;
    private DisplayImageOptions imageOptions;
    /**
     * Chosen once by layoutFor; newView inflates it for every row, so all rows share one layout.
     */
    private int layoutRes;

    /**
     * Each of these three holds View.VISIBLE or View.GONE, taken from preferences, and is applied
     * to the time, mood and location views during binding.
     */
    private int timeVisibility;
    private int moodVisibility;
    private int locationVisibility;

    /**
     * The highest position animated so far; a row animates only when it appears at a larger
     * position than any shown before.
     */
    private int lastAnimatedPosition = 0;
    private boolean animateItems = false;

    public DiaryListAdapter(Context context, Cursor c) {
        super(context, c, 0);
        this.context = context;
        diaryFormatter = new WeatherFormatter(context);
        // Follows the same null rule as changeCursor, so a null starting cursor leaves the section
        // methods on their fallbacks.
        dateIndexer = c != null ? new DateIndexer(context, c, "time") : null;
        textStyler = new FontStyle(context);
        ImageLoaderConfig config = new ImageLoaderConfig();
        AppPreferences pref = new AppPreferences(context);
        imageOptions = config.getLoadingOptions(pref);
        layoutRes = layoutFor(pref);
        timeVisibility = pref.isShowTime() ? View.VISIBLE : View.GONE;
        moodVisibility = pref.isShowMood() ? View.VISIBLE : View.GONE;
        locationVisibility = pref.isShowLocation() ? View.VISIBLE : View.GONE;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // The indexer is rebuilt for the new cursor so that section lookups do not refer to rows
        // of the replaced one.
        super.changeCursor(cursor);
        if (cursor != null) {
            dateIndexer = new DateIndexer(context, cursor, "time");
        } else {
            dateIndexer = null;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the row's own root layout parameters are not applied from
        // the list.
        View row = inflater.inflate(layoutRes, null);
        return row;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Unlike changeCursor, swapCursor hands back the old cursor without closing it, so the
        // caller owns it and must close it.
        Cursor cur = super.swapCursor(newCursor);
        if (newCursor != null) {
            dateIndexer = new DateIndexer(context, newCursor, "time");
        } else {
            dateIndexer = null;
        }
        return cur;
    }

    /**
     * Reads whatever row the cursor is currently on, so callers must position it first;
     * getHeaderView and getHeaderId do this through getItem.
     */
    Memo toEntry(Cursor c) {
        ContentValues record = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, record);
        Memo memo = Memo.fromContentValues(record);
        return memo;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // The fallbacks of 0 here and null in getSections keep fast scrolling from failing while
        // no cursor is set.
        return dateIndexer == null ? 0 : dateIndexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return dateIndexer == null ? 0 : dateIndexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return dateIndexer == null ? null : dateIndexer.getSections();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // super.getView moves the cursor to position and then calls newView and bindView.
        View row = super.getView(position, convertView, parent);
        // Only forward movement animates. For example, after row 10 has animated, scrolling back
        // to row 5 shows it without the motion animation.
        if (animateItems && lastAnimatedPosition < position) {
            row.startAnimation(AnimationUtils.loadAnimation(context, R.anim.motion));
            lastAnimatedPosition = position;
        }

        return row;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ContentValues record = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, record);
        Memo memo = Memo.fromContentValues(record);
        // The Calendar uses the default time zone and locale, so the day, weekday and month labels
        // follow the device settings.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(memo.getTime());

        // Row layouts may lack some views, so each lookup that is dereferenced directly is checked
        // for null first.
        View accent = view.findViewById(IdResources.accent);
        if (accent != null) {
            // A conflict value of 1 is passed to the colour lookup as the conflict case, giving a
            // different accent.
            accent.setBackgroundColor(accentColor(cal, memo.getConflict() == 1));
        }

        TextView dateOfMonth = (TextView) view.findViewById(IdResources.day_of_month);
        CCViewUtils.setTextWithVisibility(dateOfMonth, formatDayOfMonth(cal));

        TextView dayOfWeek = (TextView) view.findViewById(IdResources.day_of_week);
        CCViewUtils.setTextWithVisibility(dayOfWeek, formatWeekday(cal));

        TextView time = (TextView) view.findViewById(IdResources.time);
        // The third argument applies the time visibility chosen from preferences.
        CCViewUtils.setTextWithVisibility(time, diaryFormatter.getTimeFormat().format(new Date(memo.getTime())), timeVisibility);

        TextView body = (TextView) view.findViewById(IdResources.body);
        if (body != null) {
            textStyler.applyTypeface(body);
            textStyler.setLargeTextSize(body);
            body.setText(memo.getBody());
        }

        bindTemperature(view, memo);
        bindLocation(view, memo);
        bindWeather(view, memo);
        bindPhotos(view, memo);

        ImageView mood = (ImageView) view.findViewById(IdResources.mood);
        if (mood != null) {
            mood.setImageResource(diaryFormatter.getMoodIcon(memo));
        }
        CCViewUtils.setVisibility(mood, moodVisibility);

    }

    /**
     * Looks up this memo's photo row ids on every bind through a new DiaryStore, and shows
     * thumbnails for the first four. The count text shows the full number of photos, which may be
     * larger than four.
     */
    void bindPhotos(View view, Memo memo) {

        DiaryStore diaryStore = new DiaryStore(context);
        ArrayList<Long> idList = new ArrayList<Long>();
        diaryStore.listPhotoRowIds(idList, memo.getRecordId());

        int size = idList.size();

        // With no photos the count text stays null, and that null is what gets passed to
        // setTextWithVisibility.
        String countString = null;
        if (size > 0) {
            countString = String.valueOf(size);
        }

        TextView photosText = (TextView) view.findViewById(IdResources.photo);
        CCViewUtils.setTextWithVisibility(photosText, countString);

        final View header = view.findViewById(IdResources.header);

        final View frameView = view.findViewById(IdResources.photo_frame);
        final ImageView imageView1 = (ImageView) view.findViewById(IdResources.photo1);
        final ImageView imageView2 = (ImageView) view.findViewById(IdResources.photo2);
        final ImageView imageView3 = (ImageView) view.findViewById(IdResources.photo3);
        final ImageView imageView4 = (ImageView) view.findViewById(IdResources.photo4);

        // Each slot is shown only if there are enough photos to fill it; for example, two photos
        // show photo1 and photo2 and hide photo3 and photo4.
        if (frameView != null) {
            frameView.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
        }
        if (imageView1 != null) {
            imageView1.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
        }
        if (imageView2 != null) {
            imageView2.setVisibility(size > 1 ? View.VISIBLE : View.GONE);
        }
        if (imageView3 != null) {
            imageView3.setVisibility(size > 2 ? View.VISIBLE : View.GONE);
        }
        if (imageView4 != null) {
            imageView4.setVisibility(size > 3 ? View.VISIBLE : View.GONE);
        }

        // The header gets an overlay background only when photos sit behind it. Otherwise resource
        // 0 removes any overlay left on a recycled row.
        if (size > 0) {

            if (header != null) {
                header.setBackgroundResource(DrawableRes.bg_photo_overlay);
            }

            ImageLoader loader = ImageLoader.getInstance();
            loadPhoto(loader, imageView1, idList.get(0));
            if (size > 1) {
                loadPhoto(loader, imageView2, idList.get(1));
            }
            if (size > 2) {
                loadPhoto(loader, imageView3, idList.get(2));
            }
            if (size > 3) {
                loadPhoto(loader, imageView4, idList.get(3));
            }
        } else {
            if (header != null) {
                header.setBackgroundResource(0);
            }
        }

        // The frame's width is only known after layout, so the sizing waits for a global-layout
        // callback.
        if (size > 0 && frameView != null) {
            ViewTreeObserver vto = frameView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    // The frame is 0.625 times as high as it is wide; the photos are tiled inside it
                    final int width = frameView.getWidth();
                    // For example, a width of 800 gives a height of 500 and a postWidth of 300.
                    // With one photo, photo1 is 800x500; otherwise it is 500x500. photo2 is 300
                    // wide and 500 high with two photos, else 300x300. photo3 is 300x200 with
                    // three photos, else 200x200. photo4 is 100x200.
                    final int height = (int) (width * 0.625);
                    final int postWidth = width - height;
                    ViewGroup.LayoutParams params = frameView.getLayoutParams();
                    params.height = height;
                    frameView.setLayoutParams(params);
                    // The listener is removed before the layout params change, so the layout pass
                    // that setLayoutParams triggers does not run the sizing again.
                    CCViewUtils.removeGlobalOnLayoutListener(frameView.getViewTreeObserver(), this);

                    params = imageView1.getLayoutParams();
                    if (size == 1) {
                        params.width = width;
                    } else {
                        params.width = height;
                    }
                    params.height = height;
                    imageView1.setLayoutParams(params);

                    params = imageView2.getLayoutParams();
                    params.width = width - height;
                    if (size == 2) {
                        params.height = height;
                    } else {
                        params.height = width - height;
                    }
                    imageView2.setLayoutParams(params);

                    params = imageView3.getLayoutParams();
                    if (size == 3) {
                        params.width = width - height;
                    } else {
                        params.width = height - postWidth;
                    }
                    params.height = height - postWidth;
                    imageView3.setLayoutParams(params);

                    params = imageView4.getLayoutParams();
                    params.width = postWidth - (height - postWidth);
                    params.height = height - postWidth;
                    imageView4.setLayoutParams(params);

                    // removeOnGlobalLayoutListener exists only from Jelly Bean (API 16); older
                    // devices use the deprecated name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        imageView1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        imageView1.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }

    int accentColor(Calendar cal, boolean isConflict) {
        return diaryFormatter.getMonthColor(cal, isConflict);
    }

    String formatDayOfMonth(Calendar cal) {
        return diaryFormatter.formatDayOfMonth(cal);
    }

    String formatMonth(Calendar cal) {
        return diaryFormatter.formatYearMonth(cal);
    }

    String formatWeekday(Calendar cal) {
        return diaryFormatter.getWeekdayLabel(cal);
    }

    void bindWeather(View v, Memo memo) {

        boolean hasWeather1 = false;
        int icon1 = diaryFormatter.getPrimaryWeatherIcon(memo);
        if (icon1 != DrawableRes.ic_weather_none) {
            hasWeather1 = true;
        }

        ImageView weather1 = (ImageView) v.findViewById(IdResources.weather1);
        if (weather1 != null) {
            weather1.setVisibility(hasWeather1 ? View.VISIBLE : View.GONE);
            if (hasWeather1) {
                weather1.setImageResource(icon1);
            }
        }

        boolean hasWeather2 = false;
        int icon2 = diaryFormatter.getSecondaryWeatherIcon(memo);
        if (icon2 != DrawableRes.ic_weather_none) {
            hasWeather2 = true;
        }

        ImageView weather2 = (ImageView) v.findViewById(IdResources.weather2);
        if (weather2 != null) {
            weather2.setVisibility(hasWeather2 ? View.VISIBLE : View.GONE);
            if (hasWeather2) {
                weather2.setImageResource(icon2);
            }
        }

        boolean hasWeather3 = false;
        int icon3 = diaryFormatter.getTertiaryWeatherIcon(memo);
        if (icon3 != DrawableRes.ic_weather_none) {
            hasWeather3 = true;
        }

        ImageView weather3 = (ImageView) v.findViewById(IdResources.weather3);
        if (weather3 != null) {
            weather3.setVisibility(hasWeather3 ? View.VISIBLE : View.GONE);
            if (hasWeather3) {
                weather3.setImageResource(icon3);
            }
        }

    }

    void bindTemperature(View v, Memo memo) {

        TextView temperature = (TextView) v.findViewById(IdResources.temperature);
        if (temperature == null) {
            return;
        }

        double t = memo.getTemperature();
        CCViewUtils.setTextWithVisibility(temperature, diaryFormatter.formatTemperature(t));
    }

    void bindLocation(View v, Memo memo) {
        TextView location = (TextView) v.findViewById(IdResources.location);
        CCViewUtils.setTextWithVisibility(location, memo.getLocation(), locationVisibility);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View headerView = convertView;
        if (headerView == null) {

            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            headerView = inflater.inflate(R.layout.sticky_list_header, null);
        }

        if (headerView != null) {

            // A position past the end is clamped to the last row; for example, with 5 rows,
            // position 5 reads row 4.
            int pos = position >= getCount() ? position - 1 : position;
            // getItem moves the adapter's cursor to pos and returns it, which is the positioning
            // that toEntry requires.
            Cursor c = (Cursor) getItem(pos);
            Memo memo = toEntry(c);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(memo.getTime());

            View accent = headerView.findViewById(IdResources.accent);
            // The sticky header layout must contain both an accent view and a header view, because
            // they are used here without null checks.
            accent.setBackgroundColor(accentColor(cal, memo.getConflict() == 1));

            TextView dateText1 = (TextView) headerView.findViewById(IdResources.header);
            dateText1.setText(formatMonth(cal));
        }

        return headerView;
    }

    @Override
    public long getHeaderId(int position) {
        int pos = position >= getCount() ? position - 1 : position;
        Cursor c = (Cursor) getItem(pos);
        Memo memo = toEntry(c);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(memo.getTime());

        // The id is year times 100 plus the 0-based month, so rows in the same calendar month
        // share a header. Since months stay below 100, ids from different years never collide.
        long id = cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH);
        return id;
    }

    private void loadPhoto(ImageLoader loader, ImageView imageView, long id) {

        // A null view is skipped, so a layout with fewer photo views simply shows fewer
        // thumbnails.
        if (imageView == null) {
            return;
        }

        Uri imageUri = ContentUris.withAppendedId(DiaryContract.PhotoColumns.photoImageDirUri, id);
        loader.displayImage(imageUri.toString(), imageView, imageOptions);
    }

    /**
     * Timeline style 1 selects the plain row, and any other value selects the card row. API 10 and
     * older get the compat variant of either.
     */
    private int layoutFor(AppPreferences pref) {
        int style = pref.getTimelineStyle();
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            // Gingerbread and older use the compat layouts
            if (style == 1) {
                return R.layout.diary_row_compat;
            } else {
                return R.layout.diary_card_row_compat;
            }
        } else {
            if (style == 1) {
                return R.layout.diary_row;
            } else {
                return R.layout.diary_card_row;
            }
        }
    }
}
