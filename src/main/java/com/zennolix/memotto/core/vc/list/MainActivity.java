/*
 * Hosts the main screen: a drawer swaps a timeline (three modes), calendar or gallery fragment
 * into one container, beside the add-note, add-photo and next-page buttons, ads and a Google Map.
 * Fragments drive the map pins through the pin callbacks. showPage records the chosen page in
 * currentView and the preferences, and points fragmentListener at the new fragment so pager and
 * filter events reach the page shown. Photos come from the camera in onActivityResult or from a
 * Uri on the application object in onResume. Both are stored under the temporary name and opened
 * in editor mode 2.
 */
package com.zennolix.memotto.core.vc.list;

import com.zennolix.memotto.R;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.prefs.PrefsStore;

import com.zennolix.libs.app.ConfirmDialog;
import com.zennolix.libs0.lock.view.AdHelper;
import com.zennolix.libs0.p.widget.CCViewUtils;
import com.zennolix.libs0.p.widget.DrawerController;
import com.zennolix.libs0.p.widget.DrawerItem;
import com.zennolix.memotto.drawable.DrawableRes;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.MemottoAppBase;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.map.marker.MapPinController;
import com.zennolix.memotto.storage.StorageSettings;
import com.zennolix.memotto.storage.diary.DiaryEntry;
import com.zennolix.memotto.storage.diary.PhotoRecord;
import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.content.ContentRepository;
import com.zennolix.memotto.core.photoview.AboutActivity;
import com.zennolix.memotto.core.photoview.BaseFragment;
import com.zennolix.memotto.core.photoview.DiaryListCallbacks;
import com.zennolix.memotto.core.photoview.DiaryPageCallback;
import com.zennolix.memotto.core.photoview.MemottoActivity;
import com.zennolix.memotto.core.photoview.PermissionUtils;
import com.zennolix.memotto.core.vc.editor.EditDiaryActivity;
import com.zennolix.memotto.core.vc.etc.ConvertActivity;
import com.zennolix.memotto.core.vc.etc.MigrationActivity;
import com.zennolix.memotto.core.vc.etc.NewAppActivity;
import com.zennolix.memotto.core.vc.etc.SettingsActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.snackbar.Snackbar;

import de.cketti.library.changelog.ChangeLog;

import java.util.Date;

public class MainActivity extends MemottoActivity implements
        DrawerController.OnClickListener, DiaryListCallbacks, DiaryPageCallback,
        MapPinController.PinOperations, ConfirmDialog.Callback {
    /**
     * Bundle keys for the pending camera Uri and the page shown. They are written in
     * onSaveInstanceState and read in setupContent and onRestoreInstanceState.
     */
    private static final String STATE_IMAGE_URI = "imageUri";
    private static final String STATE_LAST_VIEW = "lastView";
    /**
     * Activity-result code for the camera. REQUEST_DELETE_DIARY comes back through onDialogResult
     * instead, so the two codes travel on separate paths.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int REQUEST_DELETE_DIARY = 1001;
    private View addNoteButton;
    private View nextPageButton;
    private View addPhotoButton;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Uri reserved before the camera is launched. It is put into the saved state so it survives if
     * the activity is recreated while the camera runs.
     */
    private Uri imageUri;
    /**
     * Set only once the map finishes loading asynchronously. Each pin method checks it for null
     * and does nothing until then.
     */
    private MapPinController mapController;
    /**
     * Drawer id of the page shown; ids that showPage does not recognise create no fragment.
     */
    private int currentView;
    /**
     * Page title; the drawer toggle puts it back into the action bar when the drawer closes.
     */
    private CharSequence title = "";

    /* callback of the shown page */
    private DiaryPageCallback fragmentListener = this;
    /**
     * Cached pager of the shown page. It is cleared whenever the drawer switches pages, so
     * showNextPage looks it up again in the new fragment's layout.
     */
    private ViewPager diaryPager;
    private AdView adView;

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);

        View warningView = findViewById(IdResources.warning);
        if (warningView != null) {
            warningView.setVisibility(View.GONE);
        }

        final ActionBar actionBar = getSupportActionBar();

        addNoteButton = findViewById(IdResources.add_note);
        nextPageButton = findViewById(IdResources.next_page);
        addPhotoButton = findViewById(IdResources.add_photo);

        drawerLayout = (DrawerLayout) findViewById(IdResources.drawer_layout);
        // As the drawer opens and closes, the toggle switches the action-bar title between the app
        // name and the page title and refreshes the options menu each time.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, StringIds.app_name, StringIds.app_name) {

            /* Shows the app name in the action bar. */
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);

                actionBar.setTitle(StringIds.app_name);
                supportInvalidateOptionsMenu();
            }

            /* Shows the current page title in the action bar. */
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                actionBar.setTitle(title);
                supportInvalidateOptionsMenu();
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerListener(drawerToggle);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(
                IdResources.map);
        // Until onMapReady runs, mapController is null and pin requests from the fragments are
        // dropped.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mapController = new MapPinController(MainActivity.this, googleMap);
            }
        });

        AppPreferences prefs = new AppPreferences(this);

        adView = (AdView) findViewById(IdResources.adView);
        InterstitialAd interstitialAd = new InterstitialAd(this);
        loadAds(adView, interstitialAd, prefs.isAdsEnabled());

        /* Decide initial fragment */
        if (savedInstanceState != null) {
            // A recreated activity reopens the page it last showed, falling back to the plain
            // timeline if the key is missing. A fresh start uses the configured start view.
            currentView = savedInstanceState.getInt(STATE_LAST_VIEW, IdResources.timeline);
        } else {
            currentView = prefs.getStartView();
        }

        /* Setup drawer */
        setupDrawer(drawerLayout, currentView);

        // The drawer's initial selection and the fragment shown both come from the same
        // currentView.
        showPage(currentView);

        PermissionUtils.hasStoragePermissions(this);

        /* showing what's new? */
        ChangeLog logger = new ChangeLog(this);
        if (logger.isFirstRun()) {
            logger.getLogDialog().show();
        }

        /* Migration */
        if (shouldMigrate()) {
            openMigration();
        }

        /* Google Drive scope warning */
        showDriveScopeWarning();
    }

    /**
     * First resets fragmentListener to this activity and the buttons to visible (the next-page
     * button per preference). Each page then hides what it does not use. An unrecognised id leaves
     * that reset state in place and commits no transaction.
     */
    private void showPage(int view) {
        AppPreferences prefs = new AppPreferences(this);
        BaseFragment fragment = null;
        Bundle args = null;

        currentView = view;
        fragmentListener = this;
        CCViewUtils.setVisibility(addNoteButton, View.VISIBLE);
        CCViewUtils.setVisibility(nextPageButton, prefs.isShowPageScrollButton() ? View.VISIBLE : View.GONE);
        CCViewUtils.setVisibility(addPhotoButton, View.VISIBLE);

        // The three timeline entries share one fragment class and differ only in the "mode"
        // argument: 0 for the plain timeline, 1 yearly, 2 monthly.
        if (view == IdResources.timeline) {
            prefs.setLastView(view);
            title = getString(StringIds.timeline);
            TimelineFragment f = new TimelineFragment();
            fragmentListener = f;
            fragment = f;
            args = new Bundle();
            args.putInt("mode", 0);
        } else if (view == IdResources.timeline_yearly) {
            prefs.setLastView(view);
            title = getString(StringIds.timeline_yearly);
            TimelineFragment f = new TimelineFragment();
            fragmentListener = f;
            fragment = f;
            args = new Bundle();
            args.putInt("mode", 1);
        } else if (view == IdResources.timeline_monthly) {
            prefs.setLastView(view);
            title = getString(StringIds.timeline_monthly);
            TimelineFragment f = new TimelineFragment();
            fragmentListener = f;
            fragment = f;
            args = new Bundle();
            args.putInt("mode", 2);
        } else if (view == IdResources.calendar) {
            prefs.setLastView(view);
            title = getString(StringIds.calendar);
            CalendarDiaryListFragment f = new CalendarDiaryListFragment();
            fragmentListener = f;
            fragment = f;
            // The calendar page hides the next-page button whatever the preference says.
            CCViewUtils.setVisibility(nextPageButton, View.GONE);
        } else if (view == IdResources.gallery) {
            prefs.setLastView(view);
            title = getString(StringIds.gallery);
            PhotoGridFragment f = new PhotoGridFragment();
            fragmentListener = f;
            fragment = f;
            // The gallery page hides all three buttons.
            CCViewUtils.setVisibility(addNoteButton, View.GONE);
            CCViewUtils.setVisibility(nextPageButton, View.GONE);
            CCViewUtils.setVisibility(addPhotoButton, View.GONE);
        }

        if (fragment != null) {
            if (args != null) {
                fragment.setArguments(args);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // replace removes the previous page's fragment from the container, so only one page is
            // attached at a time.
            transaction.replace(IdResources.container, fragment);
            transaction.commit();
        }
    }

    /**
     * When this holds, setupContent opens the migration screen.
     */
    private boolean shouldMigrate() {
        return !getMemottoApp().hasDiaries();
    }

    /**
     * Shows nothing unless Google Drive is in use and its permission has not been granted. The
     * snackbar stays until dismissed, and its action opens the settings.
     */
    private void showDriveScopeWarning() {
        PrefsStore settings = new StorageSettings(this);
        if (!settings.isUsingGoogleDrive()) {
            return;
        }
        if (settings.isDrivePermissionGranted()) {
            return;
        }

        // Ask the user to grant the Google Drive scope in the settings.
        Snackbar.make(adView,
                StringIds.msg_permit_google_drive_scope,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(StringIds.settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openSettings();
                    }
                }).show();
    }

    @Override
    public void onPositionSelected(int position) {
        // When no page fragment is set, fragmentListener is this activity, and the call lands in
        // its empty selectPage.
        fragmentListener.selectPage(position);
    }

    @Override
    public void onFilterChanged(Bundle bundle) {
        fragmentListener.restoreState(bundle);
    }

    /**
     * These empty methods are what pager and filter events reach while fragmentListener points at
     * this activity.
     */
    @Override
    public void restoreState(Bundle savedInstanceState) {}

    @Override
    public void selectPage(int page) {}

    private void openConvert() {
        Intent intent = new Intent(this, ConvertActivity.class);
        startActivity(intent);
    }

    private void openMigration() {
        Intent intent = new Intent(this, MigrationActivity.class);
        startActivity(intent);
    }

    private void loadAds(AdView adView, InterstitialAd interstitialAd, boolean isAdsEnabled) {
        AdHelper ads = new AdHelper();
        ads.showBanner(adView, isAdsEnabled);

        interstitialAd.setAdUnitId(getString(StringIds.ad_unit_id_interstitial));
        ads.showInterstitial(interstitialAd, isAdsEnabled);
    }

    /**
     * The five checkable items use the same ids that showPage and onClick test for. The items
     * after the divider open other screens or dialogs and are not checkable.
     */
    private void setupDrawer(DrawerLayout drawerLayout, int lastView) {
        ListView drawerListView = (ListView) findViewById(IdResources.left_drawer_list);
        DrawerController drawerController = new DrawerController(this, drawerLayout, drawerListView);

        drawerController.add(DrawerItem.checkable(IdResources.timeline, StringIds.timeline, DrawableRes.ic_timeline));
        drawerController.add(DrawerItem.checkable(IdResources.timeline_yearly, StringIds.timeline_yearly, DrawableRes.ic_timeline));
        drawerController.add(DrawerItem.checkable(IdResources.timeline_monthly, StringIds.timeline_monthly, DrawableRes.ic_timeline));
        drawerController.add(DrawerItem.checkable(IdResources.calendar, StringIds.calendar, DrawableRes.ic_calendar));
        drawerController.add(DrawerItem.checkable(IdResources.gallery, StringIds.gallery, DrawableRes.ic_photo_camera));
        drawerController.add(DrawerItem.divider());
        drawerController.add(DrawerItem.uncheckable(IdResources.export, StringIds.convert));
        drawerController.add(DrawerItem.uncheckable(IdResources.settings, StringIds.settings));
        drawerController.add(DrawerItem.uncheckable(IdResources.about, StringIds.about));
        drawerController.add(DrawerItem.uncheckable(IdResources.changelog, StringIds.changelog));
        drawerController.add(DrawerItem.uncheckable(IdResources.new_app, StringIds.new_app));
        drawerController.setOnClickListener(this);
        drawerController.setInitSelection(lastView);
    }

    @Override
    public void onClick(DrawerItem item) {
        int id = item.getId();

        // Page ids switch the fragment and clear the cached pager, because the old pager belonged
        // to the replaced fragment.
        if (id == IdResources.timeline
                || id == IdResources.timeline_yearly
                || id == IdResources.timeline_monthly
                || id == IdResources.calendar
                || id == IdResources.gallery) {
            showPage(id);
            diaryPager = null;
        } else if (id == IdResources.export) {
            openConvert();
        } else if (id == IdResources.settings) {
            openSettings();
        } else if (id == IdResources.about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } else if (id == IdResources.changelog) {
            ChangeLog logger = new ChangeLog(this);
            logger.getFullLogDialog().show();
        } else if (id == IdResources.new_app) {
            Intent intent = new Intent(this, NewAppActivity.class);
            startActivity(intent);
        }
    }

    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    public void onClickNextPage(View v) {
        showNextPage();
    }

    public void onClickAddNote(View view) {
        // Mode 1 with the temporary name; openEditor clears any earlier temporary diary before
        // starting the editor.
        openEditor(1, "*tmp*");
    }

    public void onClickAddPhoto(View view) {
        // Check permission.
        if (!PermissionUtils.hasPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        ContentRepository repo = new ContentRepository(this);
        // The returned Uri is where the capture is written. It is kept so onActivityResult can
        // resolve or delete it.
        imageUri = repo.startImageCapture(this, REQUEST_IMAGE_CAPTURE);
    }

    /* Scrolls the shown page of the diary pager forward, if there is one. */
    void showNextPage() {
        // Looked up on first use after each page switch. If the layout has no diary_pager, it
        // stays null and the tap does nothing.
        if (diaryPager == null) {
            diaryPager = (ViewPager) findViewById(IdResources.diary_pager);
        }
        ViewPager pager = diaryPager;
        if (pager != null) {
            ((TimelineFragment.DiaryPagerAdapter) pager.getAdapter()).getPrimaryFragment().scrollPage();
        }
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Bundle data) {
        // Only a confirmed delete acts. A bundle missing "rowId" reads as 0 through
        // Bundle.getLong.
        if (requestCode == REQUEST_DELETE_DIARY) {
            if (resultCode == Activity.RESULT_OK) {
                Long rowId = data.getLong("rowId");
                ContentRepository repo = new ContentRepository(this);
                repo.deleteDiary(rowId);

                Toast.makeText(this, StringIds.message_deleted, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDialogAction(int requestCode, Bundle data) {
        // nop.
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncs the toggle icon with the drawer state once the layout has been restored; the
        // toggle stays null when setupContent was skipped for authentication.
        if (drawerToggle != null)
            drawerToggle.syncState();

        // The title chosen by showPage during setupContent is applied here, once creation has
        // finished.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // The hardware menu key opens or closes the drawer, and the event is consumed.
                toggleDrawer();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results that PermissionUtils handles stop here; all others go to the superclass.
        if (PermissionUtils.onRequestPermissionsResult(this, getPackageName(), requestCode, permissions, grantResults)) {
            return;
        }


        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_IMAGE_CAPTURE:
                // On cancel or failure, the entry reserved for the capture is deleted and the Uri
                // forgotten, so nothing is saved or opened.
                if (resultCode != Activity.RESULT_OK) {
                    // Clear image Uri.
                    if (imageUri != null) {
                        getContentResolver().delete(imageUri, null, null);
                        imageUri = null;
                    }

                    return;
                }

                // Refresh Uri with result.
                ContentRepository repo = new ContentRepository(this);
                // imageUri is replaced by the Uri that resolveCaptureResult derives from the
                // result data and the Uri reserved before launch.
                imageUri = repo.resolveCaptureResult(resultCode, data, imageUri);

                // Store the photo to edit.
                String photoId = saveTemporaryPhoto(imageUri);
                // Cleared once the photo is copied, so a later save of instance state does not
                // carry a consumed Uri.
                imageUri = null;

                openEditor(2, photoId);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Both keys are optional; the image Uri is written only while a capture is pending.
        if (savedInstanceState.containsKey(STATE_IMAGE_URI)) {
            imageUri = savedInstanceState.getParcelable(STATE_IMAGE_URI);
        }
        if (savedInstanceState.containsKey(STATE_LAST_VIEW)) {
            currentView = savedInstanceState.getInt(STATE_LAST_VIEW);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (imageUri != null) {
            outState.putParcelable(STATE_IMAGE_URI, imageUri);
        }
        outState.putInt(STATE_LAST_VIEW, currentView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // adView stays null when setupContent was skipped for authentication.
        if (adView != null)
            adView.resume();

        // While authentication is needed, no incoming Uri is processed, and it stays on the
        // application object for a later resume.
        if (needsAuth()) {
            return;
        }

        MemottoAppBase mk = getMemottoApp();
        Uri uri = mk.getUri();
        if (uri == null) {
            return;
        }

        // The Uri is cleared only after the editor has been started. A SecurityException skips
        // that step, so the same Uri is tried again on the next resume.
        try {
            openEditor(2,
                    saveTemporaryPhoto(uri));
            mk.setUri(null);
        } catch (SecurityException e) {
            // Missing read/write permission to the Uri.
        }
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    private void openEditor(int mode, String photoId) {
        MemottoAppBase mk = getMemottoApp();
        // The editing flag is set on the application object before any editor mode starts.
        mk.setEditing(true);

        // Mode 2 comes from the photo paths, which have just stored a photo under the temporary
        // name. Other modes start from a cleared temporary diary.
        if (mode != 2) {
            ContentRepository repo = new ContentRepository(this);
            repo.deleteTemporaryDiary();
        }

        Intent intent = new Intent(this, EditDiaryActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("photo_id", photoId);
        startActivity(intent);
    }

    /**
     * Copies the image into the store at the configured size under the temporary diary name, adds
     * its thumbnail, and returns the photo's record id, which serves as the photo id.
     */
    String saveTemporaryPhoto(Uri uri) {
        AppPreferences prefs = new AppPreferences(this);

        // save the photo.
        String pictSize = prefs.getPictSize();
        ContentRepository repo = new ContentRepository(this);
        PhotoRecord photo = repo.savePhoto(uri, "*tmp*",
                new Date(), pictSize);
        // The record id is both the return value and the key that the thumbnail below is saved
        // under, together with the time recorded on the photo.
        String photoId = photo.getRecordId();

        // create and save thumbnail image.
        repo.saveThumbnail(uri, photoId, photo.getTime());

        return photoId;
    }

    @Override
    public void updateCursorPins(Cursor cursor,
                                 GoogleMap.OnInfoWindowClickListener listener) {
        // Pins are drawn only while the page container exists and the map is ready; otherwise the
        // request is dropped. The update methods refresh pins through the controller, while the
        // show methods toggle them.
        View mapContainer = findViewById(IdResources.container);
        if (mapContainer == null) {
            return;
        }

        MapPinController mpv = mapController;
        if (mpv == null) {
            return;
        }

        mpv.refreshCursorPins(mapContainer, cursor, listener);
    }

    @Override
    public void showCursorPins(Cursor cursor,
                               GoogleMap.OnInfoWindowClickListener listener) {
        View mapContainer = findViewById(IdResources.container);
        if (mapContainer == null) {
            return;
        }

        // Same guards as updateCursorPins, but the cursor's pins are toggled instead of refreshed.
        MapPinController mpv = mapController;
        if (mpv == null) {
            return;
        }

        mpv.toggleCursorPins(mapContainer, cursor, listener);
    }

    @Override
    public void showRecordPin(DiaryEntry diary,
                              GoogleMap.OnInfoWindowClickListener listener) {
        View mapContainer = findViewById(IdResources.container);
        if (mapContainer == null) {
            return;
        }

        // A single diary entry's pin is toggled, under the same container and map guards.
        MapPinController mpv = mapController;
        if (mpv == null) {
            return;
        }

        mpv.toggleRecordPin(mapContainer, diary, listener);
    }

    @Override
    public void updateRecordPin(DiaryEntry diary,
                                GoogleMap.OnInfoWindowClickListener listener) {
        View mapContainer = findViewById(IdResources.container);
        if (mapContainer == null) {
            return;
        }

        // Refreshes the single diary entry's pin, under the same guards as the other pin methods.
        MapPinController mpv = mapController;
        if (mpv == null) {
            return;
        }

        mpv.refreshRecordPin(mapContainer, diary, listener);
    }

    @Override
    public Integer findPinIndex(String photoId) {
        // Returns null while the map is not ready, so callers must accept a null index.
        MapPinController mpv = mapController;
        if (mpv == null) {
            return null;
        }

        return mpv.getPinIndex(photoId);
    }
}
