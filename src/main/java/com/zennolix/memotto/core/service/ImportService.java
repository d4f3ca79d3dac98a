/*
 * Reads a backup written by ExportService from the same location and inserts its diaries, photos
 * and weather records as new rows. importData opens the file or tree document, wraps it in
 * createDecryptingStream and walks the top-level JSON object field by field with a Jackson parser,
 * inserting each record as soon as it is read. Each diary gets a fresh id, and diaryIdMap carries
 * the old-to-new mapping so later photo and weather records can point at the new diaries. Photo
 * bytes go to encrypted private files through savePhoto, and each photo row stores the new file
 * name.
 */
package com.zennolix.memotto.core.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.cloud.AesCipher;
import com.zennolix.libs0.storage.io.StorageUtils;
import app.cloud.UuidCodec;

import app.messaging.MessageIntents;

import androidx.documentfile.provider.DocumentFile;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import com.zennolix.libs.app.BaseIntentService;
import com.zennolix.libs0.keys.entity.LabeledCount;
import com.zennolix.memotto.core.content.MemottoProvider;
import com.zennolix.memotto.core.content.NotificationHelper;
import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.model.ExportStorage;
import com.zennolix.memotto.drawable.MemottoAppBase;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.storage.diary.DiaryEntry;
import com.zennolix.memotto.storage.diary.PhotoRecord;
import com.zennolix.memotto.storage.diary.WeatherRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

public class ImportService extends BaseIntentService {

    private static final String TAG = "ImportService";

    private NotificationHelper notifier;

    public ImportService() {
        super("ImportService");
    }

    /**
     * A random UUID keeps new names from colliding with files already in private storage, where
     * openFileOutput would replace them.
     */
    private String generatePhotoFileName() {
        return "photo-" + UUID.randomUUID().toString() + ".jpg";
    }

    /**
     * Nothing is deleted first and every record gets a new id, so importing the same archive twice
     * adds a second copy of everything. Rows are inserted as they are parsed, so an archive that
     * fails partway leaves the earlier rows in place.
     */
    void importData() {
        AppPreferences pref = new AppPreferences(this);
        ExportStorage exportStorage = new ExportStorage(this, pref.isUseDownloadFolder());

        // Filled only while the diaries array is read; a photo or weather whose diary id is absent
        // keeps its original id. The diaries section must therefore precede them in the file, as
        // ExportService writes it.
        Map<String, String> diaryIdMap = new HashMap<>();

        Uri rootTreeUri = pref.getExtSdcardUri();
        ContentResolver contentResolver = getContentResolver();

        // check availability of the export target
        File exportFile = exportStorage.getExportFile();
        if (exportFile == null) {
            reportMessage(StringIds.message_sdcard_not_found, 0);
            return;
        }

        // ** do have external sdcard folder
        try {

            JsonParser jp;
            InputStream is;
            if (rootTreeUri != null) {
                String backupFileName = exportFile.getName();
                DocumentFile rootFolder = DocumentFile.fromTreeUri(this, rootTreeUri);

                DocumentFile df = rootFolder.findFile(backupFileName);
                // Unlike export, a missing document is reported and nothing is created.
                if (df == null) {
                    reportMessage(StringIds.message_exported_file_not_found, 0);
                    return;
                }

                Uri importUri = df.getUri();

                is = contentResolver.openInputStream(importUri);
            } else {
                // ** no external storage setting
                is = new FileInputStream(exportFile);
            }

            JsonFactory factory = new JsonFactory();
            jp = factory.createParser(createDecryptingStream(is, pref));

            int current = 0;
            int count = 0;

            // **************
            // start parsing
            jp.nextToken(); // JsonToken.START_OBJECT {
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                // currently at FIELD_NAME
                String fieldName = jp.getCurrentName();
                jp.nextToken(); // move to value

                // Each size field must come before its array, since count is the divisor for that
                // array's progress. Only these six field names are acted on.
                if ("diaries-size".equals(fieldName)) {
                    count = jp.getIntValue();
                    Log.d(TAG, "** count:" + count);

                } else if ("diaries".equals(fieldName)) {
                    current = 0;

                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        // JsonToken.START_OBJECT {
                        DiaryEntry diaryEntry = DiaryEntry.fromJsonReader(jp);

                        String originalDiaryId = diaryEntry.getRecordId();
                        String newDiaryId = UuidCodec.generateId();
                        diaryIdMap.put(originalDiaryId, newDiaryId);
                        diaryEntry.setRecordId(newDiaryId);
                        diaryEntry.setDirtyFlag(1);

                        ContentValues values = new ContentValues();
                        diaryEntry.toContentValues(values);

                        final Uri targetUri = MemottoProvider.Table.DIARY.contentUri;
                        contentResolver.insert(targetUri, values);

                        ++current;
                        // Diaries fill 0 to 40: with 8 diaries, the fourth reports 4*40/8 = 20.
                        int progress = current * 40 / count;
                        reportProgress(progress);
                    }

                } else if ("photos-size".equals(fieldName)) {
                    count = jp.getIntValue();
                    Log.d(TAG, "** count:" + count);

                } else if ("photos".equals(fieldName)) {
                    current = 0;

                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        // JsonToken.START_OBJECT {
                        PhotoRecord photoRecord = PhotoRecord.fromJsonReader(jp);

                        // The embedded bytes are saved to a new file first; the record then takes
                        // a fresh id and that file name as its path.
                        String newFileName = savePhoto(photoRecord.getData());
                        photoRecord.setRecordId(UuidCodec.generateId());
                        photoRecord.setPath(newFileName);

                        String originalDiaryId = photoRecord.getDiaryId();
                        if (diaryIdMap.containsKey(originalDiaryId)) {
                            String newDiaryId = diaryIdMap.get(originalDiaryId);
                            photoRecord.setDiaryId(newDiaryId);
                        }

                        photoRecord.setDirtyFlag(1);

                        ContentValues values = new ContentValues();
                        photoRecord.toContentValues(values);

                        final Uri targetUri = MemottoProvider.Table.PHOTO.contentUri;
                        contentResolver.insert(targetUri, values);

                        ++current;
                        // Photos fill 40 to 70: with 6 photos, the third reports 40 + 3*30/6 = 55.
                        int progress = 40 + current * 30 / count;
                        reportProgress(progress);
                    }

                } else if ("owm-weathers-size".equals(fieldName)) {
                    count = jp.getIntValue();
                    Log.d(TAG, "** count:" + count);

                } else if ("owm-weathers".equals(fieldName)) {
                    current = 0;

                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        // JsonToken.START_OBJECT {
                        WeatherRecord weatherRecord = WeatherRecord.fromJsonReader(jp);

                        weatherRecord.setRecordId(UuidCodec.generateId());

                        String originalDiaryId = weatherRecord.getDiaryId();
                        if (diaryIdMap.containsKey(originalDiaryId)) {
                            String newDiaryId = diaryIdMap.get(originalDiaryId);
                            weatherRecord.setDiaryId(newDiaryId);
                        }

                        weatherRecord.setDirtyFlag(1);

                        ContentValues values = new ContentValues();
                        weatherRecord.toContentValues(values);

                        final Uri targetUri = MemottoProvider.Table.OWM_WEATHER2_5.contentUri;
                        contentResolver.insert(targetUri, values);

                        ++current;
                        // Weathers fill 70 to 100, so the last record reports 100.
                        int progress = 70 + current * 30 / count;
                        reportProgress(progress);
                    }
                }
            }
            // Reached only after the whole object has been parsed.
            jp.close(); // ensure resources get cleaned up timely and properly
            is.close();
        } catch (IOException e) {
            // Jackson's parse errors are IOExceptions too, so a malformed archive also ends here
            // with the import error message.
            reportMessage(StringIds.message_import_error, 0);
            return;
        }
        reportMessage(StringIds.message_import_finished, 100);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notifier = new NotificationHelper(this);
        Notification notification = notifier.createNotificationBuilder().build();
        // Id 5 keeps this notification apart from the export and migration services'
        // notifications.
        startForeground(5, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");

        if (intent == null)
            return;

        reportMessage(StringIds.msg_import_progress_started, 0);

        importData();

        stopSelf();
    }

    /**
     * Mirrors ExportService.createEncryptedStream: the same passcode decryption, md5Bytes and
     * hashIterated steps build the key, here in DECRYPT_MODE. An empty passcode returns the stream
     * unchanged, so such an import can only read an archive that was exported with an empty
     * passcode as well.
     */
    InputStream createDecryptingStream(InputStream is, AppPreferences pref) {
        String exportPassCode = pref.getExportPassCode();
        if (TextUtils.isEmpty(exportPassCode))
            return is;

        MemottoAppBase application = (MemottoAppBase) getApplicationContext();
        Cipher cipher = AesCipher.createCipher(application.createKeyManager().getBackupPassword(pref), Cipher.DECRYPT_MODE);
        Cipher importCipher = AesCipher.createCipher(
                StorageUtils.hashIterated(StorageUtils.md5Bytes(StorageUtils.decryptFromBase64(cipher, exportPassCode)), 1000),
                Cipher.DECRYPT_MODE);
        return StorageUtils.openCipherInput(is, importCipher);
    }

    /**
     * As in ExportService, messages are type 1 with their text and progress updates are type 0
     * with the label "test".
     */
    private final void reportMessage(int messageId, int progress) {
        notifier.reportImport(false, messageId, progress);
        broadcastProgress(progress, 1, getString(messageId));
    }

    private final void reportProgress(int progress) {
        notifier.reportImport(true, 0, progress);
        broadcastProgress(progress, 0, "test");
    }

    private void broadcastProgress(int count, int type, String label) {
        Intent intent = MessageIntents.createIntent(new LabeledCount(count, type, label));
        getBaseContext().sendBroadcast(intent);
    }

    /**
     * Encrypts the bytes with the application's encrypt cipher into a new private file and returns
     * that file's name, which importData stores as the photo's path.
     */
    @TargetApi(9)
    public String savePhoto(byte[] photoData) throws IOException {
        Log.d(TAG, "photo size:" + photoData.length);

        MemottoAppBase application = (MemottoAppBase) getApplicationContext();
        Cipher cipher = application.getEncryptCipher();

        String fileName = generatePhotoFileName();
        writePhotoFile(fileName, photoData, cipher);
        return fileName;
    }

    private void writePhotoFile(String fileName, byte[] photoData, Cipher cipher) throws IOException {
        // The file goes to app-private storage, so the record holds a bare file name, not a
        // path. Both streams are closed when a write fails too; the failure ends the import
        // with its error message.
        try (FileOutputStream fos = openFileOutput(fileName, MODE_PRIVATE);
             OutputStream os = StorageUtils.openCipherOutput(fos, cipher)) {

            os.write(photoData);
            os.flush();
        }

        System.gc();
    }

}
