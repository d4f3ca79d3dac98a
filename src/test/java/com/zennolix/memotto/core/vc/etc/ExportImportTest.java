/*
 * Robolectric tests cover backup export and import. Each test stores entries through
 * ContentRepository as the editor does. It then drives ExportImportActivity to type a passcode,
 * press export or import and confirm, and runs the service intent the screen started until that
 * service stops itself. Results are read from the store, from the backup file at the stored export
 * path, and from the labels of message broadcasts the services send. The @Before step points the
 * export at a file under Robolectric's external storage, and two tests replace that target with an
 * empty path or a device that refuses writes.
 */
package com.zennolix.memotto.core.vc.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import app.messaging.MessageIntents;
import com.zennolix.libs0.keys.entity.LabeledCount;
import com.zennolix.memotto.core.content.ContentRepository;
import com.zennolix.memotto.core.content.DiaryStoreTest;
import com.zennolix.memotto.core.content.MemottoProvider.Table;
import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.model.ExportStorage;
import com.zennolix.memotto.core.p.service.ExportTaskService;
import com.zennolix.memotto.core.service.ExportService;
import com.zennolix.memotto.core.service.ImportService;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.storage.diary.DiaryEntry;
import com.zennolix.memotto.storage.diary.PhotoRecord;
import com.zennolix.memotto.storage.diary.WeatherRecord;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Backup export and import: the export/import screen, its confirm dialog, and the ExportService / ImportService it starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportImportTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One resolver shared by every query and count here.
     */
    private final ContentResolver cr = app.getContentResolver();

    /**
     * Runs before each test, so every test starts with exported.json as its target unless it sets
     * another.
     */
    @Before
    public void chooseDeviceStorage() {
        // What choosing "in device" on the screen stores (the host's /proc/mounts does not list Robolectric's volume).
        new ExportStorage(app, false).exportTo(new File(Environment.getExternalStorageDirectory(), "exported.json").getPath());
    }

    @Test
    public void exportWithPasscodeThenImportIntoEmptyStoreBringsEntriesBack() throws Exception {
        File backup = exportDeleteAndImport("secret");
        // The body text is absent from the file, so it is not stored as readable text.
        assertFalse("the backup is encrypted", read(backup).contains("Backup 1"));
    }

    @Test
    public void exportWithoutPasscodeThenImportIntoEmptyStoreBringsEntriesBack() throws Exception {
        File backup = exportDeleteAndImport("");
        // Without a passcode, the file opens with the diaries-size field, 3 for the three entries
        // saved.
        assertTrue("the backup is plain JSON", read(backup).startsWith("{\"diaries-size\":3,"));
    }

    /** Three entries with a photo and weather each: exported, deleted, imported; each comes back with body, weather and photo. */
    private File exportDeleteAndImport(String passcode) throws Exception {
        // Photo widths of 48, 64 and 80 give each entry a distinct picture to match after import.
        for (int i = 1; i <= 3; i++) {
            saveEntry("Backup " + i, 32 + 16 * i);
        }
        runService(ExportService.class, confirmOnScreen(passcode, IdResources.btn_export));
        // The backup's location is read from AppPreferences, which holds the path set in the
        // @Before step.
        File backup = new File(new AppPreferences(app).getExportPath());
        assertTrue(backup.length() > 0);
        assertTrue(messages().contains(app.getString(StringIds.msg_export_progress_finished)));

        ContentRepository repo = new ContentRepository(app);
        // Each diary is deleted through the repository; the zero counts below show its photo and
        // weather rows went with it.
        try (Cursor c = cr.query(Table.DIARY.contentUri, new String[] {"_id"}, null, null, null)) {
            while (c.moveToNext()) {
                repo.deleteDiary(c.getLong(0));
            }
        }
        assertEquals(0, count(Table.DIARY.contentUri));
        assertEquals(0, count(Table.PHOTO.contentUri));
        assertEquals(0, count(Table.OWM_WEATHER2_5.contentUri));

        // The import uses the same passcode as the export.
        runService(ImportService.class, confirmOnScreen(passcode, IdResources.btn_import));
        assertTrue(messages().contains(app.getString(StringIds.message_import_finished)));
        assertEquals(3, count(Table.DIARY.contentUri));
        for (int i = 1; i <= 3; i++) {
            String newId;
            // Imported diaries get new ids, so each one is found by its unique body text.
            try (Cursor c = cr.query(Table.DIARY.contentUri, null, "body=?", new String[] {"Backup " + i}, null)) {
                assertEquals(1, c.getCount());
                c.moveToFirst();
                newId = c.getString(c.getColumnIndexOrThrow("id"));
            }
            long photoRow;
            try (Cursor c = cr.query(Table.PHOTO.contentUri, null, "diary_id=?", new String[] {newId}, null)) {
                assertEquals("the photo follows its diary to the new id", 1, c.getCount());
                c.moveToFirst();
                photoRow = c.getLong(c.getColumnIndexOrThrow("_id"));
            }
            // Reads the photo bytes through PHOTO_IMAGE with the photo row's _id; the decoded
            // width must be 32 + 16 * i, for example 64 for the second entry.
            Bitmap photo = DiaryStoreTest.decode(DiaryStoreTest.readFile(ContentUris.withAppendedId(Table.PHOTO_IMAGE.contentUri, photoRow)));
            assertEquals(32 + 16 * i, photo.getWidth());
            List<String> weathers = new ArrayList<>();
            repo.collectWeatherIds(weathers, newId);
            assertEquals(1, weathers.size());
            // The weather name ties each restored record to the right entry.
            assertEquals("Weather of Backup " + i, repo.getWeather(weathers.get(0)).getName());
        }
        return backup;
    }

    @Test
    public void importWithWrongPasscodeReportsFailureAndChangesNothing() throws Exception {
        saveEntry("Keep me", 64);
        runService(ExportService.class, confirmOnScreen("secret", IdResources.btn_export));

        runService(ImportService.class, confirmOnScreen("wrong", IdResources.btn_import));
        List<String> messages = messages();
        assertTrue(messages.contains(app.getString(StringIds.message_import_error)));
        assertFalse(messages.contains(app.getString(StringIds.message_import_finished)));
        // The store was never emptied, so counts of 1 also show the failed import added no rows.
        assertEquals(1, count(Table.DIARY.contentUri));
        assertEquals(1, count(Table.PHOTO.contentUri));
        assertEquals(1, count(Table.OWM_WEATHER2_5.contentUri));
    }

    @Test
    public void exportWithoutStorageReportsItAndWritesNothing() throws Exception {
        saveEntry("Nowhere to go", 64);
        // An empty target path stands for no storage, which the service must report instead of
        // writing.
        new ExportStorage(app, false).exportTo("");
        runService(ExportService.class, confirmOnScreen("secret", IdResources.btn_export));
        assertTrue(messages().contains(app.getString(StringIds.message_sdcard_not_found)));
        assertFalse(messages().contains(app.getString(StringIds.msg_export_progress_finished)));
        // The file set in @Before was not written either.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "exported.json").exists());
    }

    /** A full disk (Linux's /dev/full refuses every write): both export services report the failure and stop. */
    @Test
    public void exportOntoFullDiskReportsFailure() throws Exception {
        saveEntry("No room", 64);
        new ExportStorage(app, false).exportTo("/dev/full");
        runService(ExportService.class, confirmOnScreen("", IdResources.btn_export));
        // ExportTaskService is started directly with a plain intent, not through the screen.
        runService(ExportTaskService.class, new Intent(app, ExportTaskService.class));
        List<String> messages = messages();
        // Exactly two failure messages, one from each service.
        assertEquals(2, java.util.Collections.frequency(messages, app.getString(StringIds.notify_export_failed)));
        assertFalse(messages.contains(app.getString(StringIds.msg_export_progress_finished)));
        assertFalse(messages.contains(app.getString(StringIds.message_export_finished)));
    }

    /** An entry with a photo and weather, saved as the editor saves it. */
    private String saveEntry(String body, int width) throws Exception {
        Uri picture = DiaryStoreTest.writeJpeg(app, width, 48);
        ContentRepository repo = new ContentRepository(app);
        DiaryEntry diary = repo.createDiary();
        diary.setBody(body);
        // The photo and its thumbnail are stored before the diary, under the "*tmp*" owner id.
        PhotoRecord photo = repo.savePhoto(picture, "*tmp*", new Date(), "S");
        repo.saveThumbnail(picture, photo.getRecordId(), photo.getTime());
        WeatherRecord weather = new WeatherRecord();
        // The weather record is linked to the diary through its record id.
        weather.setDiaryId(diary.getRecordId());
        weather.setLatitude(35.0);
        weather.setLongitude(139.0);
        weather.setName("Weather of " + body);
        repo.saveWeather(weather);
        diary.setDirtyFlag(1);
        repo.saveDiary(null, diary, new ArrayList<String>());
        return diary.getRecordId();
    }

    /** Opens the screen, types the passcode, presses export or import and confirms; returns the service intent it starts. */
    private Intent confirmOnScreen(String passcode, int buttonId) {
        ExportImportActivity activity = Robolectric.buildActivity(ExportImportActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen may open a storage question first; dismissing it leaves the form in front.
        Dialog sdcardQuestion = ShadowDialog.getLatestDialog();
        if (sdcardQuestion != null) {
            sdcardQuestion.dismiss();
        }
        ((TextView) activity.findViewById(IdResources.passcode)).setText(passcode);
        activity.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirm dialog is found by its fragment tag, and its positive button starts the
        // service.
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ConfirmDialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the service intent from the application shadow; the assert fails if the screen
        // started none.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        activity.finish();
        return started;
    }

    /** Starts the service as the system would and waits until it stops itself. */
    private static <T extends Service> void runService(Class<T> type, Intent intent) throws InterruptedException {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Created and given one start command with flags 0 and start id 1, as the system would.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 60000;
        // Work continues after startCommand returns, so the loop polls every 20 ms for up to 60
        // seconds until the service calls stopSelf.
        while (!shadowOf(controller.get()).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(type.getSimpleName() + " finished", shadowOf(controller.get()).isStoppedBySelf());
        // Runs main-looper work the service posted, so its effects are in place before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
    }

    private List<String> messages() {
        List<String> labels = new ArrayList<>();
        // Keeps the labels of every message-action broadcast in the order sent, with repeats,
        // which the full-disk test counts.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (MessageIntents.ACTION_MESSAGE.equals(i.getAction())) {
                LabeledCount m = i.getParcelableExtra(MessageIntents.EXTRA_MESSAGE);
                labels.add(m.getLabel());
            }
        }
        return labels;
    }

    private static String read(File file) throws Exception {
        // ISO-8859-1 maps every byte to one char, so any file, encrypted or not, reads without
        // decoding errors.
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "ISO-8859-1");
    }

    private int count(Uri uri) {
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }
}
