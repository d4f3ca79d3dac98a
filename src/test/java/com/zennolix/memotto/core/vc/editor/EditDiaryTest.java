/*
 * Robolectric tests drive the diary editor the way a user would. They build it from an intent,
 * type into its body field, pick values in its dialogs, and feed it locations, photos and weather
 * replies. Then they press the save menu item and read the stored result back through the content
 * resolver or ContentRepository. Several tests also open the viewer activity on the stored entry
 * to check what it shows. The private helpers share main-looper idling, dialog clicking and row
 * counting, so each test reads as a sequence of taps, and checks such as exactly one diary row
 * assume each test starts from an empty store.
 */
package com.zennolix.memotto.core.vc.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import com.zennolix.memotto.core.content.ContentRepository;
import com.zennolix.memotto.core.content.DiaryStoreTest;
import com.zennolix.memotto.core.content.DisplayFormatter;
import com.zennolix.memotto.core.content.MemottoProvider.Table;
import com.zennolix.memotto.core.vc.list.MainActivity;
import com.zennolix.memotto.core.vc.viewer.ViewDiaryActivity;
import com.zennolix.memotto.drawable.DrawableRes;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.storage.diary.DiaryEntry;
import com.zennolix.memotto.storage.diary.WeatherRecord;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import net.aksingh.owmjapis.model.CurrentWeather;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Writing a new entry and editing a stored one through EditDiaryActivity: date, time, weather, mood, place and photos; leaving with Discard. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditDiaryTest {
    /**
     * Robolectric's application; its content resolver backs every query and count in these tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Follows one entry from creation on the main screen, through a reread by body and _id, to a
     * rewrite after the viewer's edit button reopens it; the diary count staying at 1 after the
     * second save shows the edit updates the existing row instead of adding one.
     */
    @Test
    public void addNoteSavesNewEntryAndEditChangesStoredOne() {
        // As the main screen's add-note button opens the editor.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clearing these makes the next started activity the one caused by the add-note tap.
        shadowOf(main).clearNextStartedActivities(); // migration check, storage permission request
        main.onClickAddNote(null);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(EditDiaryActivity.class.getName(), add.getComponent().getClassName());

        // typeAndSave builds a fresh editor from the captured intent, so the result code and
        // finishing state checked below belong to that editor, not to the main screen.
        EditDiaryActivity editor = typeAndSave(add, "Written today");
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        assertEquals(1, count(Table.DIARY.contentUri, null));
        long rowId;
        // Exactly one row exists, so the first cursor row is the new entry; its _id is kept to
        // check the edit intent and the later reread.
        try (Cursor c = app.getContentResolver().query(Table.DIARY.contentUri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("Written today", c.getString(c.getColumnIndexOrThrow("body")));
            rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
        }

        // The viewer's edit button opens it on the stored entry; a saved edit closes the viewer.
        ViewDiaryActivity viewer = Robolectric.buildActivity(ViewDiaryActivity.class, new Intent(app, ViewDiaryActivity.class)).setup().get();
        // Runs the viewer's queued main-looper work so it has loaded the stored entry before its
        // edit button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        viewer.findViewById(IdResources.edit).performClick();
        Intent edit = shadowOf(viewer).getNextStartedActivity();
        // A default of -1 makes a missing "_id" extra fail this check instead of matching by
        // chance.
        assertEquals(rowId, edit.getLongExtra("_id", -1));
        // This editor only checks that the stored body is loaded into the field; it is never
        // saved.
        EditDiaryActivity again = Robolectric.buildActivity(EditDiaryActivity.class, edit).setup().get();
        assertEquals("Written today", ((EditText) again.findViewById(IdResources.body)).getText().toString());
        // A second editor from the same edit intent does the actual change.
        EditDiaryActivity saved = typeAndSave(edit, "Changed later");
        assertEquals(1, count(Table.DIARY.contentUri, null));
        assertEquals("Changed later", new ContentRepository(app).findDiary(rowId).getBody());
        // Handing the saving editor's result code to the viewer as its activity result is what
        // makes the viewer finish.
        shadowOf(viewer).receiveResult(edit, shadowOf(saved).getResultCode(), null);
        assertTrue(viewer.isFinishing());
    }

    /**
     * Covers the camera path from the main screen: a cancelled capture must clean up, and a
     * completed one must open the editor on the stored photo.
     */
    @Test
    public void addPhotoOpensEditorOnCapturedPhotoAndCancelledCaptureLeavesNoPlaceholder() throws Exception {
        // Granted before the main screen is built, so its add-photo path runs with storage
        // permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities(); // migration check, storage permission request

        // A cancelled capture deletes the placeholder the camera was given.
        main.onClickAddPhoto(null);
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The placeholder Uri handed to the camera through EXTRA_OUTPUT is the one the cancel path
        // has to delete.
        Uri placeholder = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(main).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(placeholder));
        // After a cancel, nothing else is started, so no editor opens on the missing photo.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // A camera that answers with its own picture: the photo is stored on "*tmp*" and the editor opens on it.
        main.onClickAddPhoto(null);
        capture = shadowOf(main).getNextStartedActivity();
        // The returned data Uri points at a real 32x24 JPEG, so the photo can be decoded and
        // stored.
        Uri picture = DiaryStoreTest.writeJpeg(app, 32, 24);
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(picture));
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditDiaryActivity.class.getName(), edit.getComponent().getClassName());
        // The photo path opens the editor in mode 2, while the plain add-note intent used
        // elsewhere here uses mode 1.
        assertEquals(2, edit.getIntExtra("mode", 0));
        // The stored photo's id; once the entry is saved, that photo row must name the new diary.
        String photoId = edit.getStringExtra("photo_id");
        EditDiaryActivity editor = typeAndSave(edit, "With a photo");
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        try (Cursor c = app.getContentResolver().query(Table.DIARY.contentUri, null, null, null, null)) {
            c.moveToFirst();
            String diaryId = c.getString(c.getColumnIndexOrThrow("id"));
            // Matches on the diary's "id" column, not "_id": one row with both values shows the
            // save moved the photo onto the entry.
            assertEquals(1, count(Table.PHOTO.contentUri, "id=? AND diary_id=?", photoId, diaryId));
        }
    }

    /**
     * The back key opens a leave dialog; its negative button keeps editing and its neutral button
     * discards both the typed text and any photo added so far.
     */
    @Test
    public void leavingWithCancelStaysAndWithDiscardStoresNothing() throws Exception {
        Uri picture = DiaryStoreTest.writeJpeg(app, 32, 24);
        // The same intent addNote() builds, written out inline.
        Intent add = new Intent(app, EditDiaryActivity.class).putExtra("mode", 1).putExtra("photo_id", "*tmp*");
        ActivityController<EditDiaryActivity> controller = Robolectric.buildActivity(EditDiaryActivity.class, add).setup();
        EditDiaryActivity editor = controller.get();
        ((EditText) editor.findViewById(IdResources.body)).setText("not kept");
        // addPhoto stores the photo at once under the "*tmp*" diary id, before any save, as the
        // next count shows.
        editor.addPhoto(picture);
        assertEquals(1, count(Table.PHOTO.contentUri, "diary_id=?", "*tmp*"));

        // Back goes straight to onKeyDown, which shows the leave dialog instead of finishing.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        // The negative button leaves the editor open with its text and photo.
        assertFalse(editor.isFinishing());

        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The neutral button discards: the editor finishes with RESULT_CANCELED.
        clickLatestDialog(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        // The rest of the lifecycle runs before the store is checked, so cleanup done on pause,
        // stop or destroy counts; zero photo and thumbnail rows show the "*tmp*" photo was removed
        // as well.
        controller.pause().stop().destroy();
        assertEquals(0, count(Table.DIARY.contentUri, null));
        assertEquals(0, count(Table.PHOTO.contentUri, null));
        assertEquals(0, count(Table.THUMBNAIL.contentUri, null));
    }

    /**
     * Every header field is set through its own dialog, then read back from the stored entry and
     * from the viewer.
     */
    @Test
    public void pickedDateTimeWeatherMoodAndPlaceAreSavedAndShownInViewer() {
        // visible() attaches the window so the picker dialogs and their buttons can be shown and
        // clicked.
        EditDiaryActivity editor = Robolectric.buildActivity(EditDiaryActivity.class, addNote()).setup().visible().get();
        editor.findViewById(IdResources.date).performClick();
        // The tap posts the dialog; idling lets it appear before ShadowDialog returns the latest
        // one.
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MAY is 4, because Calendar months are zero-based, which is why the saved time
        // below reads "2023-4-14".
        date.updateDate(2023, Calendar.MAY, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.findViewById(IdResources.time).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pick(editor, IdResources.weather1, 1); // "sunny", stored as 1
        pick(editor, IdResources.weather3, 4); // the list's fifth row is stored as 2 ("cloudy")
        pick(editor, IdResources.mood, 1);     // second mood, stored as 2
        deliverLocation(35.5, 139.25);         // the fix the new entry asked for; weather is picked, so none is fetched
        String place = String.format("%f,%f", 35.5, 139.25); // the geocoder knows no address here
        assertEquals(place, ((TextView) editor.findViewById(IdResources.location)).getText().toString());
        ((EditText) editor.findViewById(IdResources.body)).setText("Picnic");
        assertTrue(shadowOf(editor).clickMenuItem(IdResources.action_save));

        // onlyEntry also asserts that exactly one diary row exists.
        DiaryEntry saved = onlyEntry();
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(saved.getTime());
        // Built from raw Calendar fields, so the month shows zero-based: the picked 14 May at
        // 10:30 reads as "2023-4-14 10:30".
        assertEquals("2023-4-14 10:30", when.get(Calendar.YEAR) + "-" + when.get(Calendar.MONTH) + "-"
                + when.get(Calendar.DAY_OF_MONTH) + " " + when.get(Calendar.HOUR_OF_DAY) + ":" + when.get(Calendar.MINUTE));
        assertEquals(1, saved.getWeather1());
        // The second weather slot was never picked, so it keeps 0.
        assertEquals(0, saved.getWeather2());
        assertEquals(2, saved.getWeather3());
        assertEquals(2, saved.getMood());
        assertEquals(place, saved.getLocation());
        // The latitude comes from the delivered fix, 35.5, and is stored beside the place text.
        assertEquals(35.5, saved.getLatitude(), 1e-9);

        // The viewer gets no extras and still shows this entry, which is the only one stored.
        ViewDiaryActivity viewer = Robolectric.buildActivity(ViewDiaryActivity.class, new Intent(app, ViewDiaryActivity.class)).setup().get();
        idle();
        assertEquals("Picnic", ((TextView) viewer.findViewById(IdResources.body)).getText().toString());
        assertEquals(place, ((TextView) viewer.findViewById(IdResources.location)).getText().toString());
        // DisplayFormatter gets the same Calendar as the saved time, so the viewer's day label
        // must match it exactly.
        assertEquals(new DisplayFormatter(app).formatDayOfMonth(when), ((TextView) viewer.findViewById(IdResources.day_of_month)).getText().toString());
        assertEquals(View.VISIBLE, viewer.findViewById(IdResources.weather1).getVisibility());
        // The slot stored as 0 is hidden, while the two picked slots are shown.
        assertEquals(View.GONE, viewer.findViewById(IdResources.weather2).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(IdResources.weather3).getVisibility());
    }

    /**
     * Rows are chosen by their visible label rather than by position, then the stored codes and
     * the viewer's icons are checked.
     */
    @Test
    public void weathersPickedByNameAreStoredAsTheirCodesAndShownByTheirIcons() {
        EditDiaryActivity editor = Robolectric.buildActivity(EditDiaryActivity.class, addNote()).setup().visible().get();
        pick(editor, IdResources.weather1, "Rain");
        pick(editor, IdResources.weather2, "Later");
        pick(editor, IdResources.weather3, "Snow");
        assertTrue(shadowOf(editor).clickMenuItem(IdResources.action_save));
        DiaryEntry saved = onlyEntry();
        // All three codes are joined into one string, so a single failure message shows every
        // slot.
        assertEquals("4 1 7", saved.getWeather1() + " " + saved.getWeather2() + " " + saved.getWeather3());

        ViewDiaryActivity viewer = Robolectric.buildActivity(ViewDiaryActivity.class, new Intent(app, ViewDiaryActivity.class)).setup().get();
        idle();
        int[] slots = {IdResources.weather1, IdResources.weather2, IdResources.weather3};
        // Expected icons in slot order; getCreatedFromResId gives the resource each drawable was
        // loaded from.
        int[] icons = {DrawableRes.ic_weather_ame, DrawableRes.ic_weather_nochi, DrawableRes.ic_weather_yuki};
        for (int i = 0; i < slots.length; i++) {
            assertEquals(icons[i], shadowOf(((ImageView) viewer.findViewById(slots[i])).getDrawable()).getCreatedFromResId());
        }
    }

    /**
     * A weather fetch that cannot connect must show its error toast and leave the editor able to
     * save without weather.
     */
    @Test
    public void failedWeatherFetchIsReportedAndEntryStaysEditableAndSavable() throws Exception {
        // The weather server is out of reach: the client's only route is a closed local port.
        int closedPort;
        // Port 0 lets the system choose a free port; closing the socket at the end of the try
        // leaves a port nothing listens on, so connects there are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // The selector below returns this proxy for every URI, so any HTTP request the weather
        // client makes fails to connect.
        Proxy nowhere = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), closedPort));
        // The JVM-wide default is kept and restored in finally, so later tests still get normal
        // routing.
        ProxySelector before = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) { return Collections.singletonList(nowhere); }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) { }
        });
        try {
            EditDiaryActivity editor = Robolectric.buildActivity(EditDiaryActivity.class, addNote()).setup().get();
            deliverLocation(35.5, 139.25); // no weather picked, so the editor fetches it for this place
            String error = app.getString(StringIds.message_cannot_get_weather_info);
            // The failure arrives only after real time passes, so the loop sleeps 20 ms and runs
            // main-looper work until the error toast appears or 20 seconds pass; if it never
            // comes, the assert below reports the last toast.
            for (long end = System.currentTimeMillis() + 20000; !error.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                idle();
            }
            assertEquals(error, ShadowToast.getTextOfLatestToast());

            ((EditText) editor.findViewById(IdResources.body)).setText("Weather unknown");
            // Saving after the failed fetch checks that the editor is still usable.
            assertTrue(shadowOf(editor).clickMenuItem(IdResources.action_save));
            DiaryEntry saved = onlyEntry();
            assertEquals("Weather unknown", saved.getBody());
            assertEquals(String.format("%f,%f", 35.5, 139.25), saved.getLocation());
            // No weather was picked and none was fetched, so the first slot stays 0.
            assertEquals(0, saved.getWeather1());
        } finally {
            ProxySelector.setDefault(before);
        }
    }

    /**
     * Feeds a fixed server reply straight into the editor's weather handling, then checks the
     * stored wind values.
     */
    @Test
    public void fetchedWeatherIsStoredWithWindSpeedAndDegreeTheRightWayRound() {
        // No location is delivered, so no real fetch starts; the reply below is the only weather
        // the editor sees.
        EditDiaryActivity editor = Robolectric.buildActivity(EditDiaryActivity.class, addNote()).setup().get();
        // A clear-sky reply as the weather server sends it (no rain or snow part), handled as fetchWeather does.
        CurrentWeather reply = CurrentWeather.fromJson("{\"coord\":{\"lon\":139.25,\"lat\":35.5},"
                + "\"weather\":[{\"id\":800,\"main\":\"Clear\",\"description\":\"clear sky\",\"icon\":\"01d\"}],"
                + "\"main\":{\"temp\":21.5,\"pressure\":1012,\"humidity\":40},\"wind\":{\"speed\":3.5,\"deg\":270},"
                + "\"clouds\":{\"all\":0},\"dt\":1684050000,\"sys\":{\"sunrise\":1684008000,\"sunset\":1684058000},"
                + "\"id\":1,\"name\":\"Somewhere\",\"cod\":200}");
        // applyWeatherData sets the editor's weather pick from the reply, which the saved weather1
        // of 1 checks; saveWeatherToDiary stores the weather record read back below.
        editor.applyWeatherData(reply);
        editor.saveWeatherToDiary(reply);
        assertTrue(shadowOf(editor).clickMenuItem(IdResources.action_save));

        DiaryEntry saved = onlyEntry();
        assertEquals(1, saved.getWeather1());
        ContentRepository repository = new ContentRepository(app);
        List<String> weatherIds = new ArrayList<>();
        // collectWeatherIds fills the list with the ids of the weather records tied to the diary's
        // record id.
        repository.collectWeatherIds(weatherIds, saved.getRecordId());
        assertEquals(1, weatherIds.size());
        WeatherRecord weather = repository.getWeather(weatherIds.get(0));
        assertEquals(3.5, weather.getWindSpeed(), 1e-6);
        // Speed 3.5 and degree 270 differ, so storing them in each other's fields would fail both
        // checks.
        assertEquals(270, weather.getWindDeg(), 1e-6);
    }

    /**
     * Adds two gallery photos, rotates one and deletes the other, then checks that the single
     * stored photo keeps the rotation.
     */
    @Test
    public void twoGalleryPhotosOneTurnedOneDeletedLeaveOneTurnedPhoto() throws Exception {
        // Mode 2 and a visible window let the toolbar's gallery, rotate and delete actions run.
        EditDiaryActivity editor = Robolectric.buildActivity(EditDiaryActivity.class, addNote().putExtra("mode", 2)).setup().visible().get();
        Toolbar toolbar = editor.findViewById(IdResources.toolbar);
        // Both pictures start wider than tall: 40x20 and 32x24.
        pickFromGallery(editor, toolbar, DiaryStoreTest.writeJpeg(app, 40, 20));
        pickFromGallery(editor, toolbar, DiaryStoreTest.writeJpeg(app, 32, 24));

        // The photo just added is shown: turn it right, then show the wide one and delete it.
        toolbar.getMenu().performIdentifierAction(IdResources.rotate_right, 0);
        LinearLayout strip = editor.findViewById(IdResources.thumbnail_line);
        assertEquals(2, strip.getChildCount());
        // Each strip child is a group whose first child is the thumbnail ImageView; clicking the
        // wide one's item makes it the shown photo that delete acts on.
        for (int i = 0; i < strip.getChildCount(); i++) {
            Drawable thumb = ((ImageView) ((ViewGroup) strip.getChildAt(i)).getChildAt(0)).getDrawable();
            if (thumb.getIntrinsicWidth() > thumb.getIntrinsicHeight()) {
                strip.getChildAt(i).performClick();
            }
        }
        toolbar.getMenu().performIdentifierAction(IdResources.action_delete, 0);
        // The positive button confirms the deletion, dropping the strip to one item.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, strip.getChildCount());
        assertTrue(shadowOf(editor).clickMenuItem(IdResources.action_save));

        // A count over the whole photo table, so the deleted photo's row is gone rather than only
        // detached from the diary.
        assertEquals(1, count(Table.PHOTO.contentUri, null));
        String photoId;
        try (Cursor c = app.getContentResolver().query(Table.PHOTO.contentUri, null, "diary_id=?", new String[] {onlyEntry().getRecordId()}, null)) {
            assertTrue(c.moveToFirst());
            photoId = c.getString(c.getColumnIndexOrThrow("id"));
        }
        byte[] data = new ContentRepository(app).loadPhotoData(photoId);
        Bitmap kept = BitmapFactory.decodeByteArray(data, 0, data.length);
        // The kept bytes are taller than wide, so the stored photo carries the rotation; the
        // message gives the actual size if it does not.
        assertTrue(kept.getWidth() + "x" + kept.getHeight(), kept.getHeight() > kept.getWidth());
    }

    /**
     * Both editor classes go through a background round trip; tapping clear afterwards must still
     * switch the pager to item 1.
     */
    @Test
    public void eitherEditorBackFromBackgroundStillGoesToNoteTabWhenPlaceIsCleared() {
        List<ActivityController<? extends Activity>> editors = new ArrayList<>();
        // The photoview editor is built without an intent, and this package's editor with the
        // add-note intent; both then go through the same steps.
        editors.add(Robolectric.buildActivity(com.zennolix.memotto.core.photoview.EditDiaryActivity.class));
        editors.add(Robolectric.buildActivity(EditDiaryActivity.class, addNote()));
        for (ActivityController<? extends Activity> editor : editors) {
            editor.setup().visible();
            // The same instance is paused, has its state saved, is stopped and then brought back,
            // rather than being recreated.
            editor.pause().saveInstanceState(new android.os.Bundle()).stop().restart().start().resume();
            androidx.viewpager.widget.ViewPager pager = editor.get().findViewById(IdResources.pager);
            // Starts from item 0, so finding item 1 after the tap shows the tap moved the pager.
            pager.setCurrentItem(0);
            idle();
            editor.get().findViewById(IdResources.clear).performClick();
            // The class name in the message tells which editor failed.
            assertEquals(editor.get().getClass().getName(), 1, pager.getCurrentItem());
        }
    }

    private Intent addNote() {
        // Mode 1 with "*tmp*" as photo_id, the owner id that unsaved photos carry in these tests.
        return new Intent(app, EditDiaryActivity.class).putExtra("mode", 1).putExtra("photo_id", "*tmp*");
    }

    /** Taps a weather or mood button and the given row of the list it opens. */
    private static void pick(EditDiaryActivity editor, int button, int row) {
        // The tap opens a list dialog; idling lets it show before it is read.
        editor.findViewById(button).performClick();
        idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, row, row);
        idle();
    }

    /** Taps a weather button and the row of its list that reads label. */
    private static void pick(EditDiaryActivity editor, int button, String label) {
        editor.findViewById(button).performClick();
        idle();
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int row = 0;
        // Compares each row's toString with the label; if none matches, the assert below fails
        // with the label as its message.
        while (row < list.getCount() && !label.equals(list.getItemAtPosition(row).toString())) {
            row++;
        }
        assertTrue(label, row < list.getCount());
        list.performItemClick(null, row, row);
        idle();
    }

    private static void pickFromGallery(EditDiaryActivity editor, Toolbar toolbar, Uri picture) {
        toolbar.getMenu().performIdentifierAction(IdResources.action_gallery, 0);
        // The gallery action starts an activity for result; its pick intent is checked and then
        // answered with the picture.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // Idling lets the editor add the picked photo to its strip before the next toolbar action.
        idle();
    }

    /** A fix from the location service, on whichever provider the editor listens to. */
    private void deliverLocation(double latitude, double longitude) {
        LocationManager manager = app.getSystemService(LocationManager.class);
        // The same fix is sent on both the GPS and network providers, so it reaches the editor
        // whichever one it listens to.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(fix);
        }
        idle();
    }

    private DiaryEntry onlyEntry() {
        try (Cursor c = app.getContentResolver().query(Table.DIARY.contentUri, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // Loads the full entry by the single row's _id.
            return new ContentRepository(app).findDiary(c.getLong(c.getColumnIndexOrThrow("_id")));
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a new editor from the intent, sets the body, saves, then idles so work posted by the
     * save has run before the caller checks anything.
     */
    private EditDiaryActivity typeAndSave(Intent intent, String body) {
        EditDiaryActivity editor = Robolectric.buildActivity(EditDiaryActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(IdResources.body)).setText(body);
        assertTrue(shadowOf(editor).clickMenuItem(IdResources.action_save));
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /**
     * Casts to the AndroidX AlertDialog, unlike pick, which casts list dialogs to the platform
     * one, so this fits only dialogs built with AppCompat; it idles after the click so the
     * button's effect has happened.
     */
    private static void clickLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(Uri uri, String selection, String... args) {
        // The arguments are passed only when there is a selection; without one, null goes in their
        // place.
        try (Cursor c = app.getContentResolver().query(uri, null, selection, selection == null ? null : args, null)) {
            return c.getCount();
        }
    }
}
