/*
 * Reads the JSON archive written by the export service back into the content provider, decrypting
 * it first when an export pass code is set. The archive comes from the same tree URI document or
 * local export file. importData streams it field by field with a Jackson parser, inserting
 * diaries, photos and weather records as they are read. Diary ids change on insert, so a map from
 * archive id to new row id is filled while diaries are read and then used to relink photos and
 * weathers. This relies on the exporter writing the diaries section first, and every inserted row
 * is marked dirty.
 */
package com.zennolix.memotto.core.p.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.documentfile.provider.DocumentFile;

import app.helper.CipherFactory;
import app.helper.KeyManager;
import common.lib.core.service.task.IntentTaskService;

import com.zennolix.libs0.storage.io.StorageUtils;
import com.zennolix.memotto.drawable.MemottoAppBase;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.app.model.entry.Memo;
import com.zennolix.memotto.app.model.entry.Photo;
import com.zennolix.memotto.app.model.entry.WeatherRecord;
import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.model.DiaryContract;
import com.zennolix.memotto.core.model.ExportStorage;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;

public class ImportTaskService extends IntentTaskService {

    public ImportTaskService() {
        super("ImportTaskService");
    }

    @Override
    protected void handleTask(Intent intent) {
        importData();
    }

    void importData() {
        AppPreferences pref = new AppPreferences(this);
        ExportStorage storage = new ExportStorage(this,
                pref.isUseDownloadFolder());
        // Keys are diary ids from the archive; values are the ids the provider assigned on insert.
        SparseIntArray diaryMap = new SparseIntArray();
        InputStream in;
        Uri extSdcardUrl = pref.getExtSdcardUri();
        ContentResolver resolver = getContentResolver();
        try {
            if (extSdcardUrl != null) {
                // Only the export file's name is used to find the document in the granted tree; a
                // missing document ends the import with a message.
                String lookFor = storage.getExportFile().getName();
                DocumentFile urlRoot = DocumentFile.fromTreeUri(this, extSdcardUrl);
                DocumentFile entry = urlRoot.findFile(lookFor);
                if (entry == null) {
                    showMessage(2, StringIds.message_exported_file_not_found);
                    return;
                }
                Uri docUri = entry.getUri();
                in = resolver.openInputStream(docUri);
            } else {
                File file = storage.getExportFile();
                if (file == null) {
                    showMessage(2, StringIds.message_sdcard_not_found);
                    return;
                }
                in = new FileInputStream(file);
            }
            JsonParser reader = new JsonFactory().createParser(wrapInputStream(in, pref));
            // Consumes the opening START_OBJECT; each loop pass then reads a field name and steps
            // onto its value.
            reader.nextToken();
            // Shared by all three sections. In archives written by the export service, each *-size
            // field resets it just before its array, so it holds the count for the array being
            // read.
            int size = 0;
            while (reader.nextToken() != JsonToken.END_OBJECT) {
                String name = reader.getCurrentName();
                reader.nextToken();
                if ("diaries-size".equals(name)) {
                    size = reader.getIntValue();
                } else if ("diaries".equals(name)) {
                    int count = 0;
                    // Each token read here is the start of one element, and the parser is handed
                    // to fromJsonReader positioned there.
                    while (reader.nextToken() != JsonToken.END_ARRAY) {
                        Memo memo = Memo.fromJsonReader(reader);
                        Integer oldId = memo.getRecordId();
                        // Dirty 1 makes the imported rows look unsynced.
                        memo.setDirty(1);
                        ContentValues cv = memo.toContentValues();
                        Uri uri = resolver.insert(DiaryContract.DiaryColumns.diaryUri, cv);
                        // The inserted row's new id is read back through the returned URI. If the
                        // query finds no row, this diary gets no map entry and its photos and
                        // weathers keep the old id.
                        Cursor c = resolver.query(uri, new String[] { "id" }, null,
                                null, null);
                        if (c.moveToFirst()) {
                            Integer newId = c.getInt(0);
                            diaryMap.put(oldId, newId);
                        }
                        c.close();
                        count += 1;
                        // Diaries take 0 to 40. With size 5, counts 1 to 5 give 8, 16, 24, 32 and
                        // 40.
                        updateProgress(40 * count / size);
                    }
                } else if ("photos-size".equals(name)) {
                    size = reader.getIntValue();
                } else if ("photos".equals(name)) {
                    int count = 0;
                    while (reader.nextToken() != JsonToken.END_ARRAY) {
                        Photo photo = Photo.fromJson(reader);
                        int index = diaryMap.indexOfKey(photo.getDiaryId());
                        // A diary id absent from the map is left unchanged.
                        if (index >= 0) {
                            photo.setDiaryId(diaryMap.valueAt(index));
                        }
                        photo.setDirty(1);
                        ContentValues cv = photo.toContentValues();
                        resolver.insert(DiaryContract.PhotoColumns.photoUri, cv);
                        count += 1;
                        // Photos take 40 to 70; with size 3 the values are 50, 60 and 70.
                        updateProgress(40 + 30 * count / size);
                    }
                } else if ("owm-weathers-size".equals(name)) {
                    size = reader.getIntValue();
                } else if ("owm-weathers".equals(name)) {
                    int count = 0;
                    while (reader.nextToken() != JsonToken.END_ARRAY) {
                        WeatherRecord weather = WeatherRecord.fromJsonReader(reader);
                        int index = diaryMap.indexOfKey(weather.getDiaryId());
                        if (index >= 0) {
                            weather.setDiaryId(diaryMap.valueAt(index));
                        }
                        weather.setDirty(1);
                        ContentValues cv = weather.toContentValues();
                        resolver.insert(DiaryContract.WeatherColumns.weatherUri, cv);
                        count += 1;
                        // Weathers take 70 to 100 and reach 100 on the last record.
                        updateProgress(70 + 30 * count / size);
                    }
                }
            }
            reader.close();
            in.close();
        } catch (IOException e) {
            // Any I/O or JSON parsing failure shows one generic import error; rows inserted before
            // the failure are kept.
            showMessage(3, StringIds.message_import_error);
            return;
        }
        showMessage(1, StringIds.message_import_finished);
    }

    // Decrypts the archive with a key derived from the stored export pass code, if one is set.
    InputStream wrapInputStream(InputStream in, AppPreferences pref) {
        String code = pref.getExportPassCode();
        if (TextUtils.isEmpty(code)) {
            return in;
        }
        MemottoAppBase application = (MemottoAppBase) getApplicationContext();
        KeyManager keyManager = application.createKeyManager();
        byte[] backupPassword = keyManager.getBackupPassword(pref);
        // The stored pass code is kept encrypted under the backup password and must be decrypted
        // before the archive key can be derived.
        Cipher decipher = CipherFactory.createCipher(backupPassword, Cipher.DECRYPT_MODE);

        String decoded = StorageUtils.decryptFromBase64(decipher, code);
        // Derivation must match the export side: decrypt the stored code, take its md5, hash with
        // 1000 rounds.
        byte[] hashkey = StorageUtils.hashIterated(StorageUtils.md5Bytes(decoded), 1000);
        Cipher archiveCipher = CipherFactory.createCipher(hashkey,
                Cipher.DECRYPT_MODE);
        return StorageUtils.openCipherInput(in, archiveCipher);
    }
}
