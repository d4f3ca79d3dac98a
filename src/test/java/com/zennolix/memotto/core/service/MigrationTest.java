/*
 * Tests copying entries saved through the older DiaryStore into the newer provider tables, started
 * from MigrationActivity while MigrationService or MigrationIntentService does the work. Screen
 * and service talk over LocalBroadcastManager: the test starts the service from the intent the
 * screen sent, presses migrate, confirms, waits for a second dialog with the same tag, then asks
 * the service's status until it reports it is not processing. Copied entries are marked, as read
 * through hasUnmarkedEntries, so a repeat run or a poll copies only unmarked ones. The service
 * field is shared between the start-up paths and the After method that destroys it.
 */
package com.zennolix.memotto.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import android.widget.ProgressBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.helper.SettingsStore;
import com.zennolix.memotto.app.model.entry.Memo;
import com.zennolix.memotto.app.model.entry.Photo;
import com.zennolix.memotto.app.model.entry.WeatherRecord;
import com.zennolix.memotto.core.content.DiaryStoreTest;
import com.zennolix.memotto.core.content.MemottoProvider.Table;
import com.zennolix.memotto.core.model.DiaryStore;
import com.zennolix.memotto.core.model.EncryptedRecord;
import com.zennolix.memotto.core.model.RepositorySynchronizer;
import com.zennolix.memotto.core.vc.etc.MigrationActivity;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.MemottoAppBase;
import com.zennolix.memotto.storage.StorageSettings;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Migration of the older store (provider) into the new one (provider2), asked from the migration screen over local broadcasts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MigrationTest {

    /**
     * Robolectric application, cast to MemottoAppBase where the tests ask about unmarked entries.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Resolver used to count and read rows in the newer tables.
     */
    private final ContentResolver cr = app.getContentResolver();
    /**
     * Set when a test starts MigrationService; migrateOnScreen(false) leaves it as is, so the
     * first service keeps serving and is the one destroyed after the test.
     */
    private ServiceController<MigrationService> service;

    /** Local broadcasts outlive the test: stop the service so its receiver does not answer the next test's requests too. */
    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void olderEntryIsCopiedWithPhotoAndWeatherAndMarkedOnce() throws Exception {
        // One older entry with a 64x48 photo and weather named Osaka.
        saveOlderEntry("Written in the older app", "Osaka");
        assertTrue(((MemottoAppBase) app).hasUnmarkedEntries());

        // true: this first run also starts the service from the screen's intent.
        migrateOnScreen(true);

        String newId;
        // All diary rows in the newer table; exactly one must be there after the copy.
        try (Cursor c = cr.query(Table.DIARY.contentUri, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Written in the older app", c.getString(c.getColumnIndexOrThrow("body")));
            // The new diary id links the copied photo and weather rows, so they are queried by it.
            newId = c.getString(c.getColumnIndexOrThrow("id"));
        }
        assertFalse("the older entry is marked", ((MemottoAppBase) app).hasUnmarkedEntries());
        long photoRow;
        try (Cursor c = cr.query(Table.PHOTO.contentUri, null, "diary_id=?", new String[] {newId}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            photoRow = c.getLong(c.getColumnIndexOrThrow("_id"));
        }
        // Reads the copied image through the photo row's PHOTO_IMAGE uri; height 48 matches the
        // saved 64x48 JPEG, so the image itself was copied, not just the row.
        assertEquals(48, DiaryStoreTest.decode(DiaryStoreTest.readFile(ContentUris.withAppendedId(Table.PHOTO_IMAGE.contentUri, photoRow))).getHeight());
        try (Cursor c = cr.query(Table.OWM_WEATHER2_5.contentUri, null, "diary_id=?", new String[] {newId}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Osaka", c.getString(c.getColumnIndexOrThrow("name")));
        }

        // Running it again from the screen copies nothing twice.
        migrateOnScreen(false);
        // The second run passes false because the first service is still running; each table still
        // holds one row.
        assertEquals(1, count(Table.DIARY.contentUri));
        assertEquals(1, count(Table.PHOTO.contentUri));
        assertEquals(1, count(Table.OWM_WEATHER2_5.contentUri));
    }

    @Test
    public void pollingCopiesOnlyTheOlderEntriesNotYetMarked() throws Exception {
        // first is copied and marked by the screen run; second is saved afterwards and stays
        // unmarked.
        saveOlderEntry("first", "Nara");
        migrateOnScreen(true);
        saveOlderEntry("second", "Kobe");

        // Keeping the older data on, each poll copies what the older app added since.
        new StorageSettings(app).setSwitchToOldData(true);
        // Polls every 20 ms, idling the main looper, for up to 60 s until no unmarked entry is
        // left.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.zennolix.libs.action.POLLING"));
        long deadline = System.currentTimeMillis() + 60000;
        while (((MemottoAppBase) app).hasUnmarkedEntries() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
        }
        assertFalse(((MemottoAppBase) app).hasUnmarkedEntries());
        // Counts are taken only once the service reports idle, after its last report.
        waitUntilServiceIdle();
        // first is not copied again, and second arrives once.
        assertEquals(1, count(Table.DIARY.contentUri, "body=?", "first"));
        assertEquals(1, count(Table.DIARY.contentUri, "body=?", "second"));
        // Two photos and two weather rows, one each per copied entry.
        assertEquals(2, count(Table.PHOTO.contentUri, null));
        assertEquals(2, count(Table.OWM_WEATHER2_5.contentUri, null));
        // The thread started for the poll's migration must be gone within 5 s.
        assertFalse("the poll's migration thread ends", migrationThreadAlive());
    }

    @Test
    public void intentServiceReturnsOnceTheOlderEntryIsCopied() throws Exception {
        saveOlderEntry("Handled by the intent service", "Kyoto");
        // clear_and_redo is set here and in the Dropbox test's request.
        Intent intent = new Intent(app, MigrationIntentService.class).putExtra("clear_and_redo", true);
        ServiceController<MigrationIntentService> intentService = Robolectric.buildService(MigrationIntentService.class, intent).create();
        // Called directly on the test thread, so the copy is done when it returns and the count
        // below needs no waiting.
        intentService.get().onHandleIntent(intent);
        assertEquals(1, count(Table.DIARY.contentUri, "body=?", "Handled by the intent service"));
        // No migration service thread may outlive the call.
        assertFalse(migrationThreadAlive());
        intentService.destroy();
    }

    @Test
    public void revisionMissingFromTheOlderDropboxShowsItsReasonOnTheScreen() throws Exception {
        // A temporary folder of its own, handed over only through dropbox.stub.dir, which the
        // finally block clears.
        File dropbox = Files.createTempDirectory("dropbox").toFile();
        System.setProperty("dropbox.stub.dir", dropbox.getPath());
        try {
            // The older app's repository names revision 1, whose data1.bin is not there.
            EncryptedRecord info = new EncryptedRecord();
            info.setRevision(1);
            // The key check is made from the same repository password the app's key manager gives.
            info.setEncryptedData(RepositorySynchronizer.createKeyCheck(
                    ((MemottoAppBase) app).createKeyManager().getRepositoryPassword(new SettingsStore(app))));
            // Run after revision and data are set.
            info.updateChecksum();
            Files.write(new File(dropbox, "metainfo.txt").toPath(), info.toJsonString().getBytes(StandardCharsets.UTF_8));

            // setup() makes the screen start the service, whose intent is taken on the next line.
            MigrationActivity activity = Robolectric.buildActivity(MigrationActivity.class).setup().get();
            service = Robolectric.buildService(MigrationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            // Idle so the service's start-up work on the main looper is done before the request
            // arrives.
            idle();
            // what the screen sends once "from Dropbox" is ticked after signing in
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.zennolix.memotto.core.action.REQUEST_MIGRATE")
                    .putExtra("clear_and_redo", true).putExtra("dbx_access_token", "token"));
            long deadline = System.currentTimeMillis() + 60000;
            // Waits up to 60 s for any toast, idling the main looper every 20 ms.
            while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
                idle();
            }
            String reason = ShadowToast.getTextOfLatestToast();
            // String.valueOf keeps the failure message readable when no toast came.
            assertTrue(String.valueOf(reason), reason != null && reason.contains("not_found"));
            // Waiting for idle keeps the running service from overlapping the After method.
            waitUntilServiceIdle();
        } finally {
            System.clearProperty("dropbox.stub.dir");
        }
    }

    /** Saves an entry as the older editor did: photo and weather unlinked (diary 0), then the diary, which links them. */
    private void saveOlderEntry(String body, String place) throws Exception {
        // 64x48 JPEG whose height the first test checks after the copy.
        Uri picture = DiaryStoreTest.writeJpeg(app, 64, 48);
        DiaryStore store = new DiaryStore(app);
        Memo memo = store.newDiary();
        memo.setBody(body);
        // Saved with diary id 0, before the diary exists.
        Photo photo = store.savePhoto(picture, 0, new Date(), "S");
        // Thumbnail made from the same picture, keyed by the photo's record id and time.
        store.saveThumbnailFromUri(picture, photo.getRecordId(), photo.getTime());
        WeatherRecord weather = new WeatherRecord();
        // Weather takes the memo's time, with fixed coordinates.
        weather.setTime(memo.getTime());
        weather.setLatitude(35.0f);
        weather.setLongitude(139.0f);
        weather.setName(place);
        store.saveWeather(weather);
        // Saved as new (null id) with an empty list.
        store.saveDiary(null, memo, new ArrayList<Integer>());
    }

    /** Opens the migration screen, presses migrate, confirms, and waits for the screen's "show migrated" question. */
    private void migrateOnScreen(boolean startService) throws InterruptedException {
        // setup() runs the screen through create, start and resume, during which it starts the
        // service.
        MigrationActivity activity = Robolectric.buildActivity(MigrationActivity.class).setup().get();
        // The started intent is taken on each call, even when unused, so the next call finds its
        // own.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        if (startService) {
            service = Robolectric.buildService(MigrationService.class, started).create().startCommand(0, 1);
        }
        // Idle so the service has answered the screen before migrate is pressed.
        idle();
        activity.findViewById(IdResources.migrate).performClick();
        idle();
        // Keeps the confirm dialog so the loop can tell it from the later question, which has the
        // same tag.
        Fragment confirm = clickOk(activity.getSupportFragmentManager().findFragmentByTag("ConfirmDialog"));
        long deadline = System.currentTimeMillis() + 60000;
        Fragment question;
        // Every 20 ms for up to 60 s, until a fragment with that tag is not the confirm dialog.
        do {
            Thread.sleep(20);
            idle();
            question = activity.getSupportFragmentManager().findFragmentByTag("ConfirmDialog");
        } while ((question == null || question == confirm) && System.currentTimeMillis() < deadline);
        assertTrue("the screen asks to show the migrated entries", question != null && question != confirm);
        // By the time the question shows, the progress bar reads 100.
        assertEquals(100, ((ProgressBar) activity.findViewById(IdResources.progress_bar)).getProgress());
        clickOk(question);
        // The next step starts only once the service is idle, which the next migrateOnScreen call
        // needs.
        waitUntilServiceIdle();
    }

    /**
     * Presses the positive button of the dialog fragment's AlertDialog, then idles so the click's
     * effects run.
     */
    private Fragment clickOk(Fragment dialog) {
        ((AlertDialog) ((DialogFragment) dialog).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    /** The service clears its busy flag just after its last report; ask its status as the screen does until it is idle. */
    private void waitUntilServiceIdle() throws InterruptedException {
        // Holder the receiver can set from inside the anonymous class.
        final AtomicBoolean idle = new AtomicBoolean();
        BroadcastReceiver status = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra defaults to true, so a reply without it counts as busy.
                idle.set(!intent.getBooleanExtra("processing_now", true));
            }
        };
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        lbm.registerReceiver(status, new IntentFilter("com.zennolix.memotto.core.action.STATUS"));
        // Asks every 20 ms for up to 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        while (!idle.get() && System.currentTimeMillis() < deadline) {
            lbm.sendBroadcast(new Intent("com.zennolix.memotto.core.action.REQUEST_STATUS"));
            idle();
            Thread.sleep(20);
        }
        // Unregistered before the assertion, so a timeout does not leave the receiver behind.
        lbm.unregisterReceiver(status);
        assertTrue(idle.get());
    }

    /** Gives the services' migration threads 5 s to end; true if one still runs. */
    private static boolean migrationThreadAlive() throws InterruptedException {
        // Migration threads carry the name "migration service".
        return SyncServiceTest.threadAlive("migration service");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(Uri uri) {
        return count(uri, null);
    }

    /**
     * Arguments are passed only with a selection; with none, null goes to the query.
     */
    private int count(Uri uri, String selection, String... args) {
        try (Cursor c = cr.query(uri, null, selection, selection == null ? null : args, null)) {
            return c.getCount();
        }
    }
}
