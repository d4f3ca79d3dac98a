/*
 * Exercises the diary store at two levels. One goes through ContentRepository the way the editor
 * drives it; the other goes straight through the ContentResolver to check how MemottoProvider
 * handles inserts and deletes that meet existing rows. Counts are taken over whole tables, so the
 * tests rely on the store the application creates holding no diaries, photos, weather or
 * thumbnails at the start. The public static helpers writeJpeg, readFile and decode are shared
 * with other tests; LaunchTest uses writeJpeg for its shared picture.
 */
package com.zennolix.memotto.core.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import app.db.KeyValueRecord;
import com.zennolix.memotto.core.content.MemottoProvider.Table;
import com.zennolix.memotto.storage.diary.DiaryEntry;
import com.zennolix.memotto.storage.diary.PhotoRecord;
import com.zennolix.memotto.storage.diary.WeatherRecord;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The diary store: ContentRepository over MemottoProvider (provider2) as the editor uses it, and the provider's sync rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiaryStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    @Test
    public void editorSavesDiaryWithPhotosAndWeatherReadsItBackChangesAndDeletesIt() throws Exception {
        // One repository serves every step, and the entry is later reloaded, changed and deleted
        // through its provider row id.
        ContentRepository repo = new ContentRepository(app);

        // As EditDiaryActivity does: a new entry, two photos on the "*tmp*" diary each with its thumbnail, the weather, then save.
        DiaryEntry diary = repo.createDiary();
        diary.setBody("A day at the sea");
        diary.setTime(1700000000000L);
        diary.setMood(3);
        String[] photoIds = new String[2];
        for (int i = 0; i < 2; i++) {
            // i=0 writes a 64×48 picture and i=1 a 40×30 one; both go to the same cache file, so
            // each must be saved before the next pass overwrites it.
            Uri picture = writeJpeg(app, 64 - 24 * i, 48 - 18 * i);
            PhotoRecord photo = repo.savePhoto(picture, "*tmp*", new Date(), "S");
            // The thumbnail is made from the same picture and tied to the photo's record id and
            // time; it is later found by the photo id alone.
            repo.saveThumbnail(picture, photo.getRecordId(), photo.getTime());
            photoIds[i] = photo.getRecordId();
        }
        // A weather looked up without a place: no coordinates.
        WeatherRecord weather = new WeatherRecord();
        weather.setDiaryId(diary.getRecordId());
        weather.setTime(diary.getTime());
        weather.setName("Tokyo");
        weather.setTemp(20.5f);
        weather.setDirtyFlag(1);
        repo.saveWeather(weather);
        diary.setDirtyFlag(1);
        // A null row id saves a new entry, unlike the later save that passes rowId.
        DiaryEntry saved = repo.saveDiary(null, diary, new ArrayList<String>());
        // The returned entry keeps the id made by createDiary, which the photo and weather rows
        // are matched on below.
        assertEquals(diary.getRecordId(), saved.getRecordId());

        // Read back by query on the provider.
        long rowId;
        try (Cursor c = cr.query(Table.DIARY.contentUri, null, "id=?", new String[] {diary.getRecordId()}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("A day at the sea", c.getString(c.getColumnIndexOrThrow("body")));
            assertEquals(1700000000000L, c.getLong(c.getColumnIndexOrThrow("time")));
            assertEquals(3, c.getInt(c.getColumnIndexOrThrow("mood")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("dirty_flg")));
            // The provider's _id is kept to load, change and delete the same entry later.
            rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
        }
        assertEquals("the *tmp* photos are re-pointed to the saved diary", 2, count(Table.PHOTO.contentUri, "diary_id=?", diary.getRecordId()));
        assertEquals(1, count(Table.OWM_WEATHER2_5.contentUri, "diary_id=?", diary.getRecordId()));
        // The weather is found by listing the weather ids for the diary and loading the first one.
        assertEquals("Tokyo", repo.getWeather(collectWeather(repo, diary.getRecordId()).get(0)).getName());
        // Counted over the whole table: two photos give two thumbnails.
        assertEquals("each photo keeps its own thumbnail", 2, count(Table.THUMBNAIL.contentUri, null));

        // Each photo's bytes come back decrypted through the provider's openFile, as stored.
        for (int i = 0; i < 2; i++) {
            long photoRow;
            try (Cursor c = cr.query(Table.PHOTO.contentUri, null, "id=?", new String[] {photoIds[i]}, null)) {
                c.moveToFirst();
                photoRow = c.getLong(c.getColumnIndexOrThrow("_id"));
            }
            // The image is opened by the photo row's _id, not by its record id, so the row is
            // looked up first.
            byte[] stored = readFile(ContentUris.withAppendedId(Table.PHOTO_IMAGE.contentUri, photoRow));
            assertArrayEquals(repo.loadPhotoData(photoIds[i]), stored);
            // Decoding gives a width of 64 for the first photo and 40 for the second, which shows
            // the two photos did not swap or share data.
            assertEquals(64 - 24 * i, decode(stored).getWidth());
            assertNotNull(repo.getThumbnail(photoIds[i]).getData());
        }

        // Changed as the editor saves a stored entry.
        DiaryEntry edit = repo.findDiary(rowId);
        edit.setBody("A day in the hills");
        edit.setMood(5);
        // Passing the row id updates the stored entry; the count of one below shows that no second
        // row was made.
        repo.saveDiary(rowId, edit, new ArrayList<String>());
        DiaryEntry changed = repo.findDiary(rowId);
        assertEquals("A day in the hills", changed.getBody());
        assertEquals(5, changed.getMood());
        assertEquals(1, count(Table.DIARY.contentUri, null));

        // Every related table must end empty, so deleting the entry takes its photos, weather and
        // thumbnails with it.
        repo.deleteDiary(rowId);
        assertEquals(0, count(Table.DIARY.contentUri, null));
        assertEquals(0, count(Table.PHOTO.contentUri, null));
        assertEquals(0, count(Table.OWM_WEATHER2_5.contentUri, null));
        assertEquals(0, count(Table.THUMBNAIL.contentUri, null));
    }

    @Test
    public void insertOverwritesCleanMatchAndRenamesDirtyMatchAsConflict() {
        // A clean row with the same id is overwritten in place.
        Uri first = cr.insert(Table.DIARY.contentUri, diaryValues("d1", "", 0, "first"));
        // Same id d1 and still clean, so the provider returns the first row's Uri and replaces its
        // body.
        Uri again = cr.insert(Table.DIARY.contentUri, diaryValues("d1", "r1", 0, "second"));
        assertEquals(first, again);
        assertEquals(1, count(Table.DIARY.contentUri, null));
        assertEquals("second", bodyOf("d1"));

        // A local edit (dirty) meeting an incoming row with the same id keeps its data under a new id, flagged as a conflict,
        // and its photo and weather follow it.
        ContentValues edit = diaryValues("d1", "r1", 1, "local edit");
        // Marks the row dirty with revision r1, as a local edit made after a sync would.
        cr.update(first, edit, null, null);
        cr.insert(Table.PHOTO.contentUri, photoValues("p1", "d1"));
        ContentValues weather = new ContentValues();
        WeatherRecord w = new WeatherRecord();
        w.setDiaryId("d1");
        w.setLatitude(1.0);
        w.setLongitude(2.0);
        // This weather has coordinates, unlike the one in the editor test, and is tied to d1 like
        // the photo.
        cr.insert(Table.OWM_WEATHER2_5.contentUri, w.toContentValues(weather));

        // Revision r2 arriving over a dirty row: the incoming data takes the id d1 in a new row,
        // while the old row keeps its _id.
        Uri incoming = cr.insert(Table.DIARY.contentUri, diaryValues("d1", "r2", 0, "remote"));
        assertNotEquals(first, incoming);
        assertEquals("remote", bodyOf("d1"));
        String renamed;
        // Queried by the first Uri, the old row is reached through its unchanged _id even though
        // its id has changed.
        try (Cursor c = cr.query(first, null, null, null, null)) {
            c.moveToFirst();
            renamed = c.getString(c.getColumnIndexOrThrow("id"));
            assertNotEquals("d1", renamed);
            assertEquals("local edit", c.getString(c.getColumnIndexOrThrow("body")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("conflict_flg")));
        }
        assertEquals(1, count(Table.PHOTO.contentUri, "diary_id=?", renamed));
        assertEquals(1, count(Table.OWM_WEATHER2_5.contentUri, "diary_id=?", renamed));
        // Nothing is left on d1 for the incoming row, which arrives without photos.
        assertEquals(0, count(Table.PHOTO.contentUri, "diary_id=?", "d1"));
    }

    @Test
    public void registryInsertOverwritesTheRowWithItsKeyAndAddsANewKey() {
        // The registry has no diary_id: the provider matches the row with the same key, the "rev_no" made with the database.
        KeyValueRecord rev = new KeyValueRecord();
        rev.setKey("rev_no");
        rev.setIntValue(7);
        // The key rev_no already exists, so this insert replaces its value with 7 instead of
        // adding a row.
        cr.insert(Table.REGISTRY.contentUri, rev.toContentValues(new ContentValues()));
        KeyValueRecord fonts = new KeyValueRecord();
        fonts.setKey("fontlist");
        fonts.setValue("[]");
        cr.insert(Table.REGISTRY.contentUri, fonts.toContentValues(new ContentValues()));
        // Ordered by _id, the rev_no row made first comes before fontlist; two rows rather than
        // three shows there is no duplicate row for the key.
        try (Cursor c = cr.query(Table.REGISTRY.contentUri, null, null, null, "_id")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            // The int value 7 reads back as the string "7" from the value column.
            assertEquals("7", c.getString(c.getColumnIndexOrThrow("value")));
        }
    }

    @Test
    public void deleteFlagsSyncedDiaryAndRemovesUnsyncedOne() {
        // Revision r7 and clean: the server knows this entry, so deleting it must leave a row that
        // a later sync can send.
        cr.insert(Table.DIARY.contentUri, diaryValues("synced", "r7", 0, "on the server"));
        cr.insert(Table.PHOTO.contentUri, photoValues("ps", "synced"));
        // No revision and dirty: this entry was never synced, so it can simply be removed.
        cr.insert(Table.DIARY.contentUri, diaryValues("local", "", 1, "only here"));
        cr.insert(Table.PHOTO.contentUri, photoValues("pl", "local"));

        // A delete with no selection covers all diaries; the result counts both, whether a diary
        // was flagged or removed.
        assertEquals(2, cr.delete(Table.DIARY.contentUri, null, null));

        try (Cursor c = cr.query(Table.DIARY.contentUri, null, null, null, null)) {
            assertEquals("the unsynced diary is gone, the synced one stays as a tombstone", 1, c.getCount());
            c.moveToFirst();
            assertEquals("synced", c.getString(c.getColumnIndexOrThrow("id")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("deleted_flg")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("dirty_flg")));
        }
        // Photos follow their diary: pl is gone along with local, and ps is flagged like synced.
        try (Cursor c = cr.query(Table.PHOTO.contentUri, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("ps", c.getString(c.getColumnIndexOrThrow("id")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("deleted_flg")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("dirty_flg")));
        }
    }

    /**
     * Builds provider input from a DiaryEntry so the column names match the entity's; the time is
     * fixed at 1000 because these tests do not look at it.
     */
    private static ContentValues diaryValues(String id, String rev, int dirty, String body) {
        DiaryEntry e = new DiaryEntry();
        e.setRecordId(id);
        e.setRevisionId(rev);
        e.setDirtyFlag(dirty);
        e.setBody(body);
        e.setTime(1000L);
        return e.toContentValues(new ContentValues());
    }

    private static ContentValues photoValues(String id, String diaryId) {
        PhotoRecord p = new PhotoRecord();
        p.setRecordId(id);
        p.setDiaryId(diaryId);
        // The path is only made unique per id; no file is written for it.
        p.setPath("photo-" + id + ".jpg");
        return p.toContentValues(new ContentValues());
    }

    private String bodyOf(String id) {
        try (Cursor c = cr.query(Table.DIARY.contentUri, new String[] {"body"}, "id=?", new String[] {id}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private int count(Uri uri, String selection, String... args) {
        // Arguments are dropped when there is no selection, so count(uri, null) counts the whole
        // table.
        try (Cursor c = cr.query(uri, null, selection, selection == null ? null : args, null)) {
            return c.getCount();
        }
    }

    private static List<String> collectWeather(ContentRepository repo, String diaryId) {
        List<String> ids = new ArrayList<>();
        repo.collectWeatherIds(ids, diaryId);
        return ids;
    }

    /** A small JPEG in the app's cache, as a picked picture. */
    public static Uri writeJpeg(Application app, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        // The file name is fixed, so each call overwrites the previous picture and returns the
        // same Uri.
        File file = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** Reads a provider file; Robolectric's pipe is a temp file, so the copy thread is waited for first. */
    public static byte[] readFile(Uri uri) throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        try (InputStream in = cr.openInputStream(uri)) {
            // Each StreamCopier thread found is joined with a 10-second limit; a thread that has
            // already finished returns at once.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof MemottoProvider.StreamCopier) {
                    t.join(10000);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies in 8 KiB chunks until read reports the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    public static Bitmap decode(byte[] jpeg) {
        // Checks that the first two bytes are FF D8, the JPEG start-of-image marker, before
        // decoding.
        assertTrue("a JPEG", jpeg.length > 2 && (jpeg[0] & 0xff) == 0xFF && (jpeg[1] & 0xff) == 0xD8);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }
}
