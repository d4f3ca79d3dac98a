/*
 * Fills the content repository with diary rows, plus their photo and weather rows, from two
 * sources: numbered encrypted archives in Dropbox and the unmarked rows of the local diary store.
 * migrate sets the device and repository prefixes first. Every imported record id is built from
 * these prefixes, so the optional delete step can find earlier imports by prefix and remove them.
 * Remote archives are decrypted, parsed from JSON and inserted. Local diaries are then copied, and
 * each source row is marked so that a later run skips it. Progress is reported as a percentage
 * through the listener.
 */
package com.zennolix.memotto.core.content;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;

import app.cloud.DropboxUtil;
import app.cloud.UuidCodec;
import app.prefs.PrefsStore;
import app.db.where.BaseFilter;
import app.db.where.SelectionBuilder;
import app.helper.CipherFactory;
import app.helper.SettingsStore;
import app.db.where.BooleanFilter;

import com.zennolix.libs0.storage.io.StorageUtils;
import com.zennolix.memotto.drawable.MemottoAppBase;
import com.zennolix.memotto.app.model.entry.Memo;
import com.zennolix.memotto.app.model.entry.Photo;
import com.zennolix.memotto.app.model.entry.Setting;
import com.zennolix.memotto.model.SyncSnapshot;
import com.zennolix.memotto.storage.diary.DiaryEntry;
import com.zennolix.memotto.storage.diary.PhotoRecord;
import com.zennolix.memotto.storage.diary.WeatherRecord;
import com.zennolix.memotto.core.model.DiaryContract;
import com.zennolix.memotto.core.model.DiaryStore;
import com.zennolix.memotto.core.model.EncryptedRecord;
import com.zennolix.memotto.core.model.KeyValueStore;
import com.zennolix.memotto.core.model.RepositorySynchronizer;
import com.dropbox.core.DbxApiException;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONException;

public class MigrationExecutor {

	/**
	 * Callback for migrate. onProgress receives overall steps and onDownloadProgress receives
	 * download steps, both capped at 99 until the final 100. onError receives a Dropbox API
	 * message.
	 */
	public interface ProgressListener {
		void onProgress(int percent);
		void onError(String message);
		void onDownloadProgress(int percent);
	}
	
	/**
	 * A null token skips the Dropbox download and still migrates the local diaries.
	 */
	private String accessToken;
	private ProgressListener progressListener;
	/**
	 * Prefix for ids taken from positive source ids. It is set at the start of migrate and must be
	 * present before makeRowKey or deleteLocalRows run.
	 */
	private String deviceId;
	/**
	 * Prefix for ids taken from zero or negative source ids. It is derived from the repository key
	 * in computeRepositoryId.
	 */
	private String repositoryId;
	
	public MigrationExecutor(String accessToken) {
		this.accessToken = accessToken;
	}

	private String loadDeviceId(Context context) {
		PrefsStore prefsStore = new PrefsStore(context);
		return prefsStore.getSyncDevUuid();
	}
	
	private Cursor queryUnmarkedDiaries(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		SelectionBuilder queryBuilder = new SelectionBuilder();
		// Only rows that are not deleted and not yet marked are selected. migrateDiary sets
		// marked=1 after copying a row, so a second run does not copy it again.
		queryBuilder.add(new BooleanFilter("deleted_flg", false));
		queryBuilder.add(new BooleanFilter("marked", false));
		String selection = queryBuilder.toSql();
		String[] args = queryBuilder.getArgs();
		Cursor cursor = contentResolver.query(DiaryContract.DiaryColumns.diaryUri,
				new String[]{"_id"}, selection, args, "time desc");
		return cursor;
	}
	
	private int getLocalRevision(Context context) {
		int localRev;
		Setting val = KeyValueStore.loadRecord(context.getContentResolver(), "rev_no");
		// When no "rev_no" setting exists, revision 0 is assumed, so every archive from 1 up to
		// the remote revision is downloaded.
		localRev = val == null ? 0 : val.getValueAsInteger();
		return localRev;
	}

    /**
     * The listener is called without a null check, so it must not be null. The two ids are
     * assigned before any step that builds or matches row keys.
     */
    public void migrate(Context context, boolean syncIgnored, ProgressListener progressListener) {
		this.deviceId = loadDeviceId(context);
		this.repositoryId = computeRepositoryId(context);
    	this.progressListener = progressListener;
    	progressListener.onProgress(1);
    	DiaryStore diaryStore = new DiaryStore(context);
    	ContentRepository repo = new ContentRepository(context);
		// A full re-import first removes the rows earlier runs created. It then clears every
		// source mark so that all local diaries are copied again.
		if (syncIgnored) {
			deleteLocalRows(context, repo);
			progressListener.onProgress(5);
			resetMarkedFlags(context, diaryStore);
			progressListener.onProgress(10);
		}
		downloadAndImport(context, repo);
    	migrateAllDiaries(context, diaryStore, repo);
    	progressListener.onProgress(100);
    }

    /**
     * ストレージからダウンロードしインポート
     */
	private void downloadAndImport(Context context, ContentRepository repo) {
		if (accessToken == null) {
			return;
		}
		DbxClientV2 client = DropboxUtil.createClient(accessToken);
		EncryptedRecord info = fetchMetaInfo(client);
		if (info == null) return;
		MemottoAppBase app = (MemottoAppBase) context.getApplicationContext();
		SettingsStore settings = new SettingsStore(context);
		byte[] keyBytes = app.createKeyManager().getRepositoryPassword(settings);
		Cipher decryptCipher = CipherFactory.createCipher(keyBytes, Cipher.DECRYPT_MODE);
		Cipher cipher = app.getEncryptCipher();
		// The derived check value must equal the one in the remote meta info. If it differs, the
		// method returns before downloading anything and reports nothing.
		String keyCheck = RepositorySynchronizer.createKeyCheck(keyBytes);
		if (!keyCheck.equals(info.getEncryptedData()))
			return;
		Log.d("MigrationExecutor", "info.rev: " + info.getRevision());
		try {
			int remoteRev = info.getRevision();
			int localRev = getLocalRevision(context);
			// The loop below runs from the revision after localRev to remoteRev, so it fetches
			// downloadCount files.
			int downloadCount = remoteRev - localRev;
			// Forcing 1 here keeps the divisions below from dividing by zero when local and remote
			// revisions are equal. The loop still runs zero times in that case.
			if (downloadCount == 0) downloadCount = 1;
			// files per progress step, and percent added per step
			int filesPerStep = downloadCount / 90;
			int downloadUnit = 90 / downloadCount;
			if (filesPerStep == 0) filesPerStep = 1;
			if (downloadUnit == 0) downloadUnit = 1;
			int downloadUnitN = 0;
			int currentPercent = 10;
			for (int i = localRev + 1; i <= remoteRev; i++) {
				String datName = "/data" + i + ".bin";
				Log.d("MigrationExecutor", "download: " + datName);
				// Every archive is written to the same private file. readArchive deletes it after
				// parsing, before the next download.
				File out = context.getFileStreamPath("download.dat");
				DropboxUtil.downloadFile(client, datName, out);
				SyncSnapshot diaries = readArchive(out, decryptCipher);
				importDiaryBundle(context, diaries, repo, cipher);
				
				downloadUnitN++;
				if (downloadUnitN >= filesPerStep) {
					currentPercent += downloadUnit;
					if (currentPercent >= 100) currentPercent = 99;
					progressListener.onDownloadProgress(currentPercent);
					downloadUnitN = 0;
				}
			}
		} catch (DbxApiException de) {
			de.printStackTrace();
			progressListener.onError(de.getUserMessage() != null ? de.getUserMessage().getText() : de.getMessage());
		} catch (DbxException | IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	private String computeRepositoryId(Context context) {
    	SettingsStore setting = new SettingsStore(context);
    	MemottoAppBase app = (MemottoAppBase) context.getApplicationContext();
    	byte[] salt = setting.getKeyStore().repositoryPassword;
    	// The stored repository password is decrypted and hashed once. The first 16 bytes of the
    	// hash become the two halves of a UUID, which is then encoded as the prefix text.
    	// copyOfRange pads a hash shorter than 16 bytes with zeros.
    	byte[] hash = StorageUtils.hashIterated(app.createKeyManager().decrypt(salt), 1);
		long hi = 0;
		if (hash.length > 0) {
			hi = ByteBuffer.wrap(Arrays.copyOfRange(hash, 0, 8)).getLong();
		}
		long lo = 0;
		if (hash.length > 8) {
			lo = ByteBuffer.wrap(Arrays.copyOfRange(hash, 8, 16)).getLong();
		}
		UUID uuid = new UUID(hi, lo);
		String repositoryId = UuidCodec.encode(uuid);
		return repositoryId;
	}
	
	public static EncryptedRecord fetchMetaInfo(DbxClientV2 client) {
		try {
			// Only the first line of /metainfo.txt is parsed. Dropbox and JSON errors are rethrown
			// unchecked rather than returned as null.
			String s = DropboxUtil.readFirstLine(client, "/metainfo.txt");
			EncryptedRecord info = EncryptedRecord.parse(s);
			return info;
		} catch (DbxException| JSONException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	private SyncSnapshot readArchive(File zipfile, Cipher cipher) throws IOException {
		InputStream input = new FileInputStream(zipfile);
		InputStream cipherInput = StorageUtils.openCipherInput(input, cipher);
        JsonFactory factory = new JsonFactory();
	    JsonParser parser = factory.createParser(cipherInput);
	    // The parser is moved onto the first token before SyncSnapshot reads the object.
	    parser.nextToken();
		SyncSnapshot diaries = SyncSnapshot.fromJson(parser);
	    parser.close();
	    cipherInput.close();
	    // The downloaded file is removed once its contents are in memory.
	    zipfile.delete();
		return diaries;
	}

	private void migrateAllDiaries(Context context, DiaryStore diaryStore, ContentRepository repo) {
		Cursor c = queryUnmarkedDiaries(context);
		Log.d("MigrationExecutor", "execute() c.count: " + c.getCount());
		if (c.getCount() > 0) {
			// diaries per progress step, and percent added per step
			int n = c.getCount() / 90;
			int unit = 90 / c.getCount();
			if (n == 0) n = 1;
			if (unit == 0) unit = 1;
			int i = 0;
			int currentPercent = 10;
			while (c.moveToNext()) {
				long rowId = c.getLong(0);
				migrateDiary(context, diaryStore, repo, rowId);
				i++;
				if (i >= n) {
					currentPercent += unit;
					if (currentPercent >= 100) currentPercent = 99;
					progressListener.onProgress(currentPercent);
					i = 0;
				}
			}
		}
    	
    	c.close();
	}

	/**
	 * Matches a column against a literal prefix. % and _ in the prefix are escaped with $, for
	 * example "a_b" becomes the pattern "a$_b%", and the SQL declares $ as the escape character.
	 */
	private static class PrefixLikeSelection extends BaseFilter {
		String pattern;
		
		PrefixLikeSelection(String column, String prefix) {
			super(column);
			this.pattern = withWildcard(escapeLike(prefix));
		}

		private String withWildcard(String s) {
			return s + "%";
		}

		private String escapeLike(String prefix) {
			return prefix.replaceAll("[%_]", "\\$$0");
		}
		
		@Override
		protected void appendSql(StringBuilder sql) {
			sql.append(getColumn());
			sql.append(" like ? escape '$'");
		}
		
		@Override
		public String[] getArgs() {
			return new String[]{pattern};
		}
		
	}

	private void deleteLocalRows(Context context, ContentRepository repo) {
		ContentResolver contentResolver = context.getContentResolver();
		SelectionBuilder selectionBuilder = new SelectionBuilder();
		// OR lets a row match either prefix, which covers keys made from both positive and
		// non-positive ids.
		selectionBuilder.useOr();
		selectionBuilder.add(new PrefixLikeSelection("id", deviceId + ":"));
		selectionBuilder.add(new PrefixLikeSelection("id", repositoryId + ":"));
		String selection = selectionBuilder.toSql();
		String[] args = selectionBuilder.getArgs();
		contentResolver.delete(MemottoProvider.Table.DIARY.contentUri, selection, args);

		// The same builder is reused for the child tables, which hold the prefixed key in diary_id
		// rather than id. The one selection is applied to the photo, thumbnail and weather tables.
		selectionBuilder.clear();
		selectionBuilder.add(new PrefixLikeSelection("diary_id", deviceId + ":"));
		selectionBuilder.add(new PrefixLikeSelection("diary_id", repositoryId + ":"));
		selection = selectionBuilder.toSql();
		args = selectionBuilder.getArgs();
		contentResolver.delete(MemottoProvider.Table.PHOTO.contentUri, selection, args);
		contentResolver.delete(MemottoProvider.Table.THUMBNAIL.contentUri, selection, args);
		contentResolver.delete(MemottoProvider.Table.OWM_WEATHER2_5.contentUri, selection, args);
	}

	private void resetMarkedFlags(Context context, DiaryStore diaryStore) {
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("marked", 0);
		// A null selection updates every row in the source diary table, so all of them count as
		// unmigrated again.
		contentResolver.update(DiaryContract.DiaryColumns.diaryUri, values, null, null);
	}

    /**
	 * 全ての日記をインポートする。
	 */
	private void importDiaryBundle(Context context, SyncSnapshot snapshot, ContentRepository repo,
			Cipher cipher) {
		final int diaryCount = snapshot.getDiaryCount();
		for (int i = 0; i < diaryCount; i++) {
			Memo diary = snapshot.getDiary(i);
			DiaryEntry diaryRec = repo.createDiary();
			Log.d("MigrationExecutor", "diary:   " + diary.getRecordId());
			insertDiaryEntry(context, diary, diaryRec);
        }
        
        final int photoCount = snapshot.getPhotoCount();
        for (int j = 0; j < photoCount; j++) {
            Photo photo = snapshot.getPhoto(j);
            int diaryId = photo.getDiaryId();
            Log.d("MigrationExecutor", "photo:   " + photo.getDiaryId() + " : " + photo.getPath());
			// A photo is inserted only when its data was written to a file. A photo with empty
			// data gets no row.
			if (savePhotoFile(context, photo, cipher)) {
				insertPhoto(context, photo, makeRowKey(diaryId));
			}
        }
        
        final int weatherCount = snapshot.getWeatherCount();
        for (int k = 0; k < weatherCount; k++) {
            com.zennolix.memotto.app.model.entry.WeatherRecord weather = snapshot.getWeather(k);
            int diaryId = weather.getDiaryId();
            Log.d("MigrationExecutor", "weather: " + weather.getDiaryId());
            // Children are linked through makeRowKey of the source diary id. This gives the same
            // key that insertDiaryEntry gave the parent diary.
            insertWeather(context, weather, makeRowKey(diaryId));
        }
    }
	
	private boolean savePhotoFile(Context context, Photo photo, Cipher cipher) {
		byte[] buffer = photo.getData();
		if (buffer.length == 0) {
			return false;
		}
		String filename = photo.getPath();
		// The photo bytes are encrypted with the app cipher into a private file named by the photo
		// path, and the stream is closed before the row is inserted.
		try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            OutputStream cipherOutput = StorageUtils.openCipherOutput(out, cipher)) {
			cipherOutput.write(buffer);
			cipherOutput.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		System.gc();
		return true;
	}
	
	private void insertPhoto(Context context, Photo sourcePhoto, String destDiaryRecId) {
		PhotoRecord destRecord = new PhotoRecord();
		// The record id keeps its source number under the prefix from makeRowKey. An empty
		// revision, no conflict and no deletion make it a new local record.
		destRecord.setRecordId(makeRowKey(sourcePhoto.getRecordId()));
		destRecord.setRevisionId("");
		destRecord.setConflictFlag(0);
		destRecord.setConflictId("");
		destRecord.setDeletedFlag(0);
		destRecord.setDiaryId(destDiaryRecId);
		destRecord.setTime(sourcePhoto.getTime());
		destRecord.setMake(sourcePhoto.getMake());
		destRecord.setModel(sourcePhoto.getModel());
		destRecord.setOrientation(sourcePhoto.getOrientation());
		destRecord.setLatitude(sourcePhoto.getLatitude());
		destRecord.setLongitude(sourcePhoto.getLongitude());
		destRecord.setAltitude(sourcePhoto.getAltitude());
		destRecord.setComment(sourcePhoto.getComment());
		destRecord.setPath(sourcePhoto.getPath());

		ContentResolver contentResolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		destRecord.toContentValues(values);
		contentResolver.insert(MemottoProvider.Table.PHOTO.contentUri, values);
	}

	private void insertWeather(Context context, com.zennolix.memotto.app.model.entry.WeatherRecord sourceWeather, String destDiaryRecId) {
		WeatherRecord destRecord = new WeatherRecord();
		// Set up the same way as insertPhoto: a prefixed record id, empty revision, and no
		// conflict or deletion flags. All weather fields are then copied over one to one.
		destRecord.setRecordId(makeRowKey(sourceWeather.getRecordId()));
		destRecord.setRevisionId("");
		destRecord.setConflictFlag(0);
		destRecord.setConflictId("");
		destRecord.setDeletedFlag(0);
		destRecord.setDiaryId(destDiaryRecId);
		destRecord.setTime(sourceWeather.getTime());
		destRecord.setLatitude(sourceWeather.getLatitude());
		destRecord.setLongitude(sourceWeather.getLongitude());
		destRecord.setName(sourceWeather.getName());
		destRecord.setTemp(sourceWeather.getTemp());
		destRecord.setHumidity(sourceWeather.getHumidity());
		destRecord.setTempMin(sourceWeather.getTempMin());
		destRecord.setTempMax(sourceWeather.getTempMax());
		destRecord.setPressure(sourceWeather.getPressure());
		destRecord.setWindSpeed(sourceWeather.getWindSpeed());
		destRecord.setWindDeg(sourceWeather.getWindDeg());
		destRecord.setCloudsAll(sourceWeather.getCloudsAll());
		destRecord.setWeatherId(sourceWeather.getWeatherId());
		destRecord.setWeatherMain(sourceWeather.getWeatherMain());
		destRecord.setWeatherDesc(sourceWeather.getWeatherDesc());
		destRecord.setWeatherIcon(sourceWeather.getWeatherIcon());
		destRecord.setRain3h(sourceWeather.getRain3h());
		destRecord.setSnow3h(sourceWeather.getSnow3h());
		destRecord.setSunrise(sourceWeather.getSunrise());
		destRecord.setSunset(sourceWeather.getSunset());
		
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		destRecord.toContentValues(values);
		contentResolver.insert(MemottoProvider.Table.OWM_WEATHER2_5.contentUri, values);
	}

	private void migrateDiary(Context context, DiaryStore diaryStore, ContentRepository repo, long rowId) {
		Log.d("MigrationExecutor", "migrateDiary() rowId: " + rowId);
		Memo sourceDiary = diaryStore.getDiary(rowId);
		DiaryEntry destDiary = repo.createDiary();
		// The reread entry is kept so that its stored record id links the copied photos and
		// weather records.
		destDiary = insertDiaryEntry(context, sourceDiary, destDiary);
		ArrayList<Integer> sourcePhotoIds = new ArrayList<Integer>();
		diaryStore.listPhotoIds(sourcePhotoIds, sourceDiary.getRecordId());
		migratePhotos(context, diaryStore, destDiary.getRecordId(), sourcePhotoIds);

		ArrayList<Integer> sourceWeatherIds = new ArrayList<Integer>();
		diaryStore.listWeatherIds(sourceWeatherIds, sourceDiary.getRecordId());
		migrateWeathers(context, diaryStore, destDiary.getRecordId(), sourceWeatherIds);
		
		// The source row is marked only after the diary and all its children are inserted. If a
		// step fails earlier, the diary stays unmarked and is copied again on the next run.
		sourceDiary.setMarked(1);
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("marked", 1);
		contentResolver.update(ContentUris.withAppendedId(DiaryContract.DiaryColumns.diaryUri, rowId),
				values, null, null);
	}

	private DiaryEntry insertDiaryEntry(Context context, Memo sourceDiary, DiaryEntry destDiary) {
		destDiary.setRecordId(makeRowKey(sourceDiary.getRecordId()));
		destDiary.setRevisionId("");
		destDiary.setConflictFlag(0);
		destDiary.setConflictId("");
		destDiary.setDeletedFlag(0);
		destDiary.setTime(sourceDiary.getTime());
		destDiary.setWeather1(sourceDiary.getWeatherPrimary());
		destDiary.setWeather2(sourceDiary.getWeatherSecondary());
		destDiary.setWeather3(sourceDiary.getWeatherTertiary());
		destDiary.setMood(sourceDiary.getMood());
		destDiary.setAltitude(sourceDiary.getAltitude());
		destDiary.setLatitude(sourceDiary.getLatitude());
		destDiary.setLongitude(sourceDiary.getLongitude());
		destDiary.setLocation(sourceDiary.getLocation());
		destDiary.setTemperature(sourceDiary.getTemperature());
		destDiary.setBody(sourceDiary.getBody());
		// The new diary is itself stored with marked=1.
		destDiary.setMarked(1);
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		destDiary.toContentValues(values);
		Uri uri = contentResolver.insert(MemottoProvider.Table.DIARY.contentUri, values);
		// The inserted row is read back through the returned uri, so the result carries the values
		// the provider stored. If that query finds no row, the in-memory entry is returned
		// instead.
		Cursor c = contentResolver.query(uri, null, null, null, null);
		DiaryEntry entry = destDiary;
		if (c.moveToFirst()) {
			ContentValues cv = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, cv);
			entry = DiaryEntry.fromContentValues(cv);
		}
		c.close();
		return entry;
	}

	private void migrateWeathers(Context context, DiaryStore diaryStore, String destDiaryRecId, List<Integer> sourceIds) {
		com.zennolix.memotto.app.model.entry.WeatherRecord sourceWeather;
		for (Integer sourceId : sourceIds) {
			sourceWeather = diaryStore.getWeather(sourceId);
			insertWeather(context, sourceWeather, destDiaryRecId);
		}
	}

	private void migratePhotos(Context context, DiaryStore diaryStore, String destDiaryRecId, List<Integer> sourceIds) {
		Photo sourcePhoto;
		for (Integer sourceId : sourceIds) {
			sourcePhoto = diaryStore.getPhoto(sourceId);
			insertPhoto(context, sourcePhoto, destDiaryRecId);
		}
	}

	/**
	 * Positive ids use the device prefix and all others use the repository prefix. For example, 42
	 * gives deviceId + ":42" and 0 gives repositoryId + ":0".
	 */
	private String makeRowKey(int id) {
		if (id > 0) {
			return deviceId + ":" + String.valueOf(id);
		}
		else {
			return repositoryId + ":" + String.valueOf(id);
		}
	}
}
