/*
 * Links the diary, photo and weather tables to the service-based sync base class. applyTo collects
 * a limited batch of dirty diaries with their dirty photos that have files and their weather rows,
 * stamps each with a new revision id and saves their row ids. onFinished then marks only those
 * rows clean with that revision id. onEntry stores incoming records as clean, non-local rows, and
 * onReset marks every row local. File streams pass through the app's ciphers, loaded by
 * initCiphers, which every data hook calls first; isExecutable holds sync back while the app is
 * marked active.
 */
package com.zennolix.memotto.core.service;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import app.cloud.QueryHelper;
import app.cloud.UuidCodec;
import app.db.where.ColumnFilter;
import app.db.where.NotEqualFilter;

import com.zennolix.libs.app.sync.State;
import com.zennolix.libs.app.sync.SyncAccount;
import com.zennolix.libs.app.sync.SyncServiceBase;
import com.zennolix.libs0.storage.io.StorageUtils;
import com.zennolix.memotto.drawable.MemottoAppBase;
import com.zennolix.memotto.storage.StorageSettings;
import com.zennolix.memotto.storage.diary.DiaryEntry;
import com.zennolix.memotto.storage.diary.PhotoRecord;
import com.zennolix.memotto.storage.diary.WeatherRecord;
import com.zennolix.memotto.core.content.MemottoProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends SyncServiceBase {

    private static final String TAG = "SyncService";

    /**
     * Set only by initCiphers; openOutput encrypts with writeCipher and openStream decrypts with
     * readCipher.
     */
    private Cipher readCipher;
    private Cipher writeCipher;

    /**
     * The row _ID values of the batch collected by the last applyTo; applyTo clears them and
     * onFinished marks them clean.
     */
    private List<Long> diaryIds = new ArrayList<>();
    private List<Long> photoIds = new ArrayList<>();
    private List<Long> weatherIds = new ArrayList<>();
    /**
     * Created for each batch in applyTo; it is null until then.
     */
    private String revId = null;

    private QueryHelper store;

    public SyncService() {
        this(null);
    }

    public SyncService(MemottoProvider provider) {
        store = new QueryHelper(this, provider);
    }


    @Override
    protected SyncAccount getSyncAccount() {
        return createSyncAccount();
    }

    /**
     * If sync is not available the account is LOCKED; with password encryption off, an empty
     * password is used; if no password is stored it is NO_PASSWORD; otherwise the stored Base64
     * value is decrypted with the app's decrypt cipher.
     */
    private SyncAccount createSyncAccount() {
        StorageSettings _s = new StorageSettings(this);
        MemottoAppBase _a = (MemottoAppBase) getApplication();
        if (!_a.isSyncAvailable()) {
            return SyncAccount.LOCKED;
        }

        // Without password encryption the account is built from an empty password.
        if (!_s.isEncryptWithPassword()) {
            return SyncAccount.of("");
        }
        // Null and empty both count as no password, because TextUtils.isEmpty covers both.
        String _pwd = _s.getSyncPassword();
        if (TextUtils.isEmpty(_pwd)) {
            return SyncAccount.NO_PASSWORD;
        }

        return SyncAccount.of(StorageUtils.decryptFromBase64(_a.getDecryptCipher(), _pwd));
    }

    /**
     * Loads both ciphers only when the app can unlock; a false result makes every caller return
     * early.
     */
    private boolean initCiphers() {
        MemottoAppBase _a = (MemottoAppBase) getApplication();
        boolean _ret;
        if (_ret = _a.canUnlock()) {
            readCipher = _a.getDecryptCipher();
            writeCipher = _a.getEncryptCipher();
        }
        return _ret;
    }

    /**
     * Inserts a downloaded diary, photo or weather record; an unknown type is ignored, and nothing
     * is stored while the app is locked.
     */
    @Override
    protected void onEntry(String type, JSONObject payload) {
        Log.d(TAG, "update()");
        if (!initCiphers()) {
            return;
        }
        switch (type) {
            case "diary": {
                DiaryEntry _rec = new DiaryEntry();
                _rec.fromJson(payload);
                ContentValues _cv = new ContentValues();
                _rec.toContentValues(_cv);
                // records from the server are neither dirty nor local
                _cv.put("dirty_flg", Integer.valueOf(0));
                _cv.put("local_flg", Integer.valueOf(0));
                store.insert(MemottoProvider.Table.DIARY.contentUri, _cv);
                break;
            }

            case "photo": {
                PhotoRecord _rec = new PhotoRecord();
                _rec.fromJson(payload);
                ContentValues _cv = new ContentValues();
                _rec.toContentValues(_cv);
                // records from the server are neither dirty nor local
                _cv.put("dirty_flg", Integer.valueOf(0));
                _cv.put("local_flg", Integer.valueOf(0));
                store.insert(MemottoProvider.Table.PHOTO.contentUri, _cv);
                break;
            }

            case "owm_weather2_5": {
                WeatherRecord _rec = new WeatherRecord();
                _rec.fromJson(payload);
                ContentValues _cv = new ContentValues();
                _rec.toContentValues(_cv);
                // records from the server are neither dirty nor local
                _cv.put("dirty_flg", Integer.valueOf(0));
                _cv.put("local_flg", Integer.valueOf(0));
                store.insert(MemottoProvider.Table.OWM_WEATHER2_5.contentUri, _cv);
                break;
            }
        }
    }

    @Override
    protected boolean isExecutable() {
        MemottoAppBase _a = (MemottoAppBase) getApplication();
        return !_a.isActive();
    }

    @Override
    protected void onReset() {
        if (!initCiphers()) {
            return;
        }
        if (!store.isAvailable()) {
            return;
        }

        ContentValues _cv = new ContentValues();
        _cv.put("local_flg", Integer.valueOf(1));
        store.update(MemottoProvider.Table.DIARY.contentUri, _cv, null, null);
        store.update(MemottoProvider.Table.PHOTO.contentUri, _cv, null, null);
        store.update(MemottoProvider.Table.OWM_WEATHER2_5.contentUri, _cv, null, null);
    }

    @Override
    protected OutputStream openOutput(String fileName) throws FileNotFoundException {
        // The output goes to a private app file, encrypted with writeCipher.
        return StorageUtils.openCipherOutput(openFileOutput(fileName, MODE_PRIVATE), writeCipher);
    }


    @Override
    protected int applyTo(State s) throws JSONException {
        Log.d(TAG, "collectDirty()");

        if (!initCiphers()) {
            return 0;
        }
        if (!store.isAvailable()) {
            return 0;
        }
        diaryIds.clear();
        photoIds.clear();
        weatherIds.clear();
        // A new revision id per batch; onFinished writes this same id back to the rows
        // collected here.
        revId = UuidCodec.generateId();

        long _totalFilesSize = 0;
        int _processed = 0, _ret = 0;
        // The filter skips diaries with an empty "id", so they are neither sent nor counted.
        NotEqualFilter _filter = new NotEqualFilter("id", "");
        Cursor _diaries = store.queryDirtyRecords(MemottoProvider.Table.DIARY.contentUri, _filter);
        if (_diaries != null) {
            _ret = _diaries.getCount();
            while (_diaries.moveToNext()) {
                ContentValues _cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(_diaries, _cv);
                DiaryEntry _rec = DiaryEntry.fromContentValues(_cv);
                _rec.setRevisionId(revId);
                s.addRecord("diary", _rec.toJson());
                diaryIds.add(_cv.getAsLong(BaseColumns._ID));

                // Child rows are looked up by the diary's record id, so photos and weather go into
                // the same batch as their diary.
                _totalFilesSize += collectPhotos(s, _rec.getRecordId());
                collectWeather(s, _rec.getRecordId());
                _processed += 1;
                if (_totalFilesSize > 2000000L
                        || _processed > 100) {
                    break;
                }
            }
            _diaries.close();
        }

        return _ret - _processed;
    }

    /**
     * Returns the byte total of the photo files it attached for one diary; photo records go into
     * the state only together with their file.
     */
    private long collectPhotos(State s, String diaryId) throws JSONException {
        ColumnFilter _filter = new ColumnFilter("diary_id", diaryId);
        Cursor _photos = store.queryDirtyRecords(MemottoProvider.Table.PHOTO.contentUri, _filter);
        long _totalFilesSize = 0;
        if (_photos != null) {
            while (_photos.moveToNext()) {
                ContentValues _cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(_photos, _cv);
                PhotoRecord _rec = PhotoRecord.fromContentValues(_cv);
                _rec.setRevisionId(revId);
                // Paths are resolved under getFilesDir(); a missing file leaves the record out of
                // this batch.
                File _file = new File(getFilesDir(), _rec.getPath());
                if (_file.exists()) {
                    s.addRecord("photo", _rec.toJson());
                    s.addFile(_rec.getPath());
                    _totalFilesSize += _file.length();
                    // Only a photo that was sent is marked clean; one whose file is missing
                    // stays dirty.
                    photoIds.add(_cv.getAsLong(BaseColumns._ID));
                }
                else {
                    Log.d(TAG, "photo file not exists: " + _rec.getPath());
                }
            }
            _photos.close();
        }
        return _totalFilesSize;
    }

    /**
     * Adds all of the diary's dirty weather rows and saves their ids; weather has no files, so it
     * does not count toward the size limit.
     */
    private void collectWeather(State s, String diaryId) throws JSONException {
        ColumnFilter _filter = new ColumnFilter("diary_id", diaryId);

        Cursor _dw = store.queryDirtyRecords(MemottoProvider.Table.OWM_WEATHER2_5.contentUri, _filter);
        if (_dw != null) {
            while (_dw.moveToNext()) {
                ContentValues _cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(_dw, _cv);
                WeatherRecord _rec = WeatherRecord.fromContentValues(_cv);
                _rec.setRevisionId(revId);
                s.addRecord("owm_weather2_5", _rec.toJson());
                weatherIds.add(_cv.getAsLong(BaseColumns._ID));
            }
            _dw.close();
        }
    }

    @Override
    @SneakyThrows
    protected InputStream openStream(String fileName) {
        // Decrypts with readCipher; SneakyThrows lets the checked FileNotFoundException escape
        // without a throws clause.
        return StorageUtils.openCipherInput(openFileInput(fileName), readCipher);
    }

    /**
     * Only the rows collected by the last applyTo are cleared, each by id, with that batch's
     * revision id.
     */
    @Override
    protected void onFinished() {
        Log.d(TAG, "clearDirtyFlags()");
        if (!initCiphers()) {
            return;
        }
        if (!store.isAvailable()) {
            return;
        }

        // Clean, not local, and stamped with the batch's revision id, the same value written into
        // the records that were sent.
        ContentValues _cv = new ContentValues();
        _cv.put("dirty_flg", Integer.valueOf(0));
        _cv.put("local_flg", Integer.valueOf(0));
        _cv.put("rev_id", revId);
        markRecordsClean(MemottoProvider.Table.DIARY.contentUri, diaryIds, _cv);
        markRecordsClean(MemottoProvider.Table.PHOTO.contentUri, photoIds, _cv);
        markRecordsClean(MemottoProvider.Table.OWM_WEATHER2_5.contentUri, weatherIds, _cv);
    }

    /**
     * Updates each row through its own id URI, so rows that became dirty after collection but are
     * not in the list are left alone.
     */
    private void markRecordsClean(Uri uri, List<Long> ids, ContentValues cv) {
        for (Long _id: ids) {
            Uri _tmp = ContentUris.withAppendedId(uri, _id);
            store.update(_tmp, cv, null, null);
        }
    }

    @Override
    protected String getFolderTitle() {
        return "com.zennolix.Memotto";
    }

    @Override
    protected String getRepoName() {
        return "memotto";
    }
}
