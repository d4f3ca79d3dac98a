/*
 * Hosts the editor for one diary entry in three swipeable tabs (location, note, photos) and acts
 * as the SyncController through which those tabs read the entry and change its photos, location
 * and weather. At startup it loads the entry by row id, or creates one, and gathers photo ids both
 * from the entry and from the "*tmp*" pool. Location results arrive through LocationCallback and
 * are reverse-geocoded into the entry. They then start a background weather fetch, whose result is
 * stored as a separate weather row and folded into the entry on the main thread. Removed photo ids
 * stay in memory and reach the repository only on save. Leaving through back or home asks whether
 * to save, discard or keep editing.
 */
package com.zennolix.memotto.core.vc.editor;

import com.zennolix.memotto.R;
import com.zennolix.memotto.drawable.StringIds;
import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import app.helper.LocationFetcher;

import com.zennolix.libs0.p.widget.CCViewUtils;
import com.zennolix.libs0.p.widget.KeyboardUtils;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.LayoutResources;
import net.aksingh.owmjapis.core.OWM;
import net.aksingh.owmjapis.model.CurrentWeather;
import net.aksingh.owmjapis.model.param.Cloud;
import net.aksingh.owmjapis.model.param.Coord;
import net.aksingh.owmjapis.model.param.Main;
import net.aksingh.owmjapis.model.param.Rain;
import net.aksingh.owmjapis.model.param.Snow;
import net.aksingh.owmjapis.model.param.Weather;
import net.aksingh.owmjapis.model.param.Wind;
import com.zennolix.memotto.storage.diary.DiaryEntry;
import com.zennolix.memotto.storage.diary.PhotoRecord;
import com.zennolix.memotto.storage.diary.WeatherRecord;
import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.content.ContentRepository;
import com.zennolix.memotto.core.content.SyncController;
import com.zennolix.memotto.core.photoview.BundleUtils;
import com.zennolix.memotto.core.photoview.MemottoActivity;
import com.zennolix.memotto.core.photoview.PermissionUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditDiaryActivity extends MemottoActivity implements SyncController, ViewPager.OnPageChangeListener, LocationFetcher.LocationCallback {

    private ViewPager pager;

    /**
     * The three tab fragments serve both as the adapter's pages and, through editorPages, as the
     * targets of refreshPages and onPageSelected.
     */
    private MapFragment locationPage;
    private DiaryEditFragment notePage;
    private PhotoEditFragment photoPage;
    /**
     * Kept in the same order as the adapter's tabs (location 0, note 1, photos 2), because
     * onPageSelected matches list position to page index.
     */
    private List<EditorPage> editorPages;

    private AppPreferences prefs;
    private LocationFetcher locationTracker;
    /**
     * True while a location result is pending; onPause and onResume use it to stop and restart the
     * request, and onLocation clears it.
     */
    private boolean waitingForLocation;

    /**
     * The entry being edited, shared with the tabs through getDiary; saveDiary replaces it with
     * the object the repository returns.
     */
    private DiaryEntry diary;
    /**
     * Row id taken from the intent's "_id" extra; null means a new entry, and it is passed
     * unchanged to the repository on save.
     */
    private Long diaryId;
    /**
     * Ids stored under the entry's record id plus those in the "*tmp*" pool; reloaded after each
     * add or rotate.
     */
    private ArrayList<String> loadedPhotoIds;
    /**
     * Photo ids deleted, or replaced by a rotated copy; getPhotoIds hides them and saveDiary
     * passes them to the repository, which deletes them. May hold duplicates.
     */
    private ArrayList<String> removedPhotoIds;
    /**
     * Set after onSaveInstanceState so showNoteTab() stops forcing the note tab; cleared again on
     * restore and on resume.
     */
    private boolean stateSaved;

    /**
     * Save stores the entry and finishes with RESULT_OK, and Discard deletes the temporary diary
     * and finishes with RESULT_CANCELED. Cancel, or tapping outside since the dialog is
     * cancelable, only closes the dialog and editing goes on.
     */
    private void showSaveConfirmation()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( StringIds.dlg_ttl_save_confirmation );
        builder.setMessage( StringIds.dlg_msg_save_confirmation );
        builder.setIcon( android.R.drawable.ic_dialog_alert );
        builder.setCancelable( true );

        builder.setPositiveButton( StringIds.dlg_btn_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                saveAndExit();
            }
        } );

        builder.setNeutralButton( StringIds.dlg_btn_discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                discardAndExit();
            }
        } );

        builder.setNegativeButton( android.R.string.cancel, null );
        builder.show();
    }

    private void discardAndExit()
    {
        deleteTemporaryDiary();
        setResult( Activity.RESULT_CANCELED );
        finish();
    }

    private void saveAndExit()
    {
        saveDiary();
        setResult( Activity.RESULT_OK );
        finish();
    }

    /**
     * The index follows the tab order set in setupContent: 0 location, 1 note, 2 photos.
     */
    private void selectPage( int index )
    {
        pager.setCurrentItem( index );
    }

    @Override
    public void setupContent( Bundle savedInstanceState )
    {
        setContentView( R.layout.activity_edit_diary );

        prefs = new AppPreferences( this );

        // The tracker must exist before loadDiary below, because loadOrCreateDiary may start
        // locating at once for a new entry.
        locationTracker = new LocationFetcher( this, this );
        waitingForLocation = false;
        stateSaved = false;

        Intent intent = getIntent();
        int mode = intent.getIntExtra( "mode", 1 );
        String activePhotoId = intent.getStringExtra( "photo_id" );
        Bundle b = intent.getExtras();
        // Read from the intent only while still unset; a null id makes loadDiary create a new
        // entry.
        if ( diaryId == null )
        {
            diaryId = BundleUtils.getLongOrNull( b, "_id" );
        }

        diary = loadDiary( diaryId, activePhotoId );
        // Built from the loaded entry's record id, so it must come after loadDiary; the removal
        // list starts empty for each editing session.
        loadedPhotoIds = loadPhotoIds( diary.getRecordId() );
        removedPhotoIds = new ArrayList<String>();

        pager = (ViewPager)findViewById( IdResources.pager );
        PagerTabStrip pagerTabStrip = (PagerTabStrip)findViewById( IdResources.pager_tab_strip );
        EditorPagerAdapter pagerAdapter = new EditorPagerAdapter( getSupportFragmentManager() );

        locationPage = new MapFragment();
        notePage = new DiaryEditFragment();
        photoPage = new PhotoEditFragment();

        // The order of these calls sets the page indices that editorPages and selectPage depend
        // on.
        pagerAdapter.addTab( getString( StringIds.tab_location ), locationPage ); // 0
        pagerAdapter.addTab( getString( StringIds.tab_note ), notePage );         // 1
        pagerAdapter.addTab( getString( StringIds.tab_photos ), photoPage );      // 2

        pager.setAdapter( pagerAdapter );
        pager.setOnPageChangeListener( this );
        pagerTabStrip.setDrawFullUnderline( true );

        pagerTabStrip.setTabIndicatorColor( CCViewUtils.getThemeTypedColor( this, R.attr.ccColorAccent ) );

        editorPages = new ArrayList<>();
        editorPages.add( locationPage );
        editorPages.add( notePage );
        editorPages.add( photoPage );

        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        // Mode defaults to 1, the note tab, and 2 opens photos; any other value leaves the pager
        // on the page it started on.
        switch ( mode )
        {
            case 1:
                selectPage( 1 );
                break;
            case 2:
                selectPage( 2 );
                break;

        }
    }

    /**
     * Forces a fresh fetch even if the entry already has weather; coordinates stay NaN until a
     * location is known, and in that case the user is told one is needed.
     */
    @Override
    public void refreshWeather()
    {
        DiaryEntry status = getDiary();
        double lat = status.getLatitude();
        double lng = status.getLongitude();
        if ( !Double.isNaN( lat ) && !Double.isNaN( lng ) )
            updateWeather( lat, lng, true );
        else
            showNeedLocation();
    }

    /**
     * Without fine-location permission it returns silently. Otherwise it shows the location tab
     * and requests a location only when a coordinate is still NaN. The flag is raised before
     * starting so that onPause and onResume can stop and restart the request.
     */
    @Override
    public void locate()
    {
        if ( !PermissionUtils.hasPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) )
            return;

        selectPage( 0 );
        DiaryEntry status = getDiary();
        if ( !Double.isNaN( status.getLatitude() ) && !Double.isNaN( status.getLongitude() ) )
            return;

        waitingForLocation = true;
        if ( !locationTracker.startLocating() )
        {
            // failed to start location
            showLocationUpdateFailed();
        }
    }

    /**
     * Pushes the same entry object into every tab; called after a location result and after a
     * successful weather fetch.
     */
    @Override
    public void refreshPages()
    {
        for ( EditorPage page : editorPages )
        {
            page.setDiary( diary );
        }
    }

    @Override
    public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
    {
    }

    /**
     * Hides the keyboard, then marks as active the one tab whose list position equals the selected
     * index and marks every other tab inactive.
     */
    @Override
    public void onPageSelected( int index )
    {
        KeyboardUtils.hideKeyboard( this );

        int tabno = 0;
        for ( EditorPage page : editorPages )
        {
            page.setActive( tabno == index );

            ++tabno;
        }
    }

    @Override
    public void onPageScrollStateChanged( int state )
    {
    }

    /**
     * Saves without asking, the same as the save menu action.
     */
    public void onClickDone( View view )
    {
        saveAndExit();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( LayoutResources.edit_diary, menu );
        return super.onCreateOptionsMenu( menu );
    }

    /**
     * The back key is consumed here, so it never reaches the default handling; the save dialog
     * decides whether the activity finishes.
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        switch ( keyCode )
        {
            case KeyEvent.KEYCODE_BACK:
            {
                showSaveConfirmation();
                return true;
            }
        }

        return super.onKeyDown( keyCode, event );
    }

    /**
     * Home (up) asks first, just as back does; the save action skips the dialog.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int id = item.getItemId();

        if ( id == android.R.id.home )
        {
            showSaveConfirmation();
            return true;
        }

        if ( id == IdResources.action_save )
        {
            saveAndExit();
            return true;
        }

        return super.onOptionsItemSelected( item );
    }

    /**
     * Suspends a pending location request while paused; onResume restarts it if the flag is still
     * set.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if ( waitingForLocation )
        {
            locationTracker.stopLocating();
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
        stateSaved = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        stateSaved = false;
        if ( waitingForLocation )
        {
            locationTracker.startLocating();
        }
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // keeps showNoteTab() from switching the page after a state save
        stateSaved = true;
    }

    /**
     * Marks the activity visible to the base class's visibility tracker between onStart and
     * onStop.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        getVisibilityTracker().setVisible( true );
    }

    @Override
    public void onStop()
    {
        super.onStop();
        getVisibilityTracker().setVisible( false );
    }

    void deleteTemporaryDiary()
    {
        ContentRepository repository = new ContentRepository( this );
        repository.deleteTemporaryDiary();
    }

    /**
     * Only the entry object is replaced after the save; diaryId keeps its earlier value, including
     * null for a new entry.
     */
    void saveDiary()
    {
        ContentRepository repository = new ContentRepository( this );
        diary.setDirtyFlag( 1 );
        diary = repository.saveDiary( diaryId, diary, removedPhotoIds );
    }

    void showLocationUpdateFailed()
    {
        showErrorRes( StringIds.message_cannot_update_location );
    }

    void showNeedLocation()
    {
        showErrorRes( StringIds.message_need_location );
    }

    void showWeatherError()
    {
        showErrorRes( StringIds.message_cannot_get_weather_info );
    }

    /* LocationCallback */
    @Override
    public void onLocation( Double latitude, Double longitude )
    {
        // The flag is cleared before stopping, so a later onResume does not restart the request.
        // The address comes from reverse geocoding in the locale set in preferences. Weather is
        // fetched only if the entry has none yet, and the tabs get the new location right away,
        // before the weather arrives.
        DiaryEntry data = getDiary();
        waitingForLocation = false;
        locationTracker.stopLocating();

        String address = LocationFetcher.reverseGeocode( new Geocoder( this, prefs.getLocale() ), latitude, longitude );
        data.setLocation( address );
        data.setLatitude( latitude );
        data.setLongitude( longitude );

        updateWeather( latitude, longitude, false );
        refreshPages();
    }
    /* LocationCallback */

    @Override
    public void showNoteTab()
    {
        if ( stateSaved )
        {
            return;
        }

        selectPage( 1 );
    }

    /* SyncController */
    @Override
    public DiaryEntry getDiary()
    {
        return diary;
    }


    @Override
    public String addPhoto( Uri imageUri )
    {
        // New photos join the "*tmp*" pool, stamped with the current time and saved with the
        // picture size from preferences. Reloading the ids afterwards makes getPhotoIds include
        // the new photo.
        ContentRepository repository = new ContentRepository( this );
        String pictSize = prefs.getPictSize();

        PhotoRecord photo = repository.savePhoto( imageUri, "*tmp*", new Date(), pictSize );
        repository.saveThumbnail( imageUri, photo.getRecordId(), photo.getTime() );

        loadedPhotoIds = loadPhotoIds( diary.getRecordId() );

        return photo.getRecordId();
    }

    /**
     * Rotates into a new "*tmp*" photo and records the source id as removed, so getPhotoIds
     * hides the original and lists the rotated copy.
     */
    @Override
    public String rotatePhoto( String photoId, int rot )
    {
        ContentRepository repository = new ContentRepository( this );
        PhotoRecord newPhoto = repository.rotatePhoto( photoId, rot, "*tmp*" );
        removedPhotoIds.add( photoId );
        repository.createThumbnail( newPhoto );

        // The reload picks up the rotated copy, which was saved under "*tmp*".
        loadedPhotoIds = loadPhotoIds( diary.getRecordId() );

        return newPhoto.getRecordId();
    }

    /**
     * Storage is not touched here. A discard never passes these ids on, because only saveDiary
     * hands the list to the repository.
     */
    @Override
    public void deletePhotos( ArrayList<String> ids )
    {
        removedPhotoIds.addAll( ids );
    }

    /**
     * Loaded ids minus removed ids, order kept. The contains check is linear, so cost grows with
     * both list sizes.
     */
    @Override
    public ArrayList<String> getPhotoIds()
    {
        ArrayList<String> ids = new ArrayList<>();
        for ( String id : loadedPhotoIds )
        {
            if ( !removedPhotoIds.contains( id ) )
            {
                ids.add( id );
            }
        }
        return ids;
    }
    /* SyncController */

    DiaryEntry loadDiary( Long rowId, String photoId )
    {
        DiaryEntry entry;
        if ( rowId == null )
        {
            entry = loadOrCreateDiary( photoId );
        }
        else
        {
            ContentRepository repository = new ContentRepository( this );
            entry = repository.findDiary( rowId );
            if ( entry == null )
            {
                entry = loadOrCreateDiary( photoId );
            }
        }

        return entry;
    }

    /**
     * Starts with the photos stored under the given id, then appends the "*tmp*" pool unless that
     * is the id itself, so the pool is never collected twice.
     */
    ArrayList<String> loadPhotoIds( String diaryId )
    {
        ArrayList<String> ids = new ArrayList<>();
        ContentRepository repository = new ContentRepository( this );
        repository.collectPhotoNames( ids, diaryId );

        // даже если просматривается дневник на существующую дату, мне нужно получить все фотки из темповой
        if ( !diaryId.equals( "*tmp*" ) )
        {
            repository.collectPhotoNames( ids, "*tmp*" );
        }

        return ids;
    }

    /**
     * When opened from a stored photo (an id other than "*tmp*"), the new entry takes that photo's
     * time and coordinates and no location is requested. Otherwise a location request starts at
     * once and onLocation fills in the entry later.
     */
    DiaryEntry loadOrCreateDiary( String photoId )
    {
        ContentRepository repository = new ContentRepository( this );
        DiaryEntry entry = repository.createDiary();
        if ( !photoId.equals( "*tmp*" ) )
        {
            PhotoRecord photo = repository.queryPhoto( photoId, new String[]{ "time", "latitude", "longitude", "altitude" } );
            entry.setTime( photo.getTime() );
            entry.setLatitude( photo.getLatitude() );
            entry.setLongitude( photo.getLongitude() );
            entry.setAltitude( photo.getAltitude() );
        }
        else
        {
            waitingForLocation = true;
            locationTracker.startLocating();
        }

        return entry;
    }

    /**
     * Unless forced, any non-zero weather slot counts as existing weather and the fetch is
     * skipped; for example, weather1 = 0 and weather2 = 3 with force false returns at once. The
     * network call runs in an AsyncTask, and onPostExecute refreshes the tabs on success or shows
     * an error.
     */
    void updateWeather( double latitude, double longitude, boolean force )
    {
        if ( !force && ( diary.getWeather1() != 0 || diary.getWeather2() != 0 || diary.getWeather3() != 0 ) )
            return;

        new AsyncTask<Double, Void, Exception>() {
            @Override
            protected Exception doInBackground( Double... params )
            {
                double lat = params[0];
                double lng = params[1];
                // The coordinates are narrowed to float for the weather client.
                return fetchWeather( (float)lat, (float)lng );
            }

            @Override
            protected void onPostExecute( Exception e )
            {
                if ( e == null )
                {
                    refreshPages();
                }
                else
                {
                    showWeatherError();
                }
            }
        }.execute( latitude, longitude );
    }

    /**
     * Errors are returned rather than thrown so onPostExecute can show a message on the main
     * thread. Runs on the background thread and writes a weather row; the diary, which is edited
     * and saved on the main thread, takes the weather there, before onPostExecute.
     */
    Exception fetchWeather( float latitude, float longitude )
    {
        OWM c = new OWM( "YOUR_OPENWEATHERMAP_API_KEY" );
        // Metric units make temperatures come back in degrees Celsius.
        c.setUnit( OWM.Unit.METRIC );

        CurrentWeather currentWeather;
        try
        {
            currentWeather = c.currentWeatherByCoords( latitude, longitude );
            // The weather row is written from this background thread before the entry itself is
            // updated.
            saveWeatherToDiary( currentWeather );
            runOnUiThread( new Runnable() {
                @Override
                public void run()
                {
                    applyWeatherData( currentWeather );
                }
            } );
            return null;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return e;
        }
    }

    /**
     * Runs on the main thread. Sets the temperature only when the response has one, turns the
     * first condition id into an icon number, and always resets the other two weather slots to 0.
     */
    void applyWeatherData( CurrentWeather currentWeather )
    {
        Main main = currentWeather.getMainData();
        if ( main.hasTemp() )
        {
            diary.setTemperature( main.getTemp() );
        }

        List<Weather> weatherSpec = currentWeather.getWeatherList();
        int weatherIcon = 0;
        if ( weatherSpec.size() > 0 )
        {
            Weather w = weatherSpec.get( 0 );
            if ( w.hasConditionId() )
            {
                int weatherId = w.getConditionId();
                // Condition ids are grouped into icon numbers, and ids not listed, or a missing
                // condition, leave 0. For example, 803 gives 2; 511 joins the snow group and gives
                // 7; 520 joins the 3xx group and gives 3, not the 4 that 500 to 504 give.
                switch ( weatherId )
                {
                    case 200: case 201: case 202:
                    case 210: case 211: case 212:
                    case 221:
                    case 230: case 231: case 232:
                        weatherIcon = 5;
                        break;

                    case 300: case 301: case 302:
                    case 310: case 311: case 312: case 313: case 314: case 321:
                    case 520: case 521: case 522: case 531:
                        weatherIcon = 3;
                        break;

                    case 500: case 501: case 502: case 503: case 504:
                        weatherIcon = 4;
                        break;

                    case 511:
                    case 600: case 601: case 602:
                    case 611: case 612: case 615: case 616:
                    case 620: case 621: case 622:
                        // snow;
                        weatherIcon = 7;
                        break;

                    case 701: case 711: case 721: case 731: case 741: case 751: case 761: case 762: case 771: case 781:
                        weatherIcon = 6;
                        break;

                    case 800:
                        weatherIcon = 1;
                        break;

                    case 801:
                        weatherIcon = 8;
                        break;

                    case 802:
                        weatherIcon = 9;
                        break;

                    case 803: case 804:
                        weatherIcon = 2;
                        break;
                }
            }
        }
        diary.setWeather1( weatherIcon );
        diary.setWeather2( 0 );
        diary.setWeather3( 0 );
    }

    /**
     * Despite its name, it leaves the entry object untouched: it builds a separate weather row
     * linked by the entry's record id and saves it through the repository. Each field is copied
     * only when the response has it, so absent values keep whatever the new record starts with.
     */
    void saveWeatherToDiary( CurrentWeather currentWeather )
    {
        Coord coordInstance = currentWeather.getCoordData();
        Main main = currentWeather.getMainData();
        Wind wind = currentWeather.getWindData();
        Cloud clouds = currentWeather.getCloudData();
        List<Weather> weatherSpec = currentWeather.getWeatherList();
        Rain rain = currentWeather.getRainData();
        Snow snow = currentWeather.getSnowData();
        net.aksingh.owmjapis.model.param.System sys = currentWeather.getSystemData();

        WeatherRecord weather = new WeatherRecord();
            weather.setDiaryId( diary.getRecordId() );

            // Times are stored as epoch milliseconds from Date.getTime.
            if( currentWeather.hasDateTime() ) weather.setTime( currentWeather.getDateTime().getTime() );
            if ( coordInstance.hasLatitude() ) weather.setLatitude( coordInstance.getLatitude() );
            if ( coordInstance.hasLongitude() ) weather.setLongitude( coordInstance.getLongitude() );

            // location
            if ( currentWeather.hasCityName())  weather.setName(currentWeather.getCityName() );

        // main
            if( main.hasTemp() ) weather.setTemp( main.getTemp().floatValue() );
            if( main.hasHumidity() ) weather.setHumidity( main.getHumidity().floatValue() );
            if( main.hasTempMin() ) weather.setTempMin( main.getTempMin().floatValue() );
            if( main.hasTempMax() ) weather.setTempMax( main.getTempMax().floatValue() );
            if( main.hasPressure() ) weather.setPressure( main.getPressure().floatValue() );

            if( wind.hasSpeed() ) weather.setWindSpeed( wind.getSpeed().floatValue() );
            if( wind.hasDegree() ) weather.setWindDeg( wind.getDegree().floatValue() );

            if( clouds.hasCloud() ) weather.setCloudsAll( clouds.getCloud().floatValue() );

            if ( weatherSpec.size() > 0 )
            {
                Weather w = weatherSpec.get( 0 );
                if ( w.hasConditionId() )
                {
                    weather.setWeatherId( w.getConditionId() );
                }
                if ( w.hasMainInfo() )
                {
                    weather.setWeatherMain( w.getMainInfo() );
                }
                if ( w.hasDescription())
                {
                    weather.setWeatherDesc( w.getDescription() );
                }
                if ( w.hasIconCode() )
                {
                    weather.setWeatherIcon( w.getIconCode() );
                }
                //more than one can exist in the list
            }
            // Rain and snow are copied only when the response has both the data block and its
            // three-hour volume.
            if ( currentWeather.hasRainData() && rain.hasPrecipVol3h() ) weather.setRain3h( rain.getPrecipVol3h().floatValue() );
            if ( currentWeather.hasSnowData() && snow.hasSnowVol3h() ) weather.setSnow3h( snow.getSnowVol3h().floatValue() );

            if( sys.hasSunriseDateTime() )
            {
                Date date = sys.getSunriseDateTime();
                weather.setSunrise( date.getTime() );
            }

            if( sys.hasSunsetDateTime() )
            {
                Date date = sys.getSunsetDateTime();
                weather.setSunset( date.getTime() );
            }

            // Flagged with 1, the same value saveDiary sets on the entry.
            weather.setDirtyFlag( 1 );

        ContentRepository repo = new ContentRepository( this );
        repo.saveWeather( weather );
    }

    /**
    * Pager adapter that holds the editor tabs and their titles.
    */
    class EditorPagerAdapter extends FragmentPagerAdapter
    {
        private List<String> tabTitles = new ArrayList<>();
        private List<Fragment> tabFragments = new ArrayList<>();

        public EditorPagerAdapter( FragmentManager fm )
        {
            super( fm );
        }

        @Override
        public int getCount() { return tabFragments.size(); }

        /**
         * Returns the prebuilt instances rather than creating new ones, so the adapter and
         * editorPages share the same fragments.
         */
        @Override
        public Fragment getItem( int position )
        {
            // getItem is called to instantiate the fragment for the given page.
            return tabFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle( int position )
        {
            return tabTitles.get( position );
        }

        /**
         * Titles and fragments are kept in two parallel lists, and the call order sets each page's
         * index.
         */
        public void addTab( String title, Fragment fragment )
        {
            tabTitles.add( title );
            tabFragments.add( fragment );
        }
    }
}
