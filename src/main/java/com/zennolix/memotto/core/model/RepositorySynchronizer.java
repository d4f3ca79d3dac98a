/*
 * Synchronizes the local memo, photo and weather tables with an encrypted repository reached
 * through CryptoStore, and reports progress to Observers. sync takes the repository lock and
 * checks the info record and key, then pulls every revision newer than the local rev_no. It then
 * pushes dirty rows in batches, each written as a new revision, and stores the final revision
 * locally. Outgoing rows with positive ids are renumbered to negative temporary ids, and a
 * SparseIntArray maps each temporary id back to its local id. The mark methods use that map to
 * find the local rows after a write.
 */
package com.zennolix.memotto.core.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.SparseIntArray;

import com.zennolix.libs0.storage.io.StorageUtils;
import com.zennolix.memotto.app.model.entry.Memo;
import com.zennolix.memotto.app.model.entry.Photo;
import com.zennolix.memotto.app.model.entry.Setting;
import com.zennolix.memotto.app.model.entry.WeatherRecord;
import com.zennolix.memotto.model.SyncSnapshot;
import com.zennolix.memotto.model.TransferJob;

import app.sync.model.SyncRecord;
import app.helper.CipherFactory;
import app.helper.SettingsStore;

import app.db.where.BooleanFilter;
import app.db.where.ColumnFilter;
import app.db.where.NotNullFilter;
import app.db.where.SelectionBuilder;
import app.db.where.ValueFilter;
import app.db.where.WhereClause;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Observable;

import javax.crypto.Cipher;

/**
 * 暗号化リポジトリとローカルDBの同期
 */
public class RepositorySynchronizer extends Observable {
    /**
     * Every local query and update goes through this resolver, read via getContentResolver.
     */
    ContentResolver contentResolver;

    CryptoStore repository;

    /**
     * A single TransferJob is changed in place and passed to observers on every notification, so
     * observers keep receiving the same object.
     */
    TransferJob progress;

    /**
     * Repository key, used for the key check and to read and write snapshots.
     */
    byte[] key;

    /**
     * Key for local photo files, used in collectPhotos to decrypt each photo file before it is
     * sent.
     */
    byte[] databaseKey;

    public RepositorySynchronizer(ContentResolver cr, byte[] key, byte[] databaseKey, CryptoStore m) {
        super();
        this.contentResolver = cr;

        this.key = key;
        this.databaseKey = databaseKey;
        this.repository = m;

        this.progress = new TransferJob();
    }

    // ** メイン **

    public void sync(Context context) throws CryptoException {
        // The lock uuid from settings names this device as the lock owner, for both the
        // foreign-lock check and the lock call.
        SettingsStore settings = new SettingsStore(context);
        String owner = settings.getLockUuid();

        reportProgress(10);

        // ロック状態確認
        reportProgress(20);

        // These two early exits happen before the lock is held, so unlike the later failures they
        // do not call unlock.
        if (repository.isLockedByOther(context, owner)) {
            reportStatus(TransferJob.TransferStatus.ERR_LOCK_EXISTS);
            return;
        }

        if (!repository.lock(context, owner)) {
            reportStatus(TransferJob.TransferStatus.ERR_LOCK_FAILED);
            return;
        }

        // レポジトリ情報ファイルの読込み
        String keyId = createKeyCheck(key);
        reportProgress(30);
        // A null info record or one whose checksum does not verify ends the sync with
        // ERR_INVALID_METAINFO before anything is read.
        EncryptedRecord info = repository.loadInfo(context, keyId);
        if (null == info || !info.isChecksumValid()) {
            repository.unlock();

            reportStatus(TransferJob.TransferStatus.ERR_INVALID_METAINFO);
            return;
        }
        String infoLog = "** read info (rev: " + info.getRevision() + ") **";
        reportProgress(40);
        // The info record must carry the key check computed from key. A different key therefore
        // stops here with ERR_INVALID_REPOSITORY_KEY, before any snapshot is decrypted.
        if (!keyId.equals(info.getEncryptedData())) {
            repository.unlock();

            reportStatus(TransferJob.TransferStatus.ERR_INVALID_REPOSITORY_KEY);
            return;
        }
        reportProgress(50);

        // 鍵ファイルの読込み
        int loadCount = readRepository(context, key, info);
        // readRepository returns -1 as soon as a snapshot for a revision cannot be read; 0 only
        // means the local copy was already current.
        if (loadCount < 0) {
            repository.unlock();

            reportStatus(TransferJob.TransferStatus.ERR_READ_REPOSITORY);
            return;
        }
        String loadCountLog = "** read repository count: " + loadCount + " **";
        reportProgress(55);
        // Storing info's revision as rev_no means the next sync's pull starts after the revisions
        // just read.
        updateRevision(info);

        String loopCountLog = "** updated registry (pass1: " + info.getRevision() + ") **";
        reportProgress(60);

        // 書込み
        while (countDirtyRecords() > 0) {
            // Each pass sends one batch: at most 32 memos, or else one photo plus the dirty
            // weather rows. markUploaded can set children dirty again, so the loop runs until
            // countDirtyRecords sees nothing left.
            if (!pushChanges(context, key, databaseKey, info)) {
                repository.unlock();

                reportStatus(TransferJob.TransferStatus.ERR_WRITE_REPOSITORY);
                return;
            }
        }

        // After the loop, info holds the last revision written by pushChanges. Saving it as rev_no
        // keeps the next readRepository from reading this device's own snapshots back in.
        reportProgress(65);
        // rev_noの更新
        updateRevision(info);
        String loopCountAfterPushLog = "** updated registry (pass2: " + info.getRevision() + ") **";
        reportProgress(70);

        repository.unlock();

        reportStatus(TransferJob.TransferStatus.DONE);
    }

    /**
     * Record ids in the snapshot are temporary where the row had a positive local id. For example,
     * if local weather 7 was sent as -3, current maps -3 to 7, so the row with id 7 is found,
     * renamed to -3, marked clean and given the snapshot's diary_id. Rows sent with an id of zero
     * or less are not in the map and keep their id.
     */
    void markWeathersUploaded(SyncSnapshot records, SparseIntArray current) {
        int i;
        ContentResolver cr = getContentResolver();
        int count = records.getWeatherCount();
        for (i = 0; i < count; ++i) {
            WeatherRecord entry = records.getWeather(i);

            int weatherId = entry.getRecordId();
            if (current.indexOfKey(weatherId) >= 0) {
                weatherId = current.get(weatherId);
            }

            WhereClause selection =
                    new ValueFilter("id", weatherId);
            StringBuilder where = new StringBuilder(selection.toSql());
            String[] args = selection.getArgs();

            ContentValues values = new ContentValues();
            if (weatherId != entry.getRecordId()) {
                // IDを戻す
                values.put("id", entry.getRecordId());
            }
            values.put("dirty_flg", 0);
            values.put("diary_id", entry.getDiaryId());

            //カラム指定でWHERE
            cr.update(DiaryContract.WeatherColumns.weatherUri, values, where.toString(), args);
            String updLog = "** update uploaded(owmWeather): " + where + "/" + args[0] + " **";
        }
    }

    /**
     * Works like markWeathersUploaded for photos. When the id changes, the thumbnail row with the
     * same local id is renamed first, while values holds only the id, so only its id changes.
     * dirty_flg and diary_id are added afterwards and affect only the photo row.
     */
    void markPhotosUploaded(SyncSnapshot records, SparseIntArray current) {
        int i;
        ContentResolver cr = getContentResolver();
        int count = records.getPhotoCount();
        for (i = 0; i < count; ++i) {
            Photo entry = records.getPhoto(i);

            int imageId = entry.getRecordId();
            if (current.indexOfKey(imageId) >= 0) {
                imageId = current.get(imageId);
            }

            WhereClause selection =
                    new ValueFilter("id", imageId);
            StringBuilder where = new StringBuilder(selection.toSql());
            String[] args = selection.getArgs();

            ContentValues values = new ContentValues();
            if (imageId != entry.getRecordId()) {
                // IDを戻す
                values.put("id", entry.getRecordId());

                // サムネイルのIDも戻す
                cr.update(DiaryContract.ThumbnailColumns.thumbnailUri, values, where.toString(), args);
            }
            values.put("dirty_flg", 0);
            values.put("diary_id", entry.getDiaryId());

            cr.update(DiaryContract.PhotoColumns.photoUri, values, where.toString(), args);
            String updLog = "** update uploaded(photo): " + where + "/" + args[0] + " **";
        }
    }

    /**
     * Sent children are marked first. The first loop then moves children of each sent memo to the
     * memo's temporary id and marks them dirty, so they are sent later pointing at the id stored
     * in the repository.
     */
    void markUploaded(SyncSnapshot records, SparseIntArray current) {
        // Children must be marked before the loop below. Marking children sets dirty_flg to 0,
        // which would undo the re-dirtying if it ran later. Only memos that were renumbered appear
        // in current, so only their children are repointed.
        int i;
        ContentResolver cr = getContentResolver();
        markPhotosUploaded(records, current);
        markWeathersUploaded(records, current);
        int count = records.getDiaryCount();
        for (i = 0; i < count; ++i) {
            int diaryId = records.getDiary(i).getRecordId();
            if (current.indexOfKey(diaryId) >= 0) {
                int localId = current.get(diaryId);

                // 子レコードの日記IDを送信時の仮IDに付け替え、再送対象にする
                WhereClause selectVal =
                        new ValueFilter("diary_id", localId);
                StringBuilder where = new StringBuilder(selectVal.toSql());
                String[] args = selectVal.getArgs();

                ContentValues values = new ContentValues();
                values.put("dirty_flg", 1);
                values.put("diary_id", diaryId);

                //カラム指定でWHERE
                cr.update(DiaryContract.PhotoColumns.photoUri, values, where.toString(), args);
                cr.update(DiaryContract.WeatherColumns.weatherUri, values, where.toString(), args);
                String updLog = "** update uploaded(photo & owm_weather.diaryId): " + where + "/" + args[0] + " **";
            }
        }

        // メモ本体
        count = records.getDiaryCount();
        for (i = 0; i < count; ++i) {
            SyncRecord entry = records.getDiary(i);

            int diaryId = entry.getRecordId();
            if (current.indexOfKey(diaryId) >= 0) {
                diaryId = current.get(diaryId);
            }

            WhereClause selection =
                    new ValueFilter("id", diaryId);
            StringBuilder where = new StringBuilder(selection.toSql());
            String[] args = selection.getArgs();

            ContentValues values = new ContentValues();
            values.put("dirty_flg", 0);
            if (diaryId != entry.getRecordId()) {
                // IDを戻す
                values.put("id", entry.getRecordId());
            }

            //カラム指定でWHERE
            cr.update(DiaryContract.DiaryColumns.diaryUri, values, where.toString(), args);
            String updLog = "** update uploaded(diary): " + where + "/" + args[0] + " **";
        }
    }

    /**
     * java.util.Observable delivers nothing unless setChanged is called first.
     */
    void notifyProgress() {
        setChanged();
        notifyObservers(progress);
        clearChanged();
    }

    /**
     * Only dirty, non-conflicting weather rows that have a diary_id are selected. The same filter
     * feeds both collectWeathers and countDirtyRecords, so the push loop's count matches what can
     * be collected.
     */
    Cursor queryDirtyWeather() {
        ContentResolver cr = getContentResolver();
        SelectionBuilder builder = new SelectionBuilder();
        builder.add(new BooleanFilter("dirty_flg", true));
        builder.add(new BooleanFilter("conflict_flg", false));
        builder.add(new NotNullFilter("diary_id"));
        StringBuilder where = new StringBuilder(builder.toSql());
        String[] args = builder.getArgs();
        return cr.query(DiaryContract.WeatherColumns.weatherUri, null, where.toString(),
                args, null);
    }

    /**
     * Same filter as the weather query, over photos: dirty, not in conflict, diary_id not null.
     */
    Cursor queryDirtyPhotos() {
        ContentResolver cr = getContentResolver();
        SelectionBuilder builder = new SelectionBuilder();
        builder.add(new BooleanFilter("dirty_flg", true));
        builder.add(new BooleanFilter("conflict_flg", false));
        builder.add(new NotNullFilter("diary_id"));
        StringBuilder where = new StringBuilder(builder.toSql());
        String[] args = builder.getArgs();
        return cr.query(DiaryContract.PhotoColumns.photoUri, null, where.toString(),
                args, null);
    }

    /**
     * Memos need only be dirty and not in conflict; they have no parent column to check.
     */
    Cursor queryDirtyDiaries() {
        ContentResolver cr = getContentResolver();
        SelectionBuilder builder = new SelectionBuilder();
        builder.add(new BooleanFilter("dirty_flg", true));
        builder.add(new BooleanFilter("conflict_flg", false));
        StringBuilder where = new StringBuilder(builder.toSql());
        String[] args = builder.getArgs();
        return cr.query(DiaryContract.DiaryColumns.diaryUri, null, where.toString(),
                args, null);
    }

    // ** プロパティ **

    int getRevision() {
        // A missing rev_no row counts as revision 0, so readRepository then starts from revision
        // 1.
        Setting rev = KeyValueStore.loadRecord(getContentResolver(), "rev_no");
        return null != rev ? rev.getValueAsInteger() : 0;
    }

    ContentResolver getContentResolver() {
        return contentResolver;
    }

    // ** ローカルレコード操作 **

    public SyncSnapshot collectRecords(Context context, byte[] cipherKey,
                                       byte[] databaseKey, SparseIntArray current) {
        SyncSnapshot record = new SyncSnapshot();

        // 更新データ取得
        int tempId = nextTempId();
        boolean cont = true; // 個数制限判定
        Cursor cur = queryDirtyDiaries();
        try {
            if (cur.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cur, values);
                    Memo entry = Memo.fromContentValues(values);

                    // 既存IDは仮IDに置き換え、対応表に記録
                    if (entry.getRecordId() > 0) {
                        current.put(tempId, entry.getRecordId());
                        entry.setRecordId(tempId);
                        --tempId;
                    }

                    record.addDiary(entry);
                    // Reaching 32 memos ends the batch. Photos and weather then wait for a later
                    // pass, even when no further memo rows remain.
                    if (record.getDiaryCount() >= 32) {
                        cont = false;
                        break;
                    }
                } while (cur.moveToNext());
            }
        } finally {
            cur.close();
        }

        // 写真
        if (cont) {
            tempId = collectPhotos(context, databaseKey, current, record, tempId);
        }

        // お天気
        if (cont) {
            collectWeathers(context, current, record, tempId);
        }

        return record;
    }

    /**
     * Returns the counter after any photo took a temporary id, so collectWeathers continues below
     * it.
     */
    int collectPhotos(Context context, byte[] databaseKey, SparseIntArray current,
                      SyncSnapshot record, int tempId) {
        Cursor cp = queryDirtyPhotos();
        try {
            if (cp.moveToFirst()) { // 画像は1件ずつ
                do {
                    ContentValues values = new ContentValues();
                    // A fresh decrypting cipher is created per row, and Photo.loadFileInto fills
                    // values from the cursor row and its file read through that cipher.
                    Cipher cipher = CipherFactory.createCipher(databaseKey, Cipher.DECRYPT_MODE);
                    Photo.loadFileInto(cp, values, cipher, context);

                    Photo entry = Photo.fromContentValues(values);

                    // ローカルの既存IDとマイナスIDの対応を取る
                    if (entry.getRecordId() > 0) {
                        current.put(tempId, entry.getRecordId());
                        entry.setRecordId(tempId);
                        --tempId;
                    }
                    record.addPhoto(entry);
                    // 画像は最大1件
                    break;
                } while (cp.moveToNext());
            }
        } finally {
            cp.close();
        }

        return tempId;
    }

    /**
     * Unlike memos and photos, every matching weather row is added to the batch, with no count
     * limit.
     */
    int collectWeathers(Context context, SparseIntArray current,
                        SyncSnapshot record, int tempId) {
        Cursor cw = queryDirtyWeather();
        try {
            if (cw.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cw, values);

                    WeatherRecord entry = WeatherRecord.fromContentValues(values);
                    if (entry.getRecordId() > 0) {
                        current.put(tempId, entry.getRecordId());
                        entry.setRecordId(tempId);
                        --tempId;
                    }
                    record.addWeather(entry);
                } while (cw.moveToNext());
            }
        } finally {
            cw.close();
        }

        return tempId;
    }

    /**
     * Each query sorts by id ascending, so the first row holds that table's smallest id. The
     * smallest negative value found, or 0 when none is negative, is lowered by one. For example,
     * table minimums of 3, -4 and -2 give -4, and the method returns -5; with no negative ids it
     * returns -1.
     */
    int nextTempId() {
        ContentResolver cr = getContentResolver();
        String[] idColumn = {"id"};
        Cursor keyMax = cr.query(DiaryContract.DiaryColumns.diaryUri,
                idColumn, null, null, "id");
        int tempId = 0;
        if (keyMax.moveToFirst()) {
            int diaryId = keyMax.getInt(0);
            if (diaryId < 0) {
                tempId = diaryId;
            }
        }
        keyMax.close();
        keyMax = cr.query(DiaryContract.PhotoColumns.photoUri,
                idColumn, null, null, "id");
        if (keyMax.moveToFirst()) {
            int photoId = keyMax.getInt(0);
            if (photoId < tempId) {
                tempId = photoId;
            }
        }
        keyMax.close();
        keyMax = cr.query(DiaryContract.WeatherColumns.weatherUri,
                idColumn, null, null, "id");
        if (keyMax.moveToFirst()) {
            int weatherId = keyMax.getInt(0);
            if (weatherId < tempId) {
                tempId = weatherId;
            }
        }
        keyMax.close();

        return tempId - 1;
    }

    // 未送信レコードの件数
    int countDirtyRecords() {
        // Sums the three dirty queries; the push loop in sync runs while this is above zero.
        Cursor cd = queryDirtyDiaries();
        int count = cd.getCount();
        cd.close();
        Cursor cp = queryDirtyPhotos();
        count += cp.getCount();
        cp.close();
        Cursor cw = queryDirtyWeather();
        count += cw.getCount();
        cw.close();
        return count;
    }

    // ** リモートレコード操作 **

    int readRepository(Context context, byte[] cipherKey, EncryptedRecord info) throws CryptoException {
        // Revisions fromRev+1 through toRev are applied in order. With local rev_no 4 and info
        // revision 6, revisions 5 and 6 are read and 2 is returned.
        int fromRev = getRevision();
        int toRev = info.getRevision();
        String debugInf = "** read repository from: " + fromRev + " to: " + toRev + " **";
        int cnt = 0;
        ContentResolver cr = getContentResolver();
        for (int revision = fromRev + 1; revision <= toRev; ++revision) {
            System.gc();
            String loopInf = "** read repository (rev: " + revision + ") **";
            SyncSnapshot bundle = repository.readSnapshot(context, cipherKey, revision);
            if (null == bundle) {
                return -1;
            }
            int i;
            int reccnt = bundle.getDiaryCount();
            // Snapshot rows are inserted as they come, keeping the ids they were written with:
            // memos first, then photos, then weather.
            for (i = 0; i < reccnt; ++i) {
                ContentValues values = bundle.getDiary(i).toContentValues();
                cr.insert(DiaryContract.DiaryColumns.diaryUri, values);
            }
            reccnt = bundle.getPhotoCount();
            for (i = 0; i < reccnt; ++i) {
                ContentValues values = bundle.getPhoto(i).toContentValues();
                cr.insert(DiaryContract.PhotoColumns.photoUri, values);
            }
            reccnt = bundle.getWeatherCount();
            for (i = 0; i < reccnt; ++i) {
                ContentValues values = bundle.getWeather(i).toContentValues();
                cr.insert(DiaryContract.WeatherColumns.weatherUri, values);
            }

            ++cnt;
        }

        return cnt;
    }

    /**
     * An empty batch returns true without writing. A failed snapshot write returns false before
     * markUploaded, so the collected rows stay dirty locally.
     */
    boolean pushChanges(Context context, byte[] cipherKey, byte[] databaseKey,
                        EncryptedRecord info) throws CryptoException {
        SparseIntArray ids = new SparseIntArray();
        SyncSnapshot record = collectRecords(context, cipherKey, databaseKey, ids);
        if (record.isEmpty()) {
            return true;
        }
        String logCnt = "** collect record(s): " + record.getDiaryCount() + " **";

        // The batch becomes the revision after info's current one; for example, info at revision
        // 12 gives a snapshot at revision 13.
        int rev = info.getRevision() + 1;
        record.setRevision(rev);

        // 鍵ファイル書込み
        if (!repository.writeSnapshot(context, cipherKey, record)) {
            return false;
        }
        String logrev = "** repository does written (rev: " + rev + ") **";

        // Local rows are marked only after the snapshot has been written successfully.
        markUploaded(record, ids);

        // info書換
        info.setRevision(rev);
        info.updateChecksum();
        String logRev = "** update info rev to " + info.getRevision() + " **";
        return repository.saveInfo(context, info);
    }

    // ** 雑多 **

    boolean updateRevision(EncryptedRecord info) {
        // The rev_no registry row is updated, not inserted, so nothing changes when that row does
        // not exist. The method returns true only when exactly one row was updated; sync does not
        // check the result.
        ContentResolver cr = getContentResolver();
        Setting revision = new Setting();
        revision.setValue(info.getRevision());
        ContentValues values = revision.toColumnValues();
        //カラム指定でWHERE
        WhereClause selection = new ColumnFilter("key",
                "rev_no");
        StringBuilder where = new StringBuilder(selection.toSql());
        String[] args = selection.getArgs();
        return cr.update(DiaryContract.RegistryColumns.registryUri,
                values, where.toString(), args) == 1;
    }

    /**
     * Progress is set to 100 after every status, whether success or error, so observers always see
     * the run finish.
     */
    void reportStatus(TransferJob.TransferStatus newValue) {
        progress.setStatus(newValue);

        // 完了通知
        reportProgress(100);
    }

    /**
     * Each call both stores the value and notifies observers right away.
     */
    void reportProgress(int newValue) {
        progress.setProgress(newValue);

        notifyProgress();
    }

    /**
     * Encrypts a fixed text with the given key through a compressed cipher stream. The ciphertext
     * is then hashed 1000 times and returned as Base64. sync compares the result with the info
     * record's encrypted data.
     */
    public static String createKeyCheck(byte[] cipherKey) {
        Cipher cipher = CipherFactory.createCipher(cipherKey, Cipher.ENCRYPT_MODE);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OutputStream cos = StorageUtils.openCipherOutputCompressed(baos, cipher, false);
        try {
            Writer writer = new OutputStreamWriter(cos, "UTF-8");
            writer.write("Aoi Kaede Hinata Sota");
            // Closing the writer flushes and closes the cipher stream, so the output is complete
            // before baos is read below.
            writer.close();
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is a charset every Java platform must support; both checked exceptions are
            // rethrown unchecked.
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        return StorageUtils.toBase64(StorageUtils.hashIterated(baos.toByteArray(), 1000));
    }
}
