/*
 * Writes every diary, photo and weather row from the content provider into one JSON archive,
 * encrypted when a pass code is set. The archive goes to a document under a granted tree URI or to
 * a local export file. export picks the destination and writeArchive wraps the stream, then calls
 * writeDiaries, writePhotos and writeWeathers in that fixed order. The shape is
 * {"diaries-size":N,"diaries":[...],"photos-size":N,"photos":[...],"owm-weathers-size":N,"owm-weathers":[...]},
 * with each size before its array.
 */
package com.zennolix.memotto.core.p.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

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

public class ExportTaskService extends IntentTaskService {

	public ExportTaskService() {
		super("ExportTaskService");
	}

	@Override
	protected void handleTask(Intent intent) {
		export();
	}

	// Encrypts the archive with a key derived from the stored export pass code, if one is set.
	OutputStream wrapOutputStream(OutputStream out, AppPreferences pref) {
		String code = pref.getExportPassCode();
		if (TextUtils.isEmpty(code)) {
			return out;
		}
		MemottoAppBase application = (MemottoAppBase) getApplicationContext();
		KeyManager keyManager = application.createKeyManager();
		byte[] backupPassword = keyManager.getBackupPassword(pref);
		// The stored pass code is itself kept encrypted under the backup password, so it has to be
		// decrypted first even though this side only encrypts.
		Cipher decipher = CipherFactory.createCipher(backupPassword, Cipher.DECRYPT_MODE);
		String decoded = StorageUtils.decryptFromBase64(decipher, code);
		// The key must be derived exactly as in the import service, same md5 form and 1000
		// rounds, or archives from one side cannot be read by the other.
		byte[] hashkey = StorageUtils.hashIterated(StorageUtils.md5Bytes(decoded), 1000);
		Cipher encipher = CipherFactory.createCipher(hashkey, Cipher.ENCRYPT_MODE);
		out = StorageUtils.openCipherOutput(out, encipher);
		return out;
	}

	public void export() {
		AppPreferences pref = new AppPreferences(this);
		ExportStorage storage = new ExportStorage(this,
				pref.isUseDownloadFolder());
		Uri extSdcardUrl = pref.getExtSdcardUri();
		OutputStream out;
		try {
			if (extSdcardUrl != null) {
				String lookFor = storage.getExportFile().getName();
				// A saved tree URI always takes priority over the local export file; only the file
				// name of getExportFile is reused here.
				DocumentFile urlRoot = DocumentFile.fromTreeUri(this, extSdcardUrl);
				DocumentFile entry = urlRoot.findFile(lookFor);
				// An existing document with the same name is removed first so the new archive does
				// not sit beside an older copy.
				if (entry != null) {
					entry.delete();
				}
				entry = urlRoot.createFile("application/json", lookFor);
				Uri docUri = entry.getUri();
				out = getContentResolver().openOutputStream(docUri);
			} else {
				File file = storage.getExportFile();
				if (file == null) {
					showMessage(2, StringIds.message_sdcard_not_found);
					return;
				}
				// false opens the file for overwrite, not append, so a shorter archive leaves no
				// old bytes behind.
				out = new FileOutputStream(file, false);
			}
			writeArchive(out, pref);
		} catch (FileNotFoundException e) {
			showMessage(2, StringIds.message_sdcard_not_writable);
			return;
		} catch (IOException e) {
			showMessage(3, StringIds.notify_export_failed);
			return;
		}
		showMessage(1, StringIds.message_export_finished);
	}

	void writePhotos(Writer out) throws IOException {
		MemottoAppBase app = (MemottoAppBase) getApplicationContext();
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(DiaryContract.PhotoColumns.photoUri, null, null, null,
				null);
		int totalCount = cursor.getCount();
		boolean hasNext = cursor.moveToFirst();
		out.write(",\"photos-size\":");
		out.write(String.valueOf(totalCount));
		out.write(",\"photos\":[");
		boolean isFirst = true;
		int count = 0;
		try {
			while (hasNext) {
				// The comma goes before every element except the first, which keeps the array
				// valid for any row count, including zero.
				if (!isFirst) {
					out.write(",");
				} else {
					isFirst = false;
				}
				Cipher cipher = app.getDecryptCipher();
				ContentValues cv = new ContentValues();
				// loadFileInto fills cv for the current row using the cipher from
				// getDecryptCipher, which is fetched again for each photo.
				Photo.loadFileInto(cursor, cv, cipher, this);
				Photo photo = Photo.fromContentValues(cv);
				out.write(photo.toJson().toString());
				hasNext = cursor.moveToNext();
				count += 1;
				// Photos fill the second half of the bar. With 4 rows, counts 1 to 4 give 62, 75,
				// 87 and 100. An empty cursor never enters the loop, so the division is not
				// reached.
				updateProgress(50 + count * 50 / totalCount);
			}
		} catch (JSONException e) {
			// JSON errors are rethrown unchecked, so they pass through export's IOException
			// handlers without showing a failure message.
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		out.write("]");
		out.flush();
	}

	void writeWeathers(Writer out) throws IOException {
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(DiaryContract.WeatherColumns.weatherUri, null, null,
				null, null);
		int totalCount = cursor.getCount();
		boolean hasNext = cursor.moveToFirst();
		// The leading comma relies on another section having been written already, which
		// writeArchive ensures by calling this last.
		out.write(",\"owm-weathers-size\":");
		out.write(String.valueOf(totalCount));
		out.write(",\"owm-weathers\":[");
		boolean isFirst = true;
		int count = 0;
		try {
			while (hasNext) {
				if (!isFirst) {
					out.write(",");
				} else {
					isFirst = false;
				}
				ContentValues cv = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, cv);
				WeatherRecord weather = WeatherRecord.fromContentValues(cv);
				out.write(weather.toJson().toString());
				hasNext = cursor.moveToNext();
				count += 1;
				updateProgress(50 + count * 50 / totalCount);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		out.write("]");
		out.flush();
	}

	void writeArchive(OutputStream out, AppPreferences pref) throws IOException {
		Writer stream = new BufferedWriter(new OutputStreamWriter(wrapOutputStream(out, pref)));
		try {
			stream.write("{");
			writeDiaries(stream);
			writePhotos(stream);
			writeWeathers(stream);
			stream.write("}");
			// Closing the writer chain flushes the buffered text through any cipher layer before
			// the underlying stream is closed.
			stream.close();
		} finally {
			// Also closed when a write fails, so the file or document descriptor is not leaked.
			out.close();
		}
	}

	void writeDiaries(Writer out) throws IOException {
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(DiaryContract.DiaryColumns.diaryUri, null, null, null,
				null);
		int totalCount = cursor.getCount();
		boolean hasNext = cursor.moveToFirst();
		// There is no leading comma here because this is the first member after the opening brace
		// that writeArchive writes.
		out.write("\"diaries-size\":");
		out.write(String.valueOf(totalCount));
		out.write(",\"diaries\":[");
		boolean isFirst = true;
		int count = 0;
		try {
			while (hasNext) {
				if (!isFirst) {
					out.write(",");
				} else {
					isFirst = false;
				}
				ContentValues cv = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, cv);
				Memo memo = Memo.fromContentValues(cv);
				out.write(memo.toJson().toString());
				hasNext = cursor.moveToNext();
				count += 1;
				// Diaries fill 0 to 50. With 3 rows, integer division gives 16, 33 and 50.
				updateProgress(count * 50 / totalCount);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		out.write("]");
		out.flush();
	}

}
