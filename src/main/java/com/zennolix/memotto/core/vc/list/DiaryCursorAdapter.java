/*
 * Renders diary entries from a cursor as list rows: each row's columns are copied into
 * ContentValues, turned into a DiaryEntry and shown through DisplayFormatter, FontStyle and the
 * image loader. Preferences read once in the constructor fix the row layout, the image options and
 * whether time, mood and location are shown. A DateIndexer over the "time" column is rebuilt
 * whenever the cursor changes and backs the section methods, while getHeaderId groups rows by year
 * and month for the sticky headers. Rows with photos show up to four thumbnails and size them
 * after the first layout pass.
 */
package com.zennolix.memotto.core.vc.list;

import com.zennolix.memotto.R;
import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.zennolix.libs0.p.widget.CCViewUtils;
import com.zennolix.libs0.p.widget.DateIndexer;
import com.zennolix.memotto.drawable.DrawableRes;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.app.ui.picker.FontStyle;
import com.zennolix.memotto.app.ui.picker.ImageLoaderConfig;
import com.zennolix.memotto.storage.diary.DiaryEntry;
import com.zennolix.memotto.core.content.ContentRepository;
import com.zennolix.memotto.core.content.DisplayFormatter;
import com.zennolix.memotto.core.content.MemottoProvider;
import com.zennolix.memotto.core.model.AppPreferences;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Cursor adapter that renders diary entries as list rows with sticky month headers.
 */
public class DiaryCursorAdapter
extends CursorAdapter
implements SectionIndexer, StickyListHeadersAdapter {

	//view visibility
	private int locationVisibility;
	/**
	 * These visibilities are read from preferences only in the constructor; a changed preference
	 * takes effect only with a new adapter.
	 */
	private int moodVisibility;
	private int timeVisibility;


	/**
	 * Null until a non-null cursor is set; the section methods then return 0 or null.
	 */
	private DateIndexer dateIndexer; // For section header support
	private DisplayFormatter textFormatter;
	private Context context;
	private int rowLayoutId;

	/**
	 * Highest position animated so far; only rows past it are animated, and only when animateItems
	 * is true.
	 */
	private int lastAnimatedPosition = 0;
	private boolean animateItems = false;

	private DisplayImageOptions imageOptions;

	private FontStyle textStyler;

	/**
	 * Instantiates a new view adapter.
	 */
	public DiaryCursorAdapter(Context context, Cursor c) {
		// Flags 0 means the adapter neither requeries nor observes the cursor on its own.
		super(context, c, 0);
		this.context = context;

		this.textFormatter = new DisplayFormatter(context);
		this.dateIndexer = null;

		this.textStyler = new FontStyle(context);

		ImageLoaderConfig imageLoaderConfig = new ImageLoaderConfig();


		AppPreferences appPref = new AppPreferences(context);
		this.imageOptions = imageLoaderConfig.getLoadingOptions(appPref);

		rowLayoutId = getLayoutResId(appPref);

		timeVisibility = appPref.isShowTime() ? View.VISIBLE : View.GONE;
		moodVisibility = appPref.isShowMood() ? View.VISIBLE : View.GONE;
		locationVisibility = appPref.isShowLocation() ? View.VISIBLE : View.GONE;

	}

	private int getLayoutResId(AppPreferences appPref) {
		// Devices up to API level 10 get the compat variant of each layout.
		int style = appPref.getTimelineStyle();
		// style 1 uses the plain row layout, any other style the card layout
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			if( style == 1)
				return R.layout.diary_row_compat;
			else
				return R.layout.diary_card_row_compat;
		} else {
			if(style == 1)
				return R.layout.diary_row;
			else
				return R.layout.diary_card_row;
		}
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		// A null cursor also drops the indexer, so no sections are offered for an empty adapter.
		if(cursor != null) {
			this.dateIndexer = new DateIndexer(context, cursor, "time");
		} else {
			this.dateIndexer = null;
		}
	}

	/**
	 * Accent color for the given date.
	 */
	int accentColor(Calendar time, boolean conflict) {
		return textFormatter.monthColor(time, conflict);
	}

	/**
	 * Day of month text.
	 */
	String dayOfMonthText(Calendar date) {
		return textFormatter.formatDayOfMonth(date);
	}

	/**
	 * Day of week text.
	 */
	String dayOfWeekText(Calendar date) {
		return textFormatter.weekdayLabel(date);
	}

	/**
	 * Header text.
	 */
	String headerText(Calendar time) {
		return textFormatter.monthYearLabel(time);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater =
				(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With no parent passed, the row root's layout parameters come from the list when the row
		// is attached.
		return inflater.inflate(rowLayoutId, null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ContentValues cv = new ContentValues();
		// Same conversion as cursorToEntry; every column of the current row ends up in the entry.
		DatabaseUtils.cursorRowToContentValues(cursor, cv);
		DiaryEntry e = DiaryEntry.fromContentValues(cv);

		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(e.getTime());

		View accent = view.findViewById(IdResources.accent);
		if (accent != null) {
			// Only a conflict flag of exactly 1 selects the conflict color.
			accent.setBackgroundColor(accentColor(date, e.getConflictFlag() == 1));
		}

		CCViewUtils.setTextWithVisibility((TextView) view.findViewById(IdResources.day_of_month), dayOfMonthText(date));
		CCViewUtils.setTextWithVisibility((TextView) view.findViewById(IdResources.day_of_week), dayOfWeekText(date));

		TextView timeView = (TextView) view.findViewById(IdResources.time);
		// The time is always formatted; the preference only decides whether it is shown.
		String timeString = textFormatter.getTimeFormat().format(new Date(e.getTime()));
		CCViewUtils.setTextWithVisibility(timeView, timeString, timeVisibility);

		TextView body = (TextView) view.findViewById(IdResources.body);
		if (body != null) {
			textStyler.applyTypeface(body);
			textStyler.setLargeTextSize(body);
			body.setText(e.getBody());
		}

		bindTemperature(view, e);
		bindLocation(view, e);
		bindWeather(view, e);
		bindPhotos(view, e);

		ImageView mood = (ImageView)view.findViewById(IdResources.mood);
		if (mood != null) mood.setImageResource(textFormatter.getSmileyIcon(e));
		CCViewUtils.setVisibility(mood, moodVisibility);
	}

	void bindLocation(View view, DiaryEntry e) {
		CCViewUtils.setTextWithVisibility((TextView) view.findViewById(IdResources.location),
				e.getLocation(), locationVisibility);
	}

	void bindPhotos(final View view, final DiaryEntry e) {
		ContentRepository repository = new ContentRepository(context);
		ArrayList<Long> photos = new ArrayList<Long>();
		// Queries the repository for this entry's photo ids on every bind, so scrolling runs one
		// query per row.
		repository.collectPhotoIds(photos, e.getRecordId());
		int photoCount = photos.size();

		// With no photos the count text is null.
		String photoCountStr = photoCount > 0 ? String.valueOf(photoCount) : null;
		CCViewUtils.setTextWithVisibility((TextView) view.findViewById(IdResources.photo), photoCountStr);


		final View header = view.findViewById(IdResources.header);
		final View photoFrameView = view.findViewById(IdResources.photo_frame);
		final ImageView photo1 = (ImageView) view.findViewById(IdResources.photo1);
		final ImageView photo2 = (ImageView) view.findViewById(IdResources.photo2);
		final ImageView photo3 = (ImageView) view.findViewById(IdResources.photo3);
		final ImageView photo4 = (ImageView) view.findViewById(IdResources.photo4);


		// Slots follow the count: with 3 photos, photo1 to photo3 are shown and photo4 is hidden;
		// counts above four still show four slots.
		int photoVisibility = View.GONE;
		if(photoCount >= 1) {
			photoVisibility = View.VISIBLE;
		}
		if(photoFrameView != null)   photoFrameView.setVisibility(photoVisibility);
		if(photo1 != null) photo1.setVisibility(photoVisibility);

		if(photo2 != null) photo2.setVisibility(photoCount >= 2 ? View.VISIBLE : View.GONE);
		if(photo3 != null) photo3.setVisibility(photoCount >= 3 ? View.VISIBLE : View.GONE);
		if(photo4 != null) photo4.setVisibility(photoCount >= 4 ? View.VISIBLE : View.GONE);
		if(photoCount >= 1) {
			//set timeline header overlay
			if (header != null) {
				// With photos the header gets an overlay background; the else branch clears it
				// with resource 0 because recycled rows may still carry it.
				header.setBackgroundResource(DrawableRes.bg_photo_overlay);
			}

			final ImageLoader imageLoader = ImageLoader.getInstance();
			// set thumbnails
			loadPhoto(imageLoader, photo1, photos.get(0));
			if (photoCount >= 2) loadPhoto(imageLoader, photo2, photos.get(1));
			if (photoCount >= 3) loadPhoto(imageLoader, photo3, photos.get(2));
			if (photoCount >= 4) loadPhoto(imageLoader, photo4, photos.get(3));

		} else {
			if(header != null) header.setBackgroundResource(0);
		}

		if(photoCount >= 1 && photoFrameView != null) {
			// Sizes depend on the frame's real width, which is only known after layout.
			photoFrameView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {

					View frameView = photoFrameView;
					ViewGroup.LayoutParams photoFrameParams = frameView.getLayoutParams();
					int frameWidth = frameView.getWidth();
					// the frame height is 62.5% of its width
					int frameHeight = (int) (frameWidth * 0.625);
					photoFrameParams.height = frameHeight;
					frameView.setLayoutParams(photoFrameParams);

					// Removed after the first pass, so later layouts do not resize again; each
					// bind adds a fresh listener.
					CCViewUtils.removeGlobalOnLayoutListener(frameView.getViewTreeObserver(), this);


					/* Set PHOTO THUMBNAILS DIMENSION */
					int photo1Width;
					int photo1Height;
					ViewGroup.LayoutParams photo1Params = photo1.getLayoutParams();
					// With width 400 and height 250: one photo fills 400x250; otherwise photo1 is
					// 250x250 and photo2 is 150 wide, 250 high with two photos and 150 high with
					// more.
					if (photoCount == 1) {
						photo1Width = frameWidth;
						photo1Height = frameHeight;
					} else {
						photo1Width = photo1Height = frameHeight;
					}
					photo1Params.width = photo1Width;
					photo1Params.height = photo1Height;
					photo1.setLayoutParams(photo1Params);


					ViewGroup.LayoutParams photo2Params = photo2.getLayoutParams();
					int photo2Width = frameWidth - frameHeight;
					photo2Params.width = photo2Width;
					if (photoCount == 2) {
						photo2Params.height = frameHeight;
					} else {
						photo2Params.height = photo2Width;
					}
					photo2.setLayoutParams(photo2Params);


					ViewGroup.LayoutParams photo3Params = photo3.getLayoutParams();
					if (photoCount == 3) {
						photo3Params.width = photo2Width;
					} else {
						photo3Params.width = frameHeight - photo2Width;
					}
					// Continuing the example, photo3 is 100 high and 150 wide with three photos,
					// 100 wide otherwise; photo4 is 150 - 100 = 50 wide and 100 high.
					photo3Params.height = frameHeight - photo2Width;
					photo3.setLayoutParams(photo3Params);


					ViewGroup.LayoutParams photo4Params = photo4.getLayoutParams();
					int photo4Width = photo2Width - (frameHeight - photo2Width);
					photo4Params.width = photo4Width;
					photo4Params.height = frameHeight - photo2Width;
					photo4.setLayoutParams(photo4Params);


					// remove the listener so it is not called again
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						// The method name changed at API level 16, hence the version check.
						photo1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						photo1.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			});
		}
	}


	private void loadPhoto(ImageLoader imageLoader, final ImageView imageView, long photoId) {
		if(imageView == null) return;
		// The image is addressed by the PHOTO_IMAGE content URI with the photo id appended, using
		// the loading options from preferences.
		imageLoader.displayImage(
				ContentUris.withAppendedId(
						MemottoProvider.Table.PHOTO_IMAGE.contentUri, photoId).toString(),
				imageView, imageOptions);
	}


	void bindTemperature(View view, DiaryEntry e) {
		TextView temperature = (TextView) view.findViewById(IdResources.temperature);
		if (temperature == null) return;

		double temp = e.getTemperature();
		// The temperature is always shown through the formatter; the view is skipped only when the
		// layout lacks it.
		CCViewUtils.setTextWithVisibility(temperature, textFormatter.formatTemperature(temp));
	}

	void bindWeather(final View view, DiaryEntry e) {

		int weatherIconRes;
		int visibility = View.GONE;

		weatherIconRes = textFormatter.getWeather1Icon(e);
		// Each of the three weather slots is shown only when its icon differs from
		// ic_weather_none, and its image is set only then.
		visibility = weatherIconRes != DrawableRes.ic_weather_none ? View.VISIBLE : View.GONE;
		ImageView tempView = (ImageView) view.findViewById(IdResources.weather1);
		if(tempView != null) {
			tempView.setVisibility(visibility);
			if(visibility == View.VISIBLE) tempView.setImageResource(weatherIconRes);
		}

		weatherIconRes = textFormatter.getWeather2Icon(e);
		visibility = weatherIconRes != DrawableRes.ic_weather_none ? View.VISIBLE : View.GONE;
		ImageView weatherView = (ImageView) view.findViewById(IdResources.weather2);
		if(weatherView != null) {
			weatherView.setVisibility(visibility);
			if(visibility == View.VISIBLE) weatherView.setImageResource(weatherIconRes);
		}

		weatherIconRes = textFormatter.getWeather3Icon(e);
		visibility = weatherIconRes != DrawableRes.ic_weather_none ? View.VISIBLE : View.GONE;
		weatherView = (ImageView) view.findViewById(IdResources.weather3);
		if(weatherView != null) {
			weatherView.setVisibility(visibility);
			if(visibility == View.VISIBLE) weatherView.setImageResource(weatherIconRes);
		}
	}

	@Override
	public int getPositionForSection(int section) {
		// Without an indexer every section maps to position 0 and every position to section 0.
		if(this.dateIndexer == null) return 0;
		return this.dateIndexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		if(this.dateIndexer == null) return 0;
		return this.dateIndexer.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() {
		if(this.dateIndexer == null) return null;
		return this.dateIndexer.getSections();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = super.getView(position, convertView, parent);

		// Scrolling back to lower positions does not animate them again.
		if (animateItems && lastAnimatedPosition < position) {//new cells need to be animated
			view.startAnimation(AnimationUtils.loadAnimation(this.context, R.anim.motion));
			lastAnimatedPosition = position;
		}
		return view;
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		// The old cursor is returned to the caller, not closed here, and the indexer follows the
		// new cursor.
		Cursor swapped = super.swapCursor(c);

		if(c != null) {
			this.dateIndexer = new DateIndexer(context, c, "time");
		} else {
			this.dateIndexer = null;
		}
		return swapped;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			LayoutInflater inflater =
					(LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.sticky_list_header, null);
		}

		if(convertView != null) {
			// A position one past the end falls back to the last row: with 10 rows, position 10
			// reads row 9.
			Cursor c = (Cursor)getItem((position  < getCount()) ? position : (position -1));
			DiaryEntry e = cursorToEntry(c);

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(e.getTime());

			View v = convertView.findViewById(IdResources.accent);
			v.setBackgroundColor(accentColor(cal, e.getConflictFlag() == 1));

			TextView text = (TextView) convertView.findViewById(IdResources.header);
			text.setText(headerText(cal));
		}

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {

		Cursor c = (Cursor)getItem((position  < getCount()) ? position : (position -1));
		DiaryEntry e = cursorToEntry(c);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(e.getTime());

		// Calendar.MONTH is 0-based, so the id is unique per month: an entry in the third month of
		// year Y gives Y*100 + 2, and all rows of that month share one header.
		return cal.get(Calendar.YEAR)*100 + cal.get(Calendar.MONTH);
	}

	/**
	 * Used by both header methods to read the entry at an already positioned cursor.
	 */
	DiaryEntry cursorToEntry(Cursor c) {
		ContentValues cv = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(c, cv);
		DiaryEntry e = DiaryEntry.fromContentValues(cv);

		return e;
	}
}
