/*
 * Writes every diary, photo and weather row from the app's content provider into one JSON backup,
 * encrypted when an export passcode is set. onHandleIntent posts a start message and calls
 * exportData, which opens the target either as a document under a granted tree URI or as a plain
 * file, then hands the stream to writeArchive. writeArchive wraps the stream in the cipher and a
 * writer, then calls writeDiaries, writePhotos and writeOwmWeathers in that fixed order, each
 * adding its own size field and array to one shared top-level object. Progress and final messages
 * go both to the foreground notification and to an app broadcast.
 */
package com.zennolix.memotto.core.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.JsonWriter;
import android.util.Log;

import app.cloud.AesCipher;
import app.cloud.JsonStreamer;
import com.zennolix.libs0.storage.io.StorageUtils;

import app.messaging.MessageIntents;

import androidx.documentfile.provider.DocumentFile;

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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class ExportService extends BaseIntentService {

    private static final String TAG = "ExportService";

    /**
     * Set in onCreate; every report method goes through it, so nothing can be reported before the
     * service is created.
     */
    private NotificationHelper notifier;

    public ExportService() {
        super("ExportService");
    }

    /**
     * Each failure path posts its own message and returns, so the 100 percent finished message
     * follows only a completed writeArchive. With a tree URI set, only exportFile's name is used
     * and the document is created in that tree; otherwise exportFile itself is written.
     */
    public void exportData() {
        AppPreferences pref = new AppPreferences(this);
        ExportStorage exportStorage = new ExportStorage(this, pref.isUseDownloadFolder());

        Uri rootTreeUri = pref.getExtSdcardUri();

        // check availability of the export target
        File exportFile = exportStorage.getExportFile();
        if (exportFile == null) {
            reportMessage(StringIds.message_sdcard_not_found, 0);
            return;
        }

        // ** do have external sdcard folder
        try {

            OutputStream os;
            if (rootTreeUri != null) {
                // The export file's name is the document name looked up and created under the tree
                // root.
                String backupFileName = exportFile.getName();
                DocumentFile rootFolder = DocumentFile.fromTreeUri(this, rootTreeUri);

                // * remove old file
                DocumentFile df = rootFolder.findFile(backupFileName);
                // Deleting first keeps the new document from sitting beside an older backup of the
                // same name.
                if (df != null)
                    df.delete();

                DocumentFile fd = rootFolder.createFile("application/json", backupFileName);
                Uri exportUri = fd.getUri();

                os = getContentResolver().openOutputStream(exportUri);

            } else {
                // ** no external storage setting
                // Opens with append false, so an older backup at this path is truncated, not
                // extended.
                os = new FileOutputStream(exportFile, false);
            }

            writeArchive(os, pref);

        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a target that cannot be opened for
            // writing gets its own message.
            reportMessage(StringIds.message_sdcard_not_writable, 0);
            return;

        } catch (IOException e) {
            // Any other I/O failure, such as a full disk, ends the export with a failure message;
            // the finished report below is skipped.
            reportMessage(StringIds.notify_export_failed, 0);
            return;
        }

        reportMessage(StringIds.msg_export_progress_finished, 100);
    }

    /**
     * With no export passcode, the archive is plain JSON through the original stream. Otherwise
     * the stored passcode is decrypted with a cipher keyed by the backup password, then passed
     * through md5Bytes and hashIterated with 1000 as the count to key the cipher that wraps the
     * output. ImportService.createDecryptingStream repeats these steps in DECRYPT_MODE, so the two
     * must change together and the passcode at import must match the one used here.
     */
    OutputStream createEncryptedStream(OutputStream outputStream, AppPreferences pref) {
        String exportPassCode = pref.getExportPassCode();
        if (TextUtils.isEmpty(exportPassCode))
            return outputStream;

        MemottoAppBase application = (MemottoAppBase) getApplicationContext();
        Cipher cipher = AesCipher.createCipher(application.createKeyManager().getBackupPassword(pref), Cipher.DECRYPT_MODE);
        Cipher exportCipher = AesCipher.createCipher(
                StorageUtils.hashIterated(StorageUtils.md5Bytes(StorageUtils.decryptFromBase64(cipher, exportPassCode)), 1000),
                Cipher.ENCRYPT_MODE);
        return StorageUtils.openCipherOutput(outputStream, exportCipher);
    }

    /**
     * Adds the photos size field and array, one record with its data per row. The leading comma
     * assumes writeDiaries has already opened the object. Progress runs from 50 to 100: with 4
     * photos, the second reports 50*2/4+50 = 75.
     */
    void writePhotos(Writer writer) throws IOException {

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);

        MemottoAppBase application = (MemottoAppBase) getApplicationContext();

        ContentResolver cr = getContentResolver();
        Uri contentUri = MemottoProvider.Table.PHOTO.contentUri;
        Cursor photoCursor = cr.query(contentUri, null, null, null, null);
        int total = photoCursor.getCount();

        Log.d(TAG, "** count:" + photoCursor.getCount());

        boolean hasNext = photoCursor.moveToFirst();
        int counter = 0;

        writer.write(",\"photos-size\":");
        writer.write(String.valueOf(total));
        writer.write(",\"photos\":[");

        try {
            ContentValues cvTmp = new ContentValues();
            boolean needComma = false;

            while (hasNext) {

                // The memory figures here are only logged and never change what is written.
                activityManager.getMemoryInfo(memoryInfo);
                long availableMegs = memoryInfo.availMem / 1048576L;
                Log.d(TAG, " ** availableMegs:" + availableMegs);


                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                    double percentAvail = (double) memoryInfo.availMem / (double) memoryInfo.totalMem * 100d;
                    Log.d(TAG, " ** percentAvail:" + percentAvail);
                }


                if (needComma) {
                    writer.write(",");
                } else {
                    needComma = true;
                }

                // fillFromCursor also receives the application's decrypt cipher; cvTmp is reused
                // for each row and cleared after conversion so no column carries into the next
                // record.
                PhotoRecord.fillFromCursor(photoCursor, cvTmp, application.getDecryptCipher(), this);
                PhotoRecord pr = PhotoRecord.fromContentValues(cvTmp);
                cvTmp.clear();

                JSONObject jsPhoto = pr.toJsonWithData();
                // Photos are streamed through JsonStreamer instead of toString, unlike diaries and
                // weathers.
                writeJsonObject(writer, jsPhoto);

                System.gc();

                hasNext = photoCursor.moveToNext();

                counter++;
                int progress = (50 * counter / total) + 50;
                reportProgress(progress);
                Log.d(TAG, "** progress:" + counter + "/" + photoCursor.getCount());

            }
        } catch (JSONException e) {
            // JSON errors become unchecked, so they bypass exportData's IOException handling and
            // its failure message; the finally block still closes the cursor.
            throw new RuntimeException(e);
        } finally {
            photoCursor.close();
        }

        writer.write("]");
        writer.flush();
    }


    /**
     * The service goes to the foreground as soon as it is created; id 4 differs from the ids the
     * import and migration services use, so each keeps its own notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        notifier = new NotificationHelper(this);
        Notification notification = notifier.createNotificationBuilder().build();
        startForeground(4, notification);
    }

    /**
     * A null intent, as the system can deliver on a restart, does nothing. The export runs
     * synchronously on the worker thread, and stopSelf follows whether it succeeded or reported a
     * failure.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");

        if (intent == null)
            return;

        reportMessage(StringIds.msg_export_progress_started, 0);

        exportData();

        stopSelf();
    }

    /**
     * Same row loop as writeDiaries, with a leading comma because it is the last section. Its
     * progress also runs from 50 to 100, starting again at 50 after the photos: with 2 rows it
     * reports 75, then 100.
     */
    void writeOwmWeathers(Writer writer) throws IOException {
        // * query weathers
        ContentResolver cr = getContentResolver();
        Uri contentUri = MemottoProvider.Table.OWM_WEATHER2_5.contentUri;
        Cursor weatherCursor = cr.query(contentUri, null, null, null, null);
        int total = weatherCursor.getCount();
        int current = 0;

        Log.d(TAG, "** count: " + weatherCursor.getCount());
        boolean hasNext = weatherCursor.moveToFirst();

        // write all units
        writer.write(",\"owm-weathers-size\":");
        writer.write(String.valueOf(total));
        writer.write(",\"owm-weathers\":[");

        try {
            ContentValues cvTmp = new ContentValues();
            boolean needComma = false;
            while (hasNext) {
                if (needComma) {
                    writer.write(",");
                } else {
                    needComma = true;
                }

                DatabaseUtils.cursorRowToContentValues(weatherCursor, cvTmp);
                WeatherRecord wr = WeatherRecord.fromContentValues(cvTmp);
                cvTmp.clear();

                JSONObject jsWeather = wr.toJson();

                writer.write(jsWeather.toString());

                hasNext = weatherCursor.moveToNext();

                current++;
                int progress = (50 * current / total) + 50;
                reportProgress(progress);
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);
        } finally {
            weatherCursor.close();
        }

        writer.write("]");
        writer.flush();
    }

    /**
     * Produces
     * {"diaries-size":N,"diaries":[...],"photos-size":M,"photos":[...],"owm-weathers-size":K,"owm-weathers":[...]}.
     * Only writeDiaries omits a leading comma, so it must stay first. Closing the writer flushes
     * the buffered text through the cipher stream before the finally block closes the raw stream.
     */
    void writeArchive(OutputStream outputStream, AppPreferences pref) throws IOException {

        Writer writer = new BufferedWriter(new OutputStreamWriter(createEncryptedStream(outputStream, pref)));
        try {
            writer.write("{");

            writeDiaries(writer);
            writePhotos(writer);
            writeOwmWeathers(writer);

            writer.write("}");
            writer.close();
        } finally {
            // Also closed when a write fails, so the file descriptor is not leaked.
            outputStream.close();
        }
    }

    /**
     * Writes the object's first two fields with no leading comma. Progress covers 0 to 50 with
     * integer division: 3 diaries report 16, 33 and 50. With zero rows the loop is skipped, so
     * total is never used as a divisor.
     */
    void writeDiaries(Writer writer) throws IOException {

        // * query diaries
        ContentResolver cr = getContentResolver();
        Uri contentUri = MemottoProvider.Table.DIARY.contentUri;
        Cursor journalCursor = cr.query(contentUri, null, null, null, null);
        int total = journalCursor.getCount();
        int current = 0;

        Log.d(TAG, "** count:" + journalCursor.getCount());
        boolean hasNext = journalCursor.moveToFirst();

        // write all units

        writer.write("\"diaries-size\":");
        writer.write(String.valueOf(total));
        writer.write(",\"diaries\":[");

        try {
            ContentValues cvTmp = new ContentValues();
            boolean needComma = false;
            while (hasNext) {
                if (needComma) {
                    writer.write(",");
                } else {
                    needComma = true;
                }

                DatabaseUtils.cursorRowToContentValues(journalCursor, cvTmp);
                DiaryEntry de = DiaryEntry.fromContentValues(cvTmp);
                cvTmp.clear();

                JSONObject jsDiary = de.toJson();

                writer.write(jsDiary.toString());

                hasNext = journalCursor.moveToNext();

                current++;
                int progress = 50 * current / total;
                reportProgress(progress);
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);
        } finally {
            journalCursor.close();
        }

        writer.write("]");
        writer.flush();
    }

    /**
     * A new JsonWriter wraps the shared writer for each photo and is left open, so the archive
     * writer stays usable for the rest of the output.
     */
    private void writeJsonObject(Writer writer, JSONObject jsPhoto) throws IOException, JSONException {
        JsonWriter jsonWriter = new JsonWriter(writer);
        JsonStreamer.writeObject(jsonWriter, jsPhoto);
    }

    /**
     * Final or status messages go out as type 1 with the resolved string as label, and with false
     * and the message id to the notifier.
     */
    private void reportMessage(int messageId, int progress) {
        notifier.reportExport(false, messageId, progress);
        broadcastProgress(progress, 1, getString(messageId));
    }

    /**
     * Progress updates go out as type 0 with the fixed label "test", and with true and message id
     * 0 to the notifier.
     */
    private void reportProgress(int progress) {
        notifier.reportExport(true, 0, progress);
        broadcastProgress(progress, 0, "test");
    }

    private void broadcastProgress(int count, int type, String label) {
        Intent intent = MessageIntents.createIntent(new LabeledCount(count, type, label));
        getBaseContext().sendBroadcast(intent);
    }

}
