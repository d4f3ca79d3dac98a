/*
 * Shows one diary entry: a date header with time, weather and mood, then the body text, location
 * and the entry's photos. createView loads the entry by the "_id" argument through
 * ContentRepository and fills the views straight from it. Photos appear in one of two ways, chosen
 * once per view. The grid style puts the body as the header of a photo grid whose cursor comes
 * from a loader on the photo table. The other style adds a frame of up to four photo tiles above
 * the body inside a scroll view. Tapping a photo in either style opens ViewPhotoActivity for the
 * whole entry.
 */
package com.zennolix.memotto.core.vc.viewer;

import com.zennolix.memotto.R;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.android.photos.views.HeaderGridView;
import com.zennolix.libs0.p.widget.CCViewUtils;
import com.zennolix.memotto.drawable.DrawableRes;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.storage.diary.DiaryEntry;
import com.zennolix.memotto.storage.diary.WeatherRecord;
import com.zennolix.memotto.app.ui.picker.FontStyle;
import com.zennolix.memotto.app.ui.picker.ImageLoaderConfig;
import com.zennolix.memotto.core.content.ContentRepository;
import com.zennolix.memotto.core.content.DisplayFormatter;
import com.zennolix.memotto.core.content.MemottoProvider;
import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.photoview.BaseFragment;
import com.zennolix.memotto.core.vc.list.PhotoGridAdapter;
import app.db.where.BooleanFilter;
import app.db.where.ColumnFilter;
import app.db.where.SelectionBuilder;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DiaryViewFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Only id and time are fetched for the grid; the adapter is assumed to need no more columns
     * than these.
     */
    private static final String[] PROJECTION = new String[] {
        "_id",
        "time",
    };

    /**
     * Created in onCreate with no cursor; the loader swaps one in when grid style is used.
     */
    private PhotoGridAdapter photoAdapter;
    /**
     * Record id of the shown entry, a string, used as the photo viewer's "diary_id".
     */
    private String diaryId;
    private ContentRepository repository;
    private FontStyle fontStyle;
    private DisplayFormatter formatter;
    private DisplayImageOptions imageOptions;

    /**
     * Must run after repository is created in createView; it also refills photoIds, which
     * getPhotoIds and the grid-style check depend on.
     */
    private DiaryEntry loadDiary(long _id) {
        DiaryEntry diary = repository.findDiary(_id);

        photoIds = new ArrayList<>();
        repository.collectPhotoIds(photoIds, diary.getRecordId());

        return diary;
    }

    /**
     * Fills the date header from the entry's time. The month accent colour also depends on whether
     * the conflict flag equals 1.
     */
    private void bindDateHeader(View header, DiaryEntry diary) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(diary.getTime());
        final int color = formatter.monthColor(cal, diary.getConflictFlag() == 1);
        header.findViewById(IdResources.accent).setBackgroundColor(color);
        TextView dayView = (TextView) header.findViewById(IdResources.day_of_month);
        dayView.setText(formatter.formatDayOfMonth(cal));
        TextView dayOfWeekView = (TextView) header.findViewById(IdResources.day_of_week);
        dayOfWeekView.setText(formatter.weekdayLabel(cal));
        TextView timeView = (TextView) header.findViewById(IdResources.time);
        timeView.setText(formatter.getTimeFormat().format(new Date(diary.getTime())));
        // The header's weather text is bound here, and bindBody binds the body's own weather views
        // again, because each call only touches views under the root it is given.
        bindWeatherText(header, diary);
        bindWeatherIcons(header, diary);
        ((ImageView)header.findViewById(IdResources.mood)).setImageResource(
                formatter.getSmileyIcon(diary));
    }

    /**
     * The photo ids are read again into a local list here, separate from the photoIds field. The
     * null checks let the same code run whether or not the photo frame views are present in body.
     */
    private void bindPhotos(View body, DiaryEntry diary) {
        List<Long> photoIds = new ArrayList<>();
        repository.collectPhotoIds(photoIds, diary.getRecordId());
        // The count drives everything below: tile n is shown only when there are at least n
        // photos, and at most four are loaded.
        final int photoCount = photoIds.size();

        TextView photoCountView = (TextView) body.findViewById(IdResources.photo);
        if (photoCountView != null) {
            if (photoCount > 0) {
                photoCountView.setVisibility(View.VISIBLE);
                photoCountView.setText(String.valueOf(photoCount));
            } else {
                photoCountView.setVisibility(View.GONE);
            }
        }

        // The view with the header id gets an overlay background only when there are photos, and
        // is cleared with resource 0 otherwise.
        final View border = body.findViewById(IdResources.header);

        final View photoFrame = body.findViewById(IdResources.photo_frame);
        final ImageView photo1View = (ImageView) body.findViewById(IdResources.photo1);
        final ImageView photo2View = (ImageView) body.findViewById(IdResources.photo2);
        final ImageView photo3View = (ImageView) body.findViewById(IdResources.photo3);
        final ImageView photo4View = (ImageView) body.findViewById(IdResources.photo4);

        // A tap anywhere in the frame opens the viewer for all photos, not for the tapped tile.
        if (photoFrame != null) {
            photoFrame.setVisibility(photoCount > 0 ? View.VISIBLE : View.GONE);
            photoFrame.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openPhotoViewer();
                }
            });
        }

        if (photo1View != null) {
            photo1View.setVisibility(photoCount > 0 ? ImageView.VISIBLE : ImageView.GONE);
        }
        if (photo2View != null) {
            photo2View.setVisibility(photoCount > 1 ? ImageView.VISIBLE : ImageView.GONE);
        }
        if (photo3View != null) {
            photo3View.setVisibility(photoCount > 2 ? ImageView.VISIBLE : ImageView.GONE);
        }
        if (photo4View != null) {
            photo4View.setVisibility(photoCount > 3 ? ImageView.VISIBLE : ImageView.GONE);
        }

        if (photoCount > 0) {
            if (border != null) {
                border.setBackgroundResource(DrawableRes.bg_photo_overlay);
            }

            ImageLoader imgLoader = ImageLoader.getInstance();
            loadPhoto(imgLoader, photo1View, photoIds.get(0));
            if (photoCount > 1) {
                loadPhoto(imgLoader, photo2View, photoIds.get(1));
            }
            if (photoCount > 2) {
                loadPhoto(imgLoader, photo3View, photoIds.get(2));
            }
            if (photoCount > 3) {
                loadPhoto(imgLoader, photo4View, photoIds.get(3));
            }

        } else {
            if (border != null) {
                border.setBackgroundResource(0);
            }
        }


        // Tile sizes depend on the frame width, which is only known after layout, so they are set
        // from a global layout listener.
        if (photoCount > 0 && photoFrame != null) {
            photoFrame.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        final ViewGroup.LayoutParams params = photoFrame.getLayoutParams();
                        final int width = photoFrame.getWidth();

                        // The frame is given a 5:8 height-to-width ratio; for example, a width of
                        // 800 gives a height of 500.
                        params.height = (int) (width * 0.625);
                        photoFrame.setLayoutParams(params);

                        // Removed at once because changing layout params causes another layout
                        // pass; without this, the listener would run again on every pass.
                        CCViewUtils.removeGlobalOnLayoutListener(photoFrame.getViewTreeObserver(), this);

                        // calc photo size
                        ViewGroup.LayoutParams p;

                        // With width 800 and height 500: one photo fills 800x500; otherwise the
                        // first tile is a 500x500 square.
                        p = photo1View.getLayoutParams();

                        if (photoCount == 1) {
                            p.width = width;
                        } else {
                            p.width = params.height;
                        }
                        p.height = params.height;
                        photo1View.setLayoutParams(p);

                        // The second tile takes the 300 px left beside the square; it is 300 wide
                        // and 500 tall with two photos, or 300x300 otherwise.
                        p = photo2View.getLayoutParams();
                        p.width = width - params.height;
                        if (photoCount == 2) {
                            p.height = params.height;

                        } else {
                            p.height = width - params.height;

                        }
                        photo2View.setLayoutParams(p);

                        // The third tile uses the 200 px below the second (500 - 300): 300x200
                        // with three photos, otherwise 200x200.
                        p = photo3View.getLayoutParams();
                        if (photoCount == 3) {
                            p.width = width - params.height;
                        } else {
                            p.width = params.height - (width - params.height);
                        }
                        p.height = params.height - (width - params.height);
                        photo3View.setLayoutParams(p);

                        // The fourth tile fills the rest of that row: 300 - 200 = 100 wide, 200
                        // tall.
                        p = photo4View.getLayoutParams();
                        p.width = (width - params.height) - (params.height - (width - params.height));
                        p.height = params.height - (width - params.height);
                        photo4View.setLayoutParams(p);

                    }
                });
        }
    }

    /**
     * Each of the three weather slots is shown only when the formatter returns an icon other than
     * ic_weather_none, so an entry with no weather hides all three.
     */
    private void bindWeatherIcons(View header, DiaryEntry diary) {
        final int id1 = formatter.getWeather1Icon(diary);
        boolean show = id1 != DrawableRes.ic_weather_none;
        ImageView img = (ImageView) header.findViewById(IdResources.weather1);
        img.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            img.setImageResource(id1);
        }


        final int id2 = formatter.getWeather2Icon(diary);
        show = id2 != DrawableRes.ic_weather_none;
        img = (ImageView) header.findViewById(IdResources.weather2);
        img.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            img.setImageResource(id2);
        }

        final int id3 = formatter.getWeather3Icon(diary);
        show = id3 != DrawableRes.ic_weather_none;
        img = (ImageView) header.findViewById(IdResources.weather3);
        img.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            img.setImageResource(id3);
        }
    }

    /**
     * Filled by loadDiary; null until createView has run.
     */
    private List<Long> photoIds;

    protected List<Long> getPhotoIds() {
        return photoIds;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Image loading options are derived from the app preferences once per fragment and reused
        // for every photo.
        imageOptions = (new ImageLoaderConfig()).getLoadingOptions(new AppPreferences(getActivity()));
        // The application context is passed to the adapter instead of the activity.
        photoAdapter = new PhotoGridAdapter(getActivity().getApplicationContext(), null);
    }

    /**
     * The loader is started only from setupGallery, with the entry's record id under "diary_id".
     * It selects that entry's photos that are not deleted, newest first.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SelectionBuilder selection = new SelectionBuilder();
        selection.add(new ColumnFilter("diary_id", args.getString("diary_id")));
        selection.add(new BooleanFilter("deleted_flg", false));
        return new CursorLoader(getActivity(),
                MemottoProvider.Table.PHOTO.contentUri,
                PROJECTION,
                selection.toSql(),
                selection.getArgs(),
                "time DESC");
    }

    /**
     * A swapped cursor is not closed here; its life is left to the loader.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (photoAdapter != null) {
            photoAdapter.swapCursor(data);
        }
    }

    /**
     * Drops the adapter's cursor so the grid stops reading it after the loader releases it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (photoAdapter != null) {
            photoAdapter.swapCursor(null);
        }
    }

    /**
     * Shows the location line only for a non-empty location; null and "" both hide it.
     */
    private void bindLocation(View body, DiaryEntry diary) {
        TextView locationView = (TextView) body.findViewById(IdResources.location);
        String locationText = diary.getLocation();
        if (!TextUtils.isEmpty(locationText)) {
            locationView.setText(locationText);
            locationView.setVisibility(View.VISIBLE);
        } else {
            locationView.setVisibility(View.GONE);
        }
    }

    /**
     * Setup order matters here: repository, formatter and fontStyle must exist before loadDiary
     * and the bind calls that use them.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_view_diary, container, false);
        ViewGroup body = (ViewGroup) inflater.inflate(R.layout.diary_body, container, false);

        // A missing "_id" reads as 0, and that value is passed on to findDiary.
        final long _id = getArguments().getLong("_id");

        // Style 1 asks for the photo grid, and any other value uses the frame of tiles.
        final int type = new AppPreferences(getActivity()).getPhotoDiaryStyle();

        FragmentActivity activity = getActivity();
        repository = new ContentRepository(activity);
        formatter = new DisplayFormatter(activity);
        fontStyle = new FontStyle(activity);

        DiaryEntry diary = loadDiary(_id);
        diaryId = diary.getRecordId();

        bindDateHeader(rootView, diary);

        final HeaderGridView gridView = (HeaderGridView) rootView.findViewById(IdResources.gallery_grid);
        final ScrollView scrollView = (ScrollView)rootView.findViewById(IdResources.scroll_view);

        // The grid is used only when the style is 1, on Honeycomb or later, and when the entry has
        // at least one photo. In every other case, including style 1 with no photos, the frame
        // layout is used.
        if (type == 1
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && getPhotoIds().size() > 0) {
            setupGallery(gridView, body, diary);
            scrollView.setVisibility(View.GONE);
        } else {
            // The frame goes at index 0 of body, so the photos sit above the text, and body then
            // becomes the scroll view's content.
            View photoFrame = inflater.inflate(R.layout.photo_frame, container, false);
            attachPhotoFrame(scrollView, body, photoFrame);
            gridView.setVisibility(View.GONE);
        }

        // Runs after body is placed in the grid or scroll view, so bindPhotos finds the frame
        // views when they were added.
        bindBody(body, diary);

        return rootView;
    }

    /**
     * Uses only the first weather record linked to the entry. If there is none, or it cannot be
     * loaded, the temperature, wind and description views are hidden; views absent from the given
     * root are skipped.
     */
    void bindWeatherText(View header, DiaryEntry diary) {
        String temperatureStr = null;
        String windStr = null;
        String weather = null;

        TextView temperatureText = (TextView) header.findViewById(IdResources.temperature);
        TextView windText = (TextView) header.findViewById(IdResources.wind);
        TextView weatherText = (TextView) header.findViewById(IdResources.weather_main);

        List<String> weatherIds = new ArrayList<>();
        repository.collectWeatherIds(weatherIds, diary.getRecordId());
        int size = weatherIds.size();
        if (size > 0) {
            WeatherRecord weatherRecord = repository.getWeather(weatherIds.get(0));
            if (weatherRecord != null) {
                double temperature = weatherRecord.getTemp();
                double humidity = weatherRecord.getHumidity();
                double pressure = weatherRecord.getPressure();
                double degree = weatherRecord.getWindDeg();
                float speed = weatherRecord.getWindSpeed();
                // Temperature, humidity and pressure are combined into one summary string, and
                // wind direction and speed into another.
                temperatureStr = formatter.formatWeatherSummary(temperature, humidity, pressure);
                windStr = formatter.formatWind(degree, speed);
                weather = weatherRecord.getWeatherDesc();
            }
        }

        if (temperatureText != null) {
            if (temperatureStr != null) {
                temperatureText.setVisibility(View.VISIBLE);
                temperatureText.setText(temperatureStr);
            } else {
                temperatureText.setVisibility(View.GONE);
            }
        }

        if (windText != null) {
            if (windStr != null) {
                windText.setVisibility(View.VISIBLE);
                windText.setText(windStr);
            } else {
                windText.setVisibility(View.GONE);
            }
        }
        if (weatherText != null) {

            if (weather != null) {

                weatherText.setVisibility(View.VISIBLE);

                weatherText.setText(weather);

            } else {
                weatherText.setVisibility(View.GONE);
            }

        }
    }

    /**
     * The frame goes at index 0 of body, so the photos sit above the text, and body then becomes
     * the scroll view's content.
     */
    private void attachPhotoFrame(ScrollView content, ViewGroup body, View photoFrame) {
        body.addView(photoFrame, 0);
        content.addView(body);
    }

    /**
     * The viewer gets the entry's record id, not a photo id, and opens with no position.
     */
    private void openPhotoViewer() {
        Intent intent = new Intent(getActivity(), ViewPhotoActivity.class);
        intent.putExtra("diary_id", diaryId);
        startActivity(intent);
    }

    /**
     * Body becomes the grid's header, so the text scrolls along with the photos. The loader then
     * fills the shared photoAdapter through the LoaderCallbacks methods.
     */
    private void setupGallery(HeaderGridView gridView, ViewGroup body, DiaryEntry diary) {
        gridView.addHeaderView(body);

        gridView.setAdapter(photoAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openPhotoViewer();
            }
        });

        Bundle data = new Bundle();
        data.putString("diary_id", diary.getRecordId());
        // initLoader with a fixed id reuses an existing loader for this fragment rather than
        // starting a new query each time.
        int loaderId = 2;
        getLoaderManager().initLoader(loaderId, data, this);

    }

    /**
     * Sets the body text with the preferred typeface and normal size, then binds the body's
     * weather, location and photo views.
     */
    protected void bindBody(View body, DiaryEntry diary) {
        TextView textView = (TextView) body.findViewById(IdResources.body);
        textView.setText(diary.getBody());

        fontStyle.applyTypeface(textView);
        fontStyle.setNormalTextSize(textView);

        bindWeatherText(body, diary);
        bindLocation(body, diary);
        bindPhotos(body, diary);
    }

    /**
     * Builds the image URI by adding the photo id to the photo-image content URI; ImageLoader
     * fetches it as a string URI. Null views are skipped.
     */
    private void loadPhoto(ImageLoader imgLoader, ImageView imgView, long photoId) {
        if (imgView == null) {
            return;
        }

        Uri uri = ContentUris.withAppendedId(MemottoProvider.Table.PHOTO_IMAGE.contentUri, photoId);
        imgLoader.displayImage(uri.toString(), imgView, imageOptions);
    }
}
