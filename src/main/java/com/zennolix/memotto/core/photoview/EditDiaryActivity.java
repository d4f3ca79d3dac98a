/*
 * Edits one diary entry across three pager tabs for location, note and photos, keeping the entry
 * and its photo ids in memory until the user saves or discards. setupContent loads or creates the
 * entry, builds the pages and registers them as change listeners, and the pages call back through
 * the DiaryView methods to add, rotate or mark photos, locate, or refresh weather. refreshPages
 * pushes the current entry back to all three pages. A location fix arrives in onLocation, which
 * fills coordinates and place name and then starts a background weather query whose result is
 * stored and applied on the UI thread.
 */
package com.zennolix.memotto.core.photoview;

import com.zennolix.memotto.R;
import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.zennolix.libs0.p.widget.CCViewUtils;
import com.zennolix.libs0.p.widget.KeyboardUtils;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.LayoutResources;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.app.model.entry.Memo;
import com.zennolix.memotto.app.model.entry.Photo;
import com.zennolix.memotto.app.model.entry.WeatherRecord;
import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.model.ChangeListener;
import com.zennolix.memotto.core.model.DiaryStore;
import com.zennolix.memotto.core.model.DiaryView;
import app.helper.LocationFetcher;

import net.aksingh.owmjapis.core.OWM;
import net.aksingh.owmjapis.model.CurrentWeather;
import net.aksingh.owmjapis.model.param.Cloud;
import net.aksingh.owmjapis.model.param.Coord;
import net.aksingh.owmjapis.model.param.Main;
import net.aksingh.owmjapis.model.param.Rain;
import net.aksingh.owmjapis.model.param.Snow;
import net.aksingh.owmjapis.model.param.Weather;
import net.aksingh.owmjapis.model.param.Wind;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditDiaryActivity extends MemottoActivity
		implements ViewPager.OnPageChangeListener, DiaryView, LocationFetcher.LocationCallback {

    /**
     * The entry being edited; saveDiary replaces it with what the store returns.
     */
    private Memo memo;
    /**
     * Reloaded from the store after each add or rotate; removals are only marked in
     * removedPhotoIds and handed to the store when saving.
     */
    private ArrayList<Integer> photoIds;
    private ArrayList<Integer> removedPhotoIds;
	private ViewPager pager;
	private List<ChangeListener> listeners;
	private MapFragment mapFragment;
	private EditDiaryFragment editFragment;
	private EditPhotosFragment photosFragment;
    /**
     * Row id of the stored entry, or null for a new one; read from the _id extra.
     */
    private Long rowId;
    
    /**
     * True while a location fix is wanted; onPause and onResume stop and restart the fetcher on
     * it, and onLocation clears it.
     */
    private boolean waitingForLocation;
    private LocationFetcher locationFetcher;
    private AppPreferences prefs;
    
    /**
     * Set once state has been saved, so that tab changes are skipped until the screen resumes.
     */
    private boolean stateSaved;
    
    /**
     * The order of addPage calls sets the tab indices, and the listeners list is filled in the
     * same order so onPageSelected can match pages by index.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        private List<String> pages = new ArrayList<String>();
        private List<Fragment> fragments = new ArrayList<Fragment>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            return pages.get(position);
        }
        
        public void addPage(String title, Fragment fragment) {
            pages.add(title);
            fragments.add(fragment);
        }

    }

    /**
     * Offers three outcomes: save and exit, discard the draft and exit, or cancel, which only
     * dismisses the dialog and keeps the editor open.
     */
    private void showSaveConfirmation() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setTitle(StringIds.dlg_ttl_save_confirmation);
        builder.setMessage(StringIds.dlg_msg_save_confirmation);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(true);
        builder.setPositiveButton(StringIds.dlg_btn_save, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveAndExit();
            }
            
        });
        builder.setNeutralButton(StringIds.dlg_btn_discard, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                discardAndExit();
            }
            
        });
        
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void discardAndExit() {
        discardDraft();
        // The result code tells the caller nothing was saved; saveAndExit sends RESULT_OK instead.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void saveAndExit() {
        saveDiary();
        setResult(RESULT_OK);
        finish();
    }

    private void selectTab(int index) {
        pager.setCurrentItem(index);
    }
    
    @Override
    public void setupContent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_edit_diary);
        prefs = new AppPreferences(this);
        // The fetcher and both flags must be set before loadOrCreateDiary, because createDiary may
        // start locating and set waitingForLocation to true; doing it afterwards would reset that.
        locationFetcher = new LocationFetcher(this, this);
        waitingForLocation = false;
        stateSaved = false;
		
        Intent intent = getIntent();
        // mode defaults to 1, the note tab; a photo_id of 0 means the entry has no source photo.
        int mode = intent.getIntExtra("mode", 1);
        int photoId = intent.getIntExtra("photo_id", 0);
        Bundle extras = intent.getExtras();
        
		if (rowId == null) {
			rowId = BundleUtils.getLongOrNull(extras, "_id");
		}
		
		memo = loadOrCreateDiary(rowId, photoId);
		photoIds = loadPhotoIds(memo.getRecordId());
		removedPhotoIds = new ArrayList<Integer>();
		
		pager = findViewById(IdResources.pager);
        PagerTabStrip tabs = findViewById(IdResources.pager_tab_strip);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
		mapFragment = new MapFragment();
		editFragment = new EditDiaryFragment();
		photosFragment = new EditPhotosFragment();
		adapter.addPage(getString(StringIds.tab_location), mapFragment);
		adapter.addPage(getString(StringIds.tab_note), editFragment);
		adapter.addPage(getString(StringIds.tab_photos), photosFragment);

        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
        tabs.setDrawFullUnderline(true);
        tabs.setTabIndicatorColor(CCViewUtils.getThemeTypedColor(this, R.attr.ccColorAccent));
        
		// Added in page order, so a listener's index equals its tab index.
		listeners = new ArrayList<ChangeListener>();
		listeners.add(mapFragment);
		listeners.add(editFragment);
		listeners.add(photosFragment);
		
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Mode 1 opens the note tab and 2 the photos tab; any other value leaves the pager on
		// index 0, the location tab.
		switch (mode) {
	    case 1:
            selectTab(1);
	    	break;
	    case 2:
	    	selectTab(2);
	    	break;
		}
	}

    @Override
	public void refreshWeather() {
    	Memo memo = getDiary();
    	double latitude = memo.getLatitude();
    	double longitude = memo.getLongitude();
		if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
			fetchWeather(latitude, longitude, true);
		} else {
		    showNeedLocationError();
		}
	}
	
	@Override
	public void locate() {
		if (!PermissionUtils.hasPermission(
		        this, Manifest.permission.ACCESS_FINE_LOCATION)) return; 
    	selectTab(0);
    	Memo memo = getDiary();
		if (Double.isNaN(memo.getLatitude()) || Double.isNaN(memo.getLongitude())) {
            waitingForLocation = true;
            if (!locationFetcher.startLocating()) {
                showLocationUpdateError();
            }
		}
	}

	@Override
	public void refreshPages() {
		for (ChangeListener listener : listeners) {
			listener.onRecordChanged(memo);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Nothing to do.
	}

	@Override
	public void onPageSelected(int position) {
		KeyboardUtils.hideKeyboard(this);
		
		int index = 0;
		for (ChangeListener listener : listeners) {
			listener.onActiveChanged(index == position);
			index++;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Nothing to do.
	}
	
	// Photo ids of this diary that have not been marked for removal.
	@Override
	public ArrayList<Integer> getPhotoIds() {
	    ArrayList<Integer> results = new ArrayList<Integer>();
	    for (Integer id : photoIds) {
	        if (!removedPhotoIds.contains(id)) {
	           results.add(id); 
	        }
	    }
	    return results;
	}
	
    @Override
    public void deletePhotos(ArrayList<Integer> ids) {
        // Only marks the ids; nothing leaves the store until saveDiary passes this list.
        // Duplicates do no harm, since getPhotoIds only tests membership.
        removedPhotoIds.addAll(ids);
    }
    
    @Override
    public int rotatePhoto(int photoId, int rotation) {
	    // The store returns a new Photo for the rotated image; its thumbnail is made here and the
	    // id list reloaded so the new id shows up, and that new id is returned to the caller.
	    DiaryStore store = new DiaryStore(this);
        Photo photo = store.rotatePhoto(photoId, rotation, 0);
        // The old photo id is recorded in removedPhotoIds so that it is excluded from getPhotoIds
        // once the new photo replaces it.
        removedPhotoIds.add(photoId);
        store.createThumbnail(photo);
        photoIds = loadPhotoIds(memo.getRecordId());
        return photo.getRecordId();
    }

	@Override
	public int addPhoto(Uri imageUri) {
		// Saves the image at the size chosen in preferences, stamped with the current time,
		// passing 0 as the second argument, the same id loadPhotoIds lists in addition to the
		// entry's own.
		DiaryStore store = new DiaryStore(this);
		String pictSize = prefs.getPictSize();
		Photo photo = store.savePhoto(imageUri, 0, new Date(), pictSize);
		store.saveThumbnailFromUri(imageUri, photo.getRecordId(), photo.getTime());
		photoIds = loadPhotoIds(memo.getRecordId());
		return photo.getRecordId();
	}

	@Override
	public Memo getDiary() {
		return memo;
	}

    /**
     * Falls back to a new entry both when no row id was given and when the store finds no entry
     * for it.
     */
    Memo loadOrCreateDiary(Long rowId, int photoId) {
        Memo memo;
        if (rowId == null) {
            memo = createDiary(photoId);
        } else {
            memo = new DiaryStore(this).getDiary(rowId);
            if (memo == null) {
            	memo = createDiary(photoId);
            }
        }
        return memo;
    }

    /**
     * A source photo seeds time, coordinates and altitude from the four listed columns; without
     * one the entry starts locating at once and marks itself as waiting.
     */
    Memo createDiary(int photoId) {
        DiaryStore store = new DiaryStore(this);
        Memo newDiary = store.newDiary();
        if (photoId != 0) {
			Photo photo = store.queryPhoto(
					photoId, new String[] {"time", "latitude", "longitude", "altitude"});
	        newDiary.setTime(photo.getTime());
	        newDiary.setLatitude(photo.getLatitude());
	        newDiary.setLongitude(photo.getLongitude());
	        newDiary.setAltitude(photo.getAltitude());
        } else {
        	waitingForLocation = true;
        	locationFetcher.startLocating();
        }
        return newDiary;
    }

    public void onClickDone(View view) {
        saveAndExit();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(LayoutResources.edit_diary, menu);
		return super.onCreateOptionsMenu(menu);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			showSaveConfirmation();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            showSaveConfirmation();
            return true;
        case IdResources.action_save:
            saveAndExit();
            return true;       
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (waitingForLocation) locationFetcher.stopLocating();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A restored instance may change tabs again.
        stateSaved = false;
    }

	@Override
	protected void onResume() {
		super.onResume();
		stateSaved = false;
		if (waitingForLocation) {
        	locationFetcher.startLocating();
		}
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }
    
    /**
     * Lists the entry's photo ids, then those under id 0; when diaryId is itself 0 the second call
     * is skipped, since it would list the same ids again.
     */
    ArrayList<Integer> loadPhotoIds(int diaryId) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        DiaryStore store = new DiaryStore(this);
        store.listPhotoIds(ids, diaryId);
        if (diaryId != 0) {
	        store.listPhotoIds(ids, 0);
        }
        return ids;
    }
    
    void discardDraft() {
        DiaryStore store = new DiaryStore(this);
        store.clearAll(); 
    }

    /**
     * Passes the row id (null for a new entry) and the removal list along with the entry.
     */
    void saveDiary() {
        DiaryStore store = new DiaryStore(this);
        memo = store.saveDiary(rowId, memo, removedPhotoIds);
    }

    void showLocationUpdateError() {
        showErrorRes(StringIds.message_cannot_update_location);
    }

    void showNeedLocationError() {
        showErrorRes(StringIds.message_need_location);
    }

    void showWeatherError() {
        showErrorRes(StringIds.message_cannot_get_weather_info);
    }
    
	@Override
	public void onLocation(Double latitude, Double longitude) {
	    Memo memo = getDiary();
        waitingForLocation = false;
        locationFetcher.stopLocating();
        Geocoder geocoder = new Geocoder(this, prefs.getLocale());
        String location = LocationFetcher.reverseGeocode(geocoder, latitude, longitude);
        memo.setLocation(location);
        memo.setLatitude(latitude);
        memo.setLongitude(longitude);
	    fetchWeather(latitude, longitude, false);
		refreshPages();
	}

	/**
	 * Queries only when forced or when all three weather indices are 0: onLocation on an entry
	 * whose primary is 3 starts nothing, while refreshWeather always queries. The task yields null
	 * on success and the exception otherwise, and onPostExecute refreshes the pages or shows an
	 * error on that.
	 */
	void fetchWeather(final double latitude, final double longitude, boolean force) {
		if (force || ((memo.getWeatherPrimary() == 0) && (memo.getWeatherSecondary() == 0) &&
				(memo.getWeatherTertiary() == 0))) {
			new AsyncTask<Double, Void, Exception>() {

				@Override
				protected Exception doInBackground(Double... params) {
					// params[0] and params[1] are the latitude and longitude passed to execute, in
					// that order.
					double lat = params[0];
					double lng = params[1];
					return queryWeather((float) lat, (float) lng);
				}

				@Override
				protected void onPostExecute(Exception result) {
					if (result == null) {
						refreshPages();
					} else {
						showWeatherError();
					}
				}
				
			}.execute(latitude, longitude);
		}
	}

	@Override
	public void showNoteTab() {
		// Changing tabs after onSaveInstanceState is skipped; onResume clears the flag again.
		if (stateSaved) return;
		selectTab(1);
	}
	
	/**
	 * Runs on the background thread: fetches current weather in metric units, stores the full
	 * record, then posts applyWeather to the UI thread. Any exception from the request or from
	 * storing is logged and returned rather than thrown.
	 */
	Exception queryWeather(float latitude, float longitude) {
		OWM client = new OWM("YOUR_OWM_API_KEY");
		client.setUnit(OWM.Unit.METRIC);
		CurrentWeather response;
		try {
			response = client.currentWeatherByCoords(latitude, longitude);
			saveWeatherToDiary(response);
			// The entry is edited and saved on the UI thread, so it takes the weather there too,
			// before onPostExecute; saveWeatherToDiary has already read every part applyWeather reads.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					applyWeather(response);
				}
			});
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return e;
		}
	}
	
	// Maps the OpenWeatherMap condition code of the first entry to the diary's weather index.
	void applyWeather(CurrentWeather response) {
		// Stays 0 when the list is empty, the first entry has no condition code, or the code is
		// not listed below; for example 804 gives 2, 511 gives 7 and 900 gives 0.
		int primary = 0;
		Main main = response.getMainData();
        if (main.hasTemp()) {
            memo.setTemperature(main.getTemp());
        }
        List<Weather> weather = response.getWeatherList();
        if (weather.size() > 0) {
	        Weather entry = weather.get(0);
	        if (entry.hasConditionId()) {
	        	switch (entry.getConditionId()) {
	        	case 800:
	        		primary = 1;
	        		break;
	        	case 801:
	        		primary = 8;
	        		break;
	        	case 802:
	        		primary = 9;
	        		break;
	        	case 803:
	        	case 804:
	        		primary = 2;
	        		break;
	        	case 200:
	        	case 201:
	        	case 202:
	        	case 210:
	        	case 211:
	        	case 212:
				case 221:
	        	case 230:
	            case 231:
	            case 232:
	                primary = 5;
	                break;
	        	case 300:
	        	case 301:
	        	case 302:
	            case 310:
	            case 311:
	            case 312:
	            case 313:
	            case 314:
	            case 321:
	            case 520:
	            case 521:
	            case 522:
	            case 531:
	                primary = 3;
	                break;
	            case 600:
	            case 601:
	            case 602:
	            case 611:
	            case 612:
	            case 615:
	            case 616:
	            case 620:
	            case 621:
	            case 622:
	                primary = 7;
	                break;
	            case 500:
	            case 501:
	            case 502:
	            case 503:
	            case 504:
	                primary = 4;
	                break;
	            case 511:
	                primary = 7;
	                break;
	            case 701:
	            case 711:
	            case 721:
	            case 731:
	            case 741:
	            case 751:
	            case 761:
	            case 762:
	            case 771:
	            case 781:
	                primary = 6;
	                break;
	            default:
	                primary = 0;
	                break;
	        	}
	        }
        }
        // Secondary and tertiary are always reset, so only primary carries the mapped value, and
        // the unforced check in fetchWeather treats the entry as having weather only when primary
        // is non-zero.
        memo.setWeatherPrimary(primary);
        memo.setWeatherSecondary(0);
        memo.setWeatherTertiary(0);
	}
	
	/**
	 * Builds a separate WeatherRecord from the response, copying each field only when the response
	 * reports it present and narrowing numbers to float. Only the first weather entry is read, and
	 * rain and snow need both the section and its three-hour value.
	 */
	void saveWeatherToDiary(CurrentWeather response) {
        Coord coord = response.getCoordData();
        Main main = response.getMainData();
        Wind wind = response.getWindData();
        Cloud clouds = response.getCloudData();
        List<Weather> weather = response.getWeatherList();
        Rain rain = response.getRainData();
        Snow snow = response.getSnowData();
        net.aksingh.owmjapis.model.param.System sys = response.getSystemData();

        WeatherRecord weatherRecord = new WeatherRecord();
        if (response.hasDateTime()) {
        	weatherRecord.setTime(response.getDateTime());
        }
        if (coord.hasLatitude()) {
            weatherRecord.setLatitude(coord.getLatitude().floatValue());
        }
        if (coord.hasLongitude()) {
            weatherRecord.setLongitude(coord.getLongitude().floatValue());
        }
        if (response.hasCityName()) {
        	weatherRecord.setName(response.getCityName()); 
        }
        if (main.hasTemp()) {
            weatherRecord.setTemp(main.getTemp().floatValue());
        }
        if (main.hasHumidity()) {
            weatherRecord.setHumidity(main.getHumidity().floatValue());
        }
        if (main.hasTempMin()) {
            weatherRecord.setTempMin(main.getTempMin().floatValue());
        }
        if (main.hasTempMax()) {
            weatherRecord.setTempMax(main.getTempMax().floatValue());
        }
        if (main.hasPressure()) {
            weatherRecord.setPressure(main.getPressure().floatValue());
        }
        if (wind.hasSpeed()) {
            weatherRecord.setWindSpeed(wind.getSpeed().floatValue());
        }
        if (wind.hasDegree()) {
            weatherRecord.setWindDeg(wind.getDegree().floatValue());
        }
        if (clouds.hasCloud()) {
        	weatherRecord.setCloudsAll(clouds.getCloud().floatValue());
        }
        if (weather.size() > 0) {
	        Weather entry = weather.get(0);
	        if (entry.hasConditionId()) {
	        	weatherRecord.setWeatherId(entry.getConditionId());
	        }
	        if (entry.hasMainInfo()) {
	        	weatherRecord.setWeatherMain(entry.getMainInfo());
	        }
	        if (entry.hasDescription()) {
	        	weatherRecord.setWeatherDesc(entry.getDescription());
	        }
	        if (entry.hasIconCode()) {
	        	weatherRecord.setWeatherIcon(entry.getIconCode());
	        }
        }
        if (response.hasRainData() && rain.hasPrecipVol3h()) {
        	weatherRecord.setRain3h(rain.getPrecipVol3h().floatValue());
        }
        if (response.hasSnowData() && snow.hasSnowVol3h()) {
            weatherRecord.setSnow3h(snow.getSnowVol3h().floatValue());
        }
        if (sys.hasSunriseDateTime()) {
            Date date = sys.getSunriseDateTime();
            weatherRecord.setSunrise(date);
        }
        if (sys.hasSunsetDateTime()) {
            Date date = sys.getSunsetDateTime();
            weatherRecord.setSunset(date);
        }
        DiaryStore store = new DiaryStore(this);
        store.saveWeather(weatherRecord);
	}
	
}
