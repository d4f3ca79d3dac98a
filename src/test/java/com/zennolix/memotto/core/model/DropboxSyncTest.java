/*
 * Runs the diary's Dropbox sync against a per-test local folder that holds the repository files.
 * Setup points the "dropbox.stub.dir" property at that folder, stores a token and installs a
 * DropboxStorage on the application. Each test writes rows through DiaryStore and calls runSync,
 * which starts the sync service the way the app does, runs its intent on the test thread and
 * returns the last message it broadcast. Results are checked in the repository files
 * (metainfo.txt, data1.bin, lock.txt) and in row flags through count. clearStore empties tables
 * and resets the stored revision, so the next sync must bring everything back down from the
 * folder.
 */
package com.zennolix.memotto.core.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderClient;
import android.content.Intent;
import android.database.Cursor;

import app.helper.DropboxStorage;
import app.helper.SettingsStore;
import app.messaging.MessageIntents;

import com.zennolix.libs0.keys.entity.LabeledCount;
import com.zennolix.memotto.MemottoApplication;
import com.zennolix.memotto.app.model.entry.Memo;
import com.zennolix.memotto.app.model.entry.WeatherRecord;
import com.zennolix.memotto.core.p.service.DiarySyncTaskService;
import com.zennolix.memotto.drawable.StringIds;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The old store (DiaryStore over DiaryProvider) synced with Dropbox by DiarySyncTaskService, the folder kept by the Dropbox stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest {
    /**
     * A fresh folder is created for each test and deleted afterwards, so every test starts with an
     * empty repository.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MemottoApplication app;
    /**
     * Set in linkDropbox; the tests read and write repository files here directly.
     */
    private File dropbox;

    @Before
    public void linkDropbox() throws Exception {
        dropbox = tmp.newFolder("dropbox");
        // Routes the storage to this test's folder; unlinkDropbox clears it again.
        System.setProperty("dropbox.stub.dir", dropbox.getPath());
        app = (MemottoApplication) RuntimeEnvironment.getApplication();
        // A linked account is a stored token; the app builds its DropboxStorage from it at start.
        app.getSharedPreferences("prefs", 0).edit().putString("ACCESS_KEY", "oauth2:").putString("ACCESS_SECRET", "token").commit();
        // The token was written after the application started, so a storage is built and installed
        // here for the sync to use.
        app.setStorage(new DropboxStorage(app, "key", "secret"));
    }

    @After
    public void unlinkDropbox() {
        // Clearing the property keeps this folder from reaching tests that run later in the same
        // JVM.
        System.clearProperty("dropbox.stub.dir");
    }

    @Test
    public void entrySyncsUpAndComesBackDownOnClearedStore() throws Exception {
        DiaryStore store = new DiaryStore(app);
        Memo memo = store.newDiary();
        memo.setBody("written on device one");
        store.saveDiary(null, memo, null);

        // The first sync uploads: it writes the metainfo and first data file, removes its own lock
        // when done and clears every dirty flag.
        assertEquals(app.getString(StringIds.cc_message_sync_finished), runSync());
        assertTrue(new File(dropbox, "metainfo.txt").exists());
        assertTrue(new File(dropbox, "data1.bin").exists());
        assertFalse(new File(dropbox, "lock.txt").exists());
        assertEquals(0, count("dirty_flg=1"));
        // With nothing dirty, a second sync must still finish, and no second data file may appear.
        assertEquals("a sync with no changes", app.getString(StringIds.cc_message_sync_finished), runSync());
        assertFalse(new File(dropbox, "data2.bin").exists());

        // With the table empty and the revision at 0, the local store is behind the repository, so
        // the next sync has to download the entry.
        clearStore("diary");
        assertEquals(0, count(null));

        assertEquals(app.getString(StringIds.cc_message_sync_finished), runSync());
        // Exactly one live row with the same body proves the download rebuilt the entry.
        assertEquals(1, count("body='written on device one' and deleted_flg=0"));
    }

    @Test
    public void lockOfAnotherDeviceStopsTheSync() throws Exception {
        // One dirty row, so the test can check that a refused sync leaves it dirty.
        new DiaryStore(app).saveDiary(null, new DiaryStore(app).newDiary(), null);
        File lock = new File(dropbox, "lock.txt");
        // A lock holding an id other than this install's own.
        Files.write(lock.toPath(), "other-device".getBytes(StandardCharsets.UTF_8));

        assertEquals(app.getString(StringIds.cc_message_sync_lock_exists), runSync());
        // The foreign lock must be left with its content unchanged, no metainfo written and the
        // row still dirty.
        assertEquals("other-device", new String(Files.readAllBytes(lock.toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(dropbox, "metainfo.txt").exists());
        assertEquals(1, count("dirty_flg=1"));
    }

    @Test
    public void ownLockLeftByAnInterruptedSyncDoesNotStopTheNext() throws Exception {
        // The id this install writes into the lock, placed there as if an earlier sync had stopped
        // before removing it.
        String own = new SettingsStore(app).getLockUuid();
        Files.write(new File(dropbox, "lock.txt").toPath(), own.getBytes(StandardCharsets.UTF_8));

        assertEquals(app.getString(StringIds.cc_message_sync_finished), runSync());
        // The sync goes ahead and removes the lock when it finishes.
        assertFalse(new File(dropbox, "lock.txt").exists());
    }

    @Test
    public void repositoryOfAnotherKeyIsNotReadAndTheLockIsReleased() throws Exception {
        new DiaryStore(app).saveDiary(null, new DiaryStore(app).newDiary(), null);
        // A repository record at revision 1 whose key check is built from a 32-byte array that is
        // not this app's key; updating the checksum leaves the key check as the only thing that
        // can fail.
        EncryptedRecord info = new EncryptedRecord();
        info.setRevision(1);
        info.setEncryptedData(RepositorySynchronizer.createKeyCheck(new byte[32]));
        info.updateChecksum();
        Files.write(new File(dropbox, "metainfo.txt").toPath(), info.toJsonString().getBytes(StandardCharsets.UTF_8));

        // The sync must report the wrong key, remove its lock even though it failed, upload no
        // next data file and leave the row dirty.
        assertEquals(app.getString(StringIds.cc_message_sync_invalid_repository_key), runSync());
        assertFalse(new File(dropbox, "lock.txt").exists());
        assertFalse(new File(dropbox, "data2.bin").exists());
        assertEquals(1, count("dirty_flg=1"));
    }

    @Test
    public void deletedEntryStaysDeletedOnTheOtherSide() throws Exception {
        DiaryStore store = new DiaryStore(app);
        Memo memo = store.newDiary();
        memo.setBody("to be deleted");
        store.saveDiary(null, memo, null);
        assertEquals(app.getString(StringIds.cc_message_sync_finished), runSync());
        long rowId;
        // Reads the row id of the only entry so it can be deleted through the store.
        try (Cursor c = app.getContentResolver().query(DiaryContract.DiaryColumns.diaryUri, new String[] {"_id"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            rowId = c.getLong(0);
        }
        store.deleteDiary(rowId);
        // This sync carries the deletion up to the repository.
        assertEquals(app.getString(StringIds.cc_message_sync_finished), runSync());

        clearStore("diary");
        assertEquals(app.getString(StringIds.cc_message_sync_finished), runSync());
        // After the restore no live row exists, so the deletion came down as well instead of the
        // entry reappearing.
        assertEquals(0, count("deleted_flg=0"));
    }

    @Test
    public void photoAndWeatherSentWithTheirNewEntryStayLinkedToItOnTheOtherSide() throws Exception {
        DiaryStore store = new DiaryStore(app);
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        // Photo and weather are saved before the entry; the checks below expect both linked to
        // that entry after the round trip.
        store.insertPhoto(jpeg, null, 0, new Date());
        WeatherRecord weather = new WeatherRecord();
        weather.setName("Sapporo");
        store.saveWeather(weather);
        Memo memo = store.newDiary();
        memo.setBody("with photo and weather");
        store.saveDiary(null, memo, null);
        assertEquals(app.getString(StringIds.cc_message_sync_finished), runSync());

        // All three tables are emptied, so photo and weather can only come back from the
        // repository.
        clearStore("diary", "photo", "owm_weather2_5");
        assertEquals(app.getString(StringIds.cc_message_sync_finished), runSync());

        int diaryId;
        // "id" is the entry id used by the photo and weather lists; "_id" is the row id that
        // getDiary takes.
        try (Cursor c = app.getContentResolver().query(DiaryContract.DiaryColumns.diaryUri, new String[] {"id", "_id"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            diaryId = c.getInt(0);
            assertEquals("a clean row loads clean", 0, store.getDiary(c.getLong(1)).getDirty());
        }
        ArrayList<Integer> ids = new ArrayList<>();
        store.listWeatherIds(ids, diaryId);
        assertEquals(1, ids.size());
        assertEquals("Sapporo", store.getWeather(ids.get(0)).getName());
        assertEquals("a clean row loads clean", 0, store.getWeather(ids.get(0)).getDirty());
        ids.clear();
        store.listPhotoIds(ids, diaryId);
        assertEquals(1, ids.size());
        // The photo bytes must come back exactly as written.
        assertArrayEquals(jpeg, store.getPhoto(ids.get(0)).getData());
        assertEquals(0, store.getPhoto(ids.get(0)).getDirty());
    }

    /** Starts the sync as the app does after a screen pauses (MemottoAppBase.startSyncService from the sync timer) and runs it. */
    private String runSync() {
        // Drops broadcasts from earlier runs so only this sync's messages are read.
        shadowOf(app).clearBroadcastIntents();
        app.startSyncService();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("sync service not started", started);
        assertEquals(DiarySyncTaskService.class.getName(), started.getComponent().getClassName());
        // Runs the intent synchronously here, so every broadcast is recorded before the loop reads
        // them.
        Robolectric.buildIntentService(DiarySyncTaskService.class, started).create().handleIntent();
        String result = null;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            LabeledCount message = broadcast.getParcelableExtra(MessageIntents.EXTRA_MESSAGE);
            // The last message with a positive count wins; null is returned when the sync
            // broadcast none.
            if (MessageIntents.ACTION_MESSAGE.equals(broadcast.getAction()) && message.getCount() > 0) {
                result = message.getLabel();
            }
        }
        return result;
    }

    /**
     * Counts diary rows through the provider; a null where counts every row.
     */
    private int count(String where) {
        try (Cursor c = app.getContentResolver().query(DiaryContract.DiaryColumns.diaryUri, null, where, null, null)) {
            return c.getCount();
        }
    }

    /** Empties the tables and sets the revision back to 0, as in a fresh install that keeps the same keys. */
    private void clearStore(String... tables) {
        try (ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(DiaryContract.DiaryColumns.diaryUri)) {
            // Goes past the provider's API to its writable database, so rows are removed without
            // setting any flags.
            SQLiteDatabase db = ((DiaryProvider) client.getLocalContentProvider()).database.getWritableDatabase();
            for (String table : tables) {
                db.delete(table, null, null);
            }
            // Resetting rev_no to 0 makes the store look as if it had never synced.
            db.execSQL("update registry set value='0' where key='rev_no'");
        }
    }
}
