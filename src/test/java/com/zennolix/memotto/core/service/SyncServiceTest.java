/*
 * Tests Drive sync against a local Drive server, signed in, with Drive on, Wi-Fi not required and
 * a sync password typed in the settings dialog. Runs go two ways: sync and poll start SyncService
 * and send the local POLLING broadcast, while syncJob goes through PollingJobService to a
 * scheduled SyncJobService. Both collect the statuses sent on SYNC_PROGRESS_ACTION and return
 * them; a last status of 5 is a full run, negative ones are failures. newInstall clears the store
 * and sync preferences so the same Drive content is met as by a second device. threadAlive is
 * shared with MigrationTest.
 */
package com.zennolix.memotto.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.cloud.DriveFileLookup;
import app.prefs.PrefsStore;

import com.google.gson.JsonObject;
import com.zennolix.libs.app.PollingJobService;
import com.zennolix.memotto.core.content.ContentRepository;
import com.zennolix.memotto.core.content.MemottoProvider;
import com.zennolix.memotto.core.vc.etc.SettingsScreenTest;
import com.zennolix.memotto.core.vc.etc.SyncSettingActivity;
import com.zennolix.memotto.drawable.MemottoAppBase;
import com.zennolix.memotto.storage.diary.DiaryEntry;
import com.zennolix.memotto.storage.diary.WeatherRecord;

import drivestub.LocalDriveServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The Drive sync job: SyncService runs SynchronizerAction on the local POLLING broadcast. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LocalDriveServer drive;
    /**
     * Cast once so its own methods can be called; it also serves as the Context for preferences
     * and receivers.
     */
    private MemottoAppBase app;

    @Before
    public void setUp() throws Exception {
        drive = new LocalDriveServer(tmp.newFolder("drive"));
        drive.start();
        // Read from the started server, and cleared in tearDown.
        System.setProperty("drive.root.url", drive.getRootUrl());
        app = (MemottoAppBase) RuntimeEnvironment.getApplication();
        new PrefsStore(app).setGoogleAccount("user@example.com", "User");
        // sync_only_wifi_connected is false so the Wi-Fi state cannot hold a run back.
        app.getSharedPreferences("preferences", 0).edit()
                .putBoolean("use_google_drive", true).putBoolean("sync_only_wifi_connected", false).commit();
        // Set through the dialog before each test; the wrong-password test types another one
        // later.
        setSyncPassword("secret");
    }

    @After
    public void tearDown() {
        System.clearProperty("drive.root.url");
        drive.stop();
    }

    @Test
    public void entrySyncedUpComesBackDownOnNewInstall() throws Exception {
        saveEntry("Walked by the river");
        // The first run creates meta and uploads the dirty entry as rev1.zip.
        assertEquals(5, last(sync()));
        assertTrue(driveNames().contains("meta"));
        assertTrue(driveNames().contains("rev1.zip"));

        newInstall();
        assertEquals(0, bodies().size());
        // With store and sync state cleared, the run brings the entry down from rev1.zip.
        assertEquals(5, last(sync()));
        assertEquals("[Walked by the river]", bodies().toString());
        assertFalse("the downloaded entry is not sent back", driveNames().contains("rev2.zip"));
    }

    @Test
    public void weatherWithoutReadingsComesBackDownWithoutThem() throws Exception {
        saveEntry("Walked by the river");
        // Weather gets only a name and the diary id, no readings, and is dirty so it is uploaded.
        ContentRepository repository = new ContentRepository(app);
        WeatherRecord weather = new WeatherRecord();
        weather.setDiaryId(rows().get(0).getAsString("id"));
        weather.setName("Sapporo");
        weather.setDirtyFlag(1);
        repository.saveWeather(weather);
        assertEquals(5, last(sync()));

        newInstall();
        assertEquals(5, last(sync()));
        List<String> ids = new ArrayList<>();
        // Fills ids with the weather ids of the re-downloaded diary.
        repository.collectWeatherIds(ids, rows().get(0).getAsString("id"));
        weather = repository.getWeather(ids.get(0));
        assertEquals("Sapporo", weather.getName());
        // Readings never set come back as NaN, Integer.MIN_VALUE and Long.MIN_VALUE rather than
        // zero.
        assertTrue(Float.isNaN(weather.getTempMin()) && Float.isNaN(weather.getRain3h()));
        assertEquals(Integer.MIN_VALUE, weather.getWeatherId());
        assertEquals(Long.MIN_VALUE, weather.getSunrise());
    }

    @Test
    public void lockHeldByAnotherDeviceOrUnreadableStopsTheSync() throws Exception {
        // Syncing the empty store first creates meta, which lockMeta then overwrites.
        assertEquals(5, last(sync()));
        saveEntry("Not yet sent");
        // A lock held by another device, then text that is not JSON at all.
        for (String lock : new String[]{"{\"dev\":\"another-device\"}", "not a lock"}) {
            lockMeta(lock);
            List<Integer> statuses = sync();
            // Both end on -6 with nothing uploaded, and meta's description is still the lock
            // written, so the run left it as found.
            assertEquals(lock, -6, last(statuses));
            assertFalse(lock, driveNames().contains("rev1.zip"));
            assertEquals(lock, meta().get("description").getAsString());
        }
    }

    @Test
    public void wrongPasswordBringsNothingDownAndReleasesTheLock() throws Exception {
        saveEntry("Walked by the river");
        assertEquals(5, last(sync()));

        newInstall();
        // Same Drive content, but the run uses a password other than the one it was synced with.
        setSyncPassword("wrong");
        List<Integer> statuses = sync();
        // -10 is checked anywhere in the list, since a run goes on past it to release the lock.
        assertTrue(statuses.toString(), statuses.contains(-10));
        assertEquals(0, bodies().size());
        // The test reads an empty description as the lock released.
        assertEquals("", meta().get("description").getAsString());
    }

    @Test
    public void failedDriveCallEndsTheRunAndTheNextPollSyncsAgain() throws Exception {
        // The service starts while the server is up, so the failure lands in the run, not at
        // start-up.
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        drive.stop();
        // A run against the stopped server ends on -5.
        assertEquals(-5, last(poll()));
        drive.start();
        // Set again from the restarted server's root URL.
        System.setProperty("drive.root.url", drive.getRootUrl());
        // The same service instance syncs fully on its next poll.
        assertEquals(5, last(poll()));
        service.destroy();
    }

    @Test
    public void jobStartedOnJobPollingBringsAnEntryChangedOnTheOtherInstallBackChanged() throws Exception {
        saveEntry("Walked by the river");
        assertEquals(5, last(syncJob()));
        // The first install's row and preferences, copied so later changes do not alter the
        // snapshot.
        ContentValues firstRow = rows().get(0);
        Map<String, ?> firstPrefs = new java.util.HashMap<>(app.getSharedPreferences("preferences", 0).getAll());

        newInstall();
        assertEquals(5, last(syncJob()));
        ContentRepository repository = new ContentRepository(app);
        // The second install edits its downloaded entry and marks it dirty so its next run uploads
        // it.
        DiaryEntry diary = repository.findDiary(rows().get(0).getAsLong("_id"));
        diary.setBody("Walked by the sea");
        diary.setDirtyFlag(1);
        repository.saveDiary(rows().get(0).getAsLong("_id"), diary, new ArrayList<String>());
        assertEquals(5, last(syncJob()));
        assertTrue(driveNames().contains("rev2.zip"));

        // back on the first install: its own row and sync state as it left them
        newInstall();
        // Without _id the insert gets a fresh row id.
        firstRow.remove("_id");
        app.getContentResolver().insert(MemottoProvider.Table.DIARY.contentUri, firstRow);
        android.content.SharedPreferences.Editor prefs = app.getSharedPreferences("preferences", 0).edit();
        // The five sync keys newInstall removes; Integers go back with putInt, anything else, a
        // missing key's null included, with putString.
        for (String key : new String[]{"sync_dev_uuid", "sync_repo_uuid", "sync_repo_rev", "app_folder_file_id", "meta_file_id"}) {
            Object value = firstPrefs.get(key);
            if (value instanceof Integer) {
                prefs.putInt(key, (Integer) value);
            } else {
                prefs.putString(key, (String) value);
            }
        }
        prefs.commit();
        assertEquals("[Walked by the river]", bodies().toString());
        assertEquals(5, last(syncJob()));
        // The first install's run picks up rev2.zip and replaces the body.
        assertEquals("[Walked by the sea]", bodies().toString());
    }

    @Test
    public void photoWhoseFileIsMissingStaysUnsentByTheServiceAndTheJob() throws Exception {
        saveEntry("With a lost photo");
        ContentValues diary = rows().get(0);
        // Three bytes linked to the diary; getPath is the file name in the files folder, which
        // deleteFile removes.
        String path = new ContentRepository(app).insertPhoto(new byte[] {1, 2, 3}, null, diary.getAsString("id"), new java.util.Date()).getPath();
        assertTrue(app.deleteFile(path));
        assertEquals(5, last(sync()));
        // The run still ends on 5, with the photo left dirty.
        assertEquals("the service leaves the unsent photo dirty", 1, dirtyPhotos());

        ContentValues dirty = new ContentValues();
        dirty.put("dirty_flg", 1);
        // Marking the diary dirty again gives the job a run with the same lost photo.
        app.getContentResolver().update(android.content.ContentUris.withAppendedId(MemottoProvider.Table.DIARY.contentUri, diary.getAsLong("_id")), dirty, null, null);
        assertEquals(5, last(syncJob()));
        assertEquals("the job leaves the unsent photo dirty", 1, dirtyPhotos());
    }

    @Test
    public void withDriveOffTheJobEndsWithoutSyncing() throws Exception {
        // Drive off for this test only; setUp turns it on for the others.
        app.getSharedPreferences("preferences", 0).edit().putBoolean("use_google_drive", false).commit();
        saveEntry("Stays here");
        // No status at all is broadcast, and the server holds no file.
        assertTrue(syncJob().isEmpty());
        assertTrue(drive.files().isEmpty());
    }

    @Test
    public void progressBroadcastWithoutExtrasReadsAsStatusZero() {
        // A global broadcast with no extras, as the receiver sees a missing status.
        app.sendBroadcast(new Intent("SYNC_PROGRESS_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        // Notification id 1 shows the started message, so a status read as 0 maps to it.
        android.app.Notification shown = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(1);
        assertEquals(app.getString(com.zennolix.memotto.drawable.StringIds.msg_sync_progress_started), shadowOf(shown).getContentText());
    }

    // helpers ------------------------------------------------------

    /** Typed into the sync settings' password dialog, as a user does. */
    private void setSyncPassword(String password) {
        // SettingsScreenTest opens the preference dialog with the sync_password key.
        AlertDialog dialog = SettingsScreenTest.openDialog(SettingsScreenTest.preferences(
                Robolectric.buildActivity(SyncSettingActivity.class).setup().get()), "sync_password");
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle so the dialog's click is handled before the password is used.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void saveEntry(String body) {
        ContentRepository repository = new ContentRepository(app);
        DiaryEntry diary = repository.createDiary();
        diary.setBody(body);
        // Dirty so the next run uploads it.
        diary.setDirtyFlag(1);
        repository.saveDiary(null, diary, new ArrayList<String>());
    }

    /** Another install: empty store (unsynced rows are deleted outright) and no sync state of its own. */
    private void newInstall() {
        // Must come before the delete: every row gets an empty rev_id, the unsynced state in which
        // the delete removes rows outright.
        ContentValues unsynced = new ContentValues();
        unsynced.put("rev_id", "");
        app.getContentResolver().update(MemottoProvider.Table.DIARY.contentUri, unsynced, null, null);
        app.getContentResolver().delete(MemottoProvider.Table.DIARY.contentUri, null, null);
        // Each sync key the job test restores is removed here.
        app.getSharedPreferences("preferences", 0).edit().remove("sync_dev_uuid").remove("sync_repo_uuid")
                .remove("sync_repo_rev").remove("app_folder_file_id").remove("meta_file_id").commit();
    }

    private List<String> bodies() {
        List<String> bodies = new ArrayList<>();
        // Rows whose deleted_flg is set are left out.
        try (Cursor c = app.getContentResolver().query(MemottoProvider.Table.DIARY.contentUri, null, "deleted_flg = 0", null, null)) {
            while (c.moveToNext()) {
                bodies.add(c.getString(c.getColumnIndexOrThrow("body")));
            }
        }
        return bodies;
    }

    private int dirtyPhotos() {
        try (Cursor c = app.getContentResolver().query(MemottoProvider.Table.PHOTO.contentUri, null, "dirty_flg = 1", null, null)) {
            return c.getCount();
        }
    }

    private List<ContentValues> rows() {
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(MemottoProvider.Table.DIARY.contentUri, null, "deleted_flg = 0", null, null)) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                // Copies every column of the current row, _id included.
                android.database.DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Syncs as on API 26+: the periodic PollingJobService announces JOB_POLLING, the app schedules SyncJobService,
     * which then runs as that job until it reports the job finished.
     */
    private List<Integer> syncJob() throws InterruptedException {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Job 1 is cancelled first, so the pending job checked below was scheduled by this poll.
        scheduler.cancel(1);
        // onStartJob returns false here, so the polling job has nothing left running.
        assertFalse("the polling job is done on return", Robolectric.buildService(PollingJobService.class).create().get().onStartJob(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SyncJobService.class.getName(), scheduler.getPendingJob(1).getService().getClassName());
        // Built directly; the scheduler is only checked, never run.
        final SyncJobService job = Robolectric.buildService(SyncJobService.class).create().get();
        List<Integer> statuses = new ArrayList<>();
        BroadcastReceiver receiver = recordStatuses(statuses);
        // True means the job keeps working after return, until it reports finished.
        assertTrue(job.onStartJob(null));
        // Idles every 20 ms for up to 30 s until the job reports finished.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !shadowOf(job).getIsJobFinished(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle delivers statuses broadcast just before the finish.
        shadowOf(Looper.getMainLooper()).idle();
        app.unregisterReceiver(receiver);
        assertTrue("job finished", shadowOf(job).getIsJobFinished());
        assertNoSyncThreadLeft();
        return statuses;
    }

    /** Starts SyncService, polls it once and stops it. */
    private List<Integer> sync() throws InterruptedException {
        // Started first so the service is there to receive the broadcast.
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        List<Integer> statuses = poll();
        // Destroyed so the next sync call starts a new service.
        service.destroy();
        return statuses;
    }

    /** Sends the POLLING broadcast to the started SyncService and collects the statuses until the run ends. */
    private List<Integer> poll() throws InterruptedException {
        List<Integer> statuses = new ArrayList<>();
        BroadcastReceiver receiver = recordStatuses(statuses);
        // The request goes out locally, while statuses come back as global broadcasts to the
        // receiver.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.zennolix.libs.action.POLLING"));
        // Idles every 20 ms for up to 30 s until a status ends the run.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !ended(statuses); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        app.unregisterReceiver(receiver);
        assertNoSyncThreadLeft();
        return statuses;
    }

    /** The thread a run was started on ends with the run. */
    private static void assertNoSyncThreadLeft() throws InterruptedException {
        // The run's thread is named "other".
        assertFalse("sync thread left running", threadAlive("other"));
    }

    /** Gives the threads of this name 5 s to end; true if one still runs. */
    static boolean threadAlive(String name) throws InterruptedException {
        // Each live thread with the name is joined for up to 5 s; the first still alive returns
        // true, so the wait grows by 5 s per matching thread.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) {
                thread.join(5000);
                if (thread.isAlive()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Registers a receiver that adds each sync status the app broadcasts to statuses. */
    private BroadcastReceiver recordStatuses(final List<Integer> statuses) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A status without the extra is stored as Integer.MIN_VALUE.
                statuses.add(intent.getIntExtra("status", Integer.MIN_VALUE));
            }
        };
        // Registered on the application, not LocalBroadcastManager, since statuses are global
        // broadcasts.
        app.registerReceiver(receiver, new IntentFilter("SYNC_PROGRESS_ACTION"));
        return receiver;
    }

    /** 5 ends a run; so does any failure code except -10, after which the lock is still released. */
    private static boolean ended(List<Integer> statuses) {
        for (int s : statuses) {
            // e.g. [-10] keeps waiting while [-10, 5] ends it; an empty list never ends it.
            if (s == 5 || (s < 0 && s != -10)) {
                return true;
            }
        }
        return false;
    }

    private static int last(List<Integer> statuses) {
        // An empty list gives Integer.MIN_VALUE, so an assertion on it fails with a value instead
        // of an exception.
        return statuses.isEmpty() ? Integer.MIN_VALUE : statuses.get(statuses.size() - 1);
    }

    private List<String> driveNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (JsonObject f : drive.files()) {
            names.add(f.get("name").getAsString());
        }
        return names;
    }

    /**
     * First file named meta; an AssertionError when the run never created it.
     */
    private JsonObject meta() throws Exception {
        for (JsonObject f : drive.files()) {
            if (f.get("name").getAsString().equals("meta")) {
                return f;
            }
        }
        throw new AssertionError("no meta on Drive");
    }

    /** Writes the lock as another device would, through the app's Drive client. */
    private void lockMeta(String lock) throws Exception {
        // Holder the callback can write from inside the lambda.
        final Exception[] failure = new Exception[1];
        String metaId = meta().get("id").getAsString();
        // The update runs on its own thread and is joined for up to 10 s; a reported failure is
        // thrown on the test thread.
        Thread writer = new Thread(() -> DriveFileLookup.updateFile(app, metaId, lock, new DriveFileLookup.DoneCallback() {
            public void onDone() {
            }

            public void failed(Exception e) {
                failure[0] = e;
            }
        }));
        writer.start();
        writer.join(10000);
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
