/*
 * Stores and loads diary entries, photos, thumbnails and weather rows through the app's content
 * provider tables, and keeps photo pixels in encrypted files under the app's private storage. A
 * photo taken from a capture or gallery URI is decoded at a reduced size, turned upright by its
 * EXIF orientation, compressed to JPEG, encrypted into a newly named file, and recorded as a photo
 * row that holds the file's relative path. Thumbnails are built lazily from the decrypted photo
 * file the first time they are asked for. Photo and weather rows made before a diary is saved
 * carry the diary id "*tmp*"; saveDiary moves them to the real record id, and deleteTemporaryDiary
 * removes whatever was never moved. The ciphers come from the application object, so the context's
 * application must be a MemottoAppBase.
 */
package com.zennolix.memotto.core.content;

import com.zennolix.memotto.R;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import androidx.fragment.app.Fragment;

import app.cloud.UuidCodec;
import app.db.SyncableRecord;
import app.db.where.BooleanFilter;
import app.db.where.ColumnFilter;
import app.db.where.SelectionBuilder;
import app.helper.DateUtils;
import app.helper.PhotoUtils;

import com.zennolix.libs0.storage.io.StorageUtils;
import com.zennolix.memotto.core.content.MemottoProvider.Table;
import com.zennolix.memotto.drawable.MemottoAppBase;
import com.zennolix.memotto.storage.diary.DiaryEntry;
import com.zennolix.memotto.storage.diary.PhotoRecord;
import com.zennolix.memotto.storage.diary.SyncEntry;
import com.zennolix.memotto.storage.diary.WeatherRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;

public class ContentRepository {
	/**
	 * Used for the content resolver, private file streams, resources and broadcasts; its
	 * application context is cast to MemottoAppBase to get the ciphers.
	 */
	Context context;

	public ContentRepository(Context context)
	{
		this.context = context;
	}

	/**
	 * Each call gives a fresh random name, so a rewritten photo (see rotatePhoto) gets a new file
	 * and the old encrypted file is not overwritten.
	 */
	private String newPhotoFileName()
	{
		return "photo-" + UUID.randomUUID().toString() + ".jpg";
	}

	/**
	 * Maps a size code to the pixel target given to the downsampling decoder: "S" gives 320, "L"
	 * gives 820, and any other code gives 512. A null code throws, because equals is called on it.
	 */
	private int sizeToPixels(String size)
	{
		if (size.equals("S"))
			return 320;
		else if (size.equals("L"))
			return 820;
		else
			return 512;
	}

	private byte[] readPhotoBytes(String path)
	{
		// The path is a name relative to the app's private files directory, as written by
		// writeEncrypted.
		return readEncrypted(path, ((MemottoAppBase)context.getApplicationContext()).getDecryptCipher());
	}

	/**
	 * An empty MediaStore image entry is made first so the camera can write into it; the caller
	 * must keep the returned URI and pass it to resolveCaptureResult when the result arrives.
	 */
	public Uri startImageCapture(Fragment fragment, int requestCode)
	{
		Uri imageUri = createWorkImageUri(fragment.getActivity());
		Intent intent = createCaptureIntent(imageUri);
		fragment.startActivityForResult(intent, requestCode);
		return imageUri;
	}

	@SuppressWarnings("resource")
	public DiaryEntry findDiary(long id)
	{
		// The numeric row _id is appended to the table URI, so at most one row comes back; the
		// result is null when there is none.
		Uri uri = ContentUris.withAppendedId(Table.DIARY.contentUri, id);
		Cursor cursor = resolver().query(uri, null, null, null, null);
		DiaryEntry diary = null;
		if (cursor.moveToFirst()) {
			ContentValues diaryValues = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, diaryValues);
			diary = DiaryEntry.fromContentValues(diaryValues);
		}
		cursor.close();
		return diary;
	}

	public DiaryEntry createDiary()
	{
		// The new entry is only in memory; it gets its own record id and the current time, and is
		// stored later by saveDiary with a null diaryId.
		DiaryEntry diary = new DiaryEntry();
		diary.setRecordId(UuidCodec.generateId());
		diary.setTime(DateUtils.now().getTime());
		return diary;
	}

	public byte[] loadPhotoData(String photoId)
	{
		PhotoRecord photoRecord = getPhoto(photoId);
		// getPhoto returns null for an unknown id, in which case getPath throws
		// NullPointerException.
		byte[] photoBytes = readPhotoBytes(photoRecord.getPath());
		return photoBytes;
	}

	@SuppressWarnings("resource")
	public SyncEntry getThumbnail(String photoId)
	{
		SyncEntry thumbnail = null;
		// Thumbnails are looked up by the photo's record id, because createThumbnail stores them
		// under photo.getRecordId().
		ColumnFilter filter = new ColumnFilter("id", photoId);
		Cursor cursor = resolver().query(Table.THUMBNAIL.contentUri, null,
			filter.toSql(), filter.getArgs(), null);
		if (cursor.moveToFirst()) {
			ContentValues tempValues = new ContentValues();
			SyncEntry.copyCursorToValues(cursor, tempValues);
			thumbnail = SyncEntry.fromContentValues(tempValues);
		}
		cursor.close();

		// On a miss the thumbnail is built and inserted, so the next call for the same photo finds
		// the stored row.
		if (thumbnail == null) {
			// 無ければ作成して保存
			PhotoRecord photo = getPhoto(photoId);
			thumbnail = createThumbnail(photo);
			// Asks the VM to collect the large buffers left by decoding the full photo.
			System.gc();
		}

		return thumbnail;
	}

	private ContentResolver resolver()
	{
		return context.getContentResolver();
	}

	/**
	 * Same as the Fragment version, but the result is delivered to the activity's
	 * onActivityResult.
	 */
	public Uri startImageCapture(Activity activity, int requestCode)
	{
		Uri imageUri = createWorkImageUri(activity);
		Intent intent = createCaptureIntent(imageUri);
		activity.startActivityForResult(intent, requestCode);
		return imageUri;
	}

	@SuppressWarnings("resource")
	public void collectPhotoIds(List<Long> idList, String diaryId)
	{
		ContentResolver cr = resolver();
		String[] projection = {
			"_id",
		};
		SelectionBuilder sqlBuilder = new SelectionBuilder();
		sqlBuilder.add(new ColumnFilter("diary_id", diaryId));
		sqlBuilder.add(new BooleanFilter("deleted_flg", false));
		Cursor cursor = cr.query(Table.PHOTO.contentUri, projection, sqlBuilder.toSql(), sqlBuilder.getArgs(), "time");
		if (cursor.moveToFirst()) {
			do {
				ContentValues values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, values);
				idList.add(values.getAsLong("_id"));
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	public PhotoRecord getPhoto(String photoId)
	{
		// A null projection returns every column.
		return queryPhoto(photoId, null);
	}

	public Uri resolveCaptureResult(int resultCode, Intent intent, Uri imageUri)
	{
		// If the camera reports its own URI that differs from the placeholder, the unused
		// placeholder entry is deleted and the reported URI is used. When intent is null or has no
		// data, the placeholder is taken to hold the photo. resultCode is not checked.
		if (intent != null && intent.getData() != null && !intent.getData().equals(imageUri)) {
			// 一時ファイルが不要になる場合に削除
			resolver().delete(imageUri, null, null);
			imageUri = intent.getData();
		}
		// The scan broadcast makes the media index pick up the newly written image.
		Intent broadcastIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri);
		context.sendBroadcast(broadcastIntent);
		return imageUri;
	}

	public void deletePhotos(ArrayList<String> removePhotoIds)
	{
		// A null list is a no-op.
		if (removePhotoIds == null)
			return;
		for (String photoId: removePhotoIds) {
			deletePhoto(photoId);
		}
	}

	public void deletePhoto(String photoId)
	{
		ContentResolver resolver = resolver();
		ColumnFilter photoFilter = new ColumnFilter("id", photoId);
		// Both the photo row and its thumbnail are removed with the same "id" filter, since a
		// thumbnail's record id equals its photo's record id.
		resolver.delete(Table.PHOTO.contentUri, photoFilter.toSql(), photoFilter.getArgs());
		resolver.delete(Table.THUMBNAIL.contentUri, photoFilter.toSql(), photoFilter.getArgs());
	}

	@SuppressWarnings("resource")
	public DiaryEntry saveDiary(Long diaryId, DiaryEntry diary, ArrayList<String> removePhotoIds)
	{
		ContentValues values = new ContentValues();
		DiaryEntry newDiary = diary;
		diary.toContentValues(values);
		ContentResolver resolver = resolver();
		if (diaryId == null) {
			// The inserted row is read back so the returned entry includes columns filled by the
			// provider; if the read-back is empty, the passed-in entry is returned instead.
			Uri saved = resolver.insert(Table.DIARY.contentUri, values);
			Cursor cursor = resolver.query(saved, null, null, null, null);
			if (cursor.moveToFirst()) {
				ContentValues tempValues = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, tempValues);
				newDiary = DiaryEntry.fromContentValues(tempValues);
			}
			cursor.close();
		}
		else {
			Uri uri = ContentUris.withAppendedId(Table.DIARY.contentUri, diaryId);
			// Clearing conflict_flg on every update marks the saved edit as settled.
			values.put("conflict_flg", 0);
			resolver.update(uri, values, null, null);
		}
		deletePhotos(removePhotoIds);
		{
			// Weather rows recorded while the diary was unsaved point at "*tmp*"; they now get the
			// diary's record id.
			ContentValues diaryIdValues = new ContentValues();
			diaryIdValues.put("diary_id", newDiary.getRecordId());
			ColumnFilter tmpDiaryFilter = new ColumnFilter("diary_id", "*tmp*");
			int updatedCount = resolver.update(Table.OWM_WEATHER2_5.contentUri, diaryIdValues, tmpDiaryFilter.toSql(), tmpDiaryFilter.getArgs());
		}
		{
			// Photos added before the first save are reassigned the same way, so they show up in
			// later collectPhotoNames and collectPhotoIds calls for this diary.
			ContentValues diaryIdValues = new ContentValues();
			diaryIdValues.put("diary_id", newDiary.getRecordId());
			ColumnFilter tmpDiaryFilter = new ColumnFilter("diary_id", "*tmp*");
			int updatedCount = resolver.update(Table.PHOTO.contentUri, diaryIdValues, tmpDiaryFilter.toSql(), tmpDiaryFilter.getArgs());
		}
		return newDiary;
	}

	@SuppressWarnings("resource")
	public void collectPhotoNames(List<String> idList, String diaryId)
	{
		ContentResolver cr = resolver();
		String[] projection = {
			"id",
		};
		SelectionBuilder sqlBuilder = new SelectionBuilder();
		sqlBuilder.add(new ColumnFilter("diary_id", diaryId));
		sqlBuilder.add(new BooleanFilter("deleted_flg", false));
		Cursor cursor = cr.query(Table.PHOTO.contentUri, projection, sqlBuilder.toSql(), sqlBuilder.getArgs(), "time");
		if (cursor.moveToFirst()) {
			do {
				ContentValues values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, values);
				idList.add(values.getAsString("id"));
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	public WeatherRecord getWeather(String weatherId)
	{
		return queryWeather(weatherId, null);
	}

	@SuppressWarnings("resource")
	public PhotoRecord queryPhoto(String photoId, String[] projection)
	{
		PhotoRecord photo = null;
		ColumnFilter photoFilter = new ColumnFilter("id", photoId);
		Cursor cursor = resolver().query(Table.PHOTO.contentUri, projection,
			photoFilter.toSql(), photoFilter.getArgs(), null);
		if (cursor.moveToFirst()) {
			ContentValues tempValues = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, tempValues);
			photo = PhotoRecord.fromContentValues(tempValues);
		}
		cursor.close();
		return photo;
	}

	/**
	 * 写真を保存する。
	 * @return 登録された写真データ
	 */
	public PhotoRecord savePhoto(Uri resultUri, String diaryId, Date time, String photoSize)
	{
		Bitmap bitmap = null;
		String infoString = "";
		infoString += "savePhoto:" + resultUri + "\n";
		infoString += "size:" + photoSize + "\n";
		// EXIF data is read from the source URI before decoding and may be null; when present it
		// supplies the orientation and the metadata stored in the row.
		PhotoUtils.PhotoInfo photoInfo = PhotoUtils.readPhotoInfo(context, resultUri);
		bitmap = PhotoUtils.decodeSampledFromUri(context, resultUri, sizeToPixels(photoSize));
		// The pixels are rotated so the stored JPEG is upright; with orientation 0 or no EXIF data
		// the bitmap is kept as decoded.
		if (photoInfo != null && photoInfo.orientation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(photoInfo.orientation);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		// compressBitmap recycles the bitmap, so it must not be used after this line.
		byte[] data = compressBitmap(bitmap);
		infoString += "data.size:" + data.length + "\n";
		return insertPhoto(data, photoInfo, diaryId, time);
	}

	Resources getResources()
	{
		return context.getResources();
	}

	@TargetApi(9)
	public PhotoRecord insertPhoto(byte[] data, PhotoUtils.PhotoInfo photoInfo, String diaryId, Date time)
	{
		String infoString = "";
		infoString += "photo size:" + data.length + "\n";

		Cipher encryptCipher = ((MemottoAppBase) context.getApplicationContext()).getEncryptCipher();
		String relPath = newPhotoFileName();
		writeEncrypted(relPath, data, encryptCipher);

		PhotoRecord photoRecord = new PhotoRecord();
		photoRecord.setDiaryId(diaryId);
		photoRecord.setPath(relPath);
		// The time argument is only a default; it is replaced below by the EXIF capture time when
		// photoInfo is present.
		photoRecord.setTime(time.getTime());
		// New rows are written with the dirty flag set to 1.
		photoRecord.setDirtyFlag(1);
		if (photoInfo != null) {
			photoRecord.setTime(photoInfo.dateTaken.getTime());
			photoRecord.setMake(photoInfo.make);
			photoRecord.setModel(photoInfo.model);
			photoRecord.setOrientation(photoInfo.orientation);
			photoRecord.setLatitude(photoInfo.latitude);
			photoRecord.setLongitude(photoInfo.longitude);
			photoRecord.setAltitude(photoInfo.altitude);
		}
		ContentValues values = new ContentValues();
		photoRecord.toContentValues(values);

		PhotoRecord newPhoto = null;
		ContentResolver resolver = resolver();
		Uri saved = resolver.insert(Table.PHOTO.contentUri, values);
		infoString += "result:" + saved + "\n";
		Cursor cursor = resolver.query(saved, null, null, null, null);
		if (cursor.moveToFirst()) {
			ContentValues tempValues = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, tempValues);
			newPhoto = PhotoRecord.fromContentValues(tempValues);
		}
		cursor.close();
		return newPhoto;
	}

	/**
	 * Failures are rethrown unchecked; the stream is closed either way.
	 */
	private void writeEncrypted(String path, byte[] data, Cipher encryptCipher)
	{
		// MODE_PRIVATE replaces any existing file with the same name; try-with-resources closes
		// the cipher stream even if the write fails.
		try (OutputStream os = StorageUtils.openCipherOutput(context.openFileOutput(path, Context.MODE_PRIVATE), encryptCipher)) {
			os.write(data);
			os.flush();
		}
		catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		System.gc();
	}

	private byte[] readEncrypted(String path, Cipher decryptCipher)
	{
		// Reads the whole decrypted file into memory; an IOException is rethrown unchecked.
		byte[] data;
		try {
			InputStream is = StorageUtils.openCipherInput(context.openFileInput(path), decryptCipher);
			data = StorageUtils.readBytes(is);
			is.close();
		}
		catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		return data;
	}

	public PhotoRecord rotatePhoto(String photoId, int degree, String newDiaryId)
	{
		MemottoAppBase app = (MemottoAppBase)context.getApplicationContext();
		Cipher decryptCipher = app.getDecryptCipher();
		Cipher encryptCipher = app.getEncryptCipher();

		PhotoRecord photo = getPhoto(photoId);
		byte[] photoData = readEncrypted(photo.getPath(), decryptCipher);

	    BitmapFactory.Options options = new BitmapFactory.Options();
	    // Decodes at full colour depth, so the re-encoded JPEG keeps the original detail.
	    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    Bitmap source = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options);
	    Bitmap rotated;
	    {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			// createBitmap can hand back the source itself when no transform is needed, such as
			// degree 0; recycling it then would also destroy the rotated bitmap.
			if (!source.equals(rotated)) {
				source.recycle();
			}
	    }

		// This also recycles the rotated bitmap.
		byte[] rotatedData = compressBitmap(rotated);

		String newPath = newPhotoFileName();
		writeEncrypted(newPath, rotatedData, encryptCipher);

	    photo.setRecordId(UuidCodec.generateId());
	    photo.setPath(newPath);
	    photo.setDiaryId(newDiaryId);
		ContentValues values = new ContentValues();
		photo.toContentValues(values);

		PhotoRecord newPhoto = null;
		ContentResolver resolver = resolver();
		Uri saved = resolver.insert(Table.PHOTO.contentUri, values);
		Cursor cursor = resolver.query(saved, null, null, null, null);
		String debug = "";
		debug = "result:" + saved + "\n";
		if (cursor.moveToFirst()) {
			ContentValues tempValues = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, tempValues);
			newPhoto = PhotoRecord.fromContentValues(tempValues);
		}
		cursor.close();
		return newPhoto;
	}

	@SuppressWarnings("resource")
	public SyncEntry createThumbnail(PhotoRecord photo)
	{
		Resources r = getResources();
		// thumbnail_size is converted to pixels for the current screen and used as the
		// downsampling target.
		int pixels = r.getDimensionPixelSize(R.dimen.thumbnail_size);
		byte[] photoBytes = readPhotoBytes(photo.getPath());
		Bitmap bitmap = PhotoUtils.decodeSampledBitmap(photoBytes, pixels);
		byte[] data = compressBitmap(bitmap);
		System.gc();
		// The thumbnail takes the photo's record id and time, which is what getThumbnail's "id"
		// lookup matches.
		return insertThumbnail(data, photo.getRecordId(), photo.getTime());
	}

	public SyncEntry saveThumbnail(Uri resultUri, String recordId, long time)
	{
		String infoString = "";
		infoString += "saveThumbnail:" + resultUri + "\n";
		Resources r = getResources();
		int targetWidth = r.getDimensionPixelSize(R.dimen.thumbnail_size);
		Bitmap bitmap = PhotoUtils.decodeScaledFromUri(context, resultUri, targetWidth);
		byte[] data = compressBitmap(bitmap);
		return insertThumbnail(data, recordId, time);
	}

	public SyncEntry insertThumbnail(byte[] data, String recordId, long time)
	{
		String infoString = "";
		infoString += "thumbnail size:" + data.length + "\n";
		SyncEntry thumbnail = new SyncEntry();
		thumbnail.setRecordId(recordId);
		thumbnail.setTime(time);
		thumbnail.setData(data);
		ContentValues values = new ContentValues();
		thumbnail.toContentValues(values);
		ContentResolver resolver = resolver();
		Uri saved = resolver.insert(Table.THUMBNAIL.contentUri, values);
		return thumbnail;
	}

	public WeatherRecord saveWeather(WeatherRecord weather)
	{

		// 古いデータを削除
		ArrayList<String> removeWeatherIds = new ArrayList<String>();
		collectWeatherIds(removeWeatherIds, weather.getDiaryId());
		deleteWeathers(removeWeatherIds);

		// 新しい値を登録
		ContentValues values = new ContentValues();
		weather.toContentValues(values);
		ContentResolver resolver = resolver();
		Uri saved = resolver.insert(Table.OWM_WEATHER2_5.contentUri, values);

		// URIから作成されたObjectを取得して返す
		final WeatherRecord newWeather;
		Cursor cursor = resolver.query(saved, null, null, null, null);
		String infoString = "";
		infoString += "saved uri: " + saved + "\n";
		if (cursor.moveToFirst()) {
			ContentValues tempValues = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, tempValues);
			newWeather = WeatherRecord.fromContentValues(tempValues);
		}
		else {
			// If the inserted row cannot be read back, the caller's own object is returned.
			newWeather = weather;
		}
		cursor.close();

		return newWeather;
	}

	public void deleteDiary(long id)
	{
		// Nothing happens when no diary has this _id.
		SyncableRecord cachedDiary = findDiary(id);
		if (cachedDiary == null)
			return;

		// Photos and weather are removed by the diary's record id before the diary row itself,
		// while that id can still be read.
		deleteDiaryContents(cachedDiary.getRecordId());
		Uri uri = ContentUris.withAppendedId(Table.DIARY.contentUri, id);
		resolver().delete(uri, null, null);
	}

	public void deleteTemporaryDiary()
	{
		// Removes photo and weather rows still marked "*tmp*", meaning rows that saveDiary never
		// moved to a real diary.
		deleteDiaryContents("*tmp*");
	}

	void deleteDiaryContents(String diaryId)
	{
		ArrayList<String> removePhotoIds = new ArrayList<String>();
		// Uses the string ids, because deletePhoto and deleteWeathers filter on the "id" column.
		collectPhotoNames(removePhotoIds, diaryId);
		deletePhotos(removePhotoIds);

		ArrayList<String> weatherIds = new ArrayList<String>();
		collectWeatherIds(weatherIds, diaryId);
		deleteWeathers(weatherIds);
	}

	@SuppressWarnings("resource")
	public void collectWeatherIds(List<String> idList, String diaryId)
	{
		ContentResolver cr = resolver();
		String[] projection = {
			"id",
		};
		SelectionBuilder sqlBuilder = new SelectionBuilder();
		sqlBuilder.add(new ColumnFilter("diary_id", diaryId));
		sqlBuilder.add(new BooleanFilter("deleted_flg", false));
		String selection = sqlBuilder.toSql();
		String[] selectionArgs = sqlBuilder.getArgs();
		String sortOrder = "time";
		Cursor cursor = cr.query(Table.OWM_WEATHER2_5.contentUri, projection,
			selection, selectionArgs, sortOrder);
		if (cursor.moveToFirst()) {
			do {
				ContentValues values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, values);
				idList.add(values.getAsString("id"));
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	public void deleteWeathers(ArrayList<String> removeWeatherIds)
	{
		// A null list is a no-op; each id is deleted with its own provider call.
		if (removeWeatherIds == null)
			return;
		ContentResolver resolver = resolver();
		for (String weatherId : removeWeatherIds) {
			ColumnFilter weatherFilter = new ColumnFilter("id", weatherId);
			resolver.delete(Table.OWM_WEATHER2_5.contentUri, weatherFilter.toSql(), weatherFilter.getArgs());
		}
	}

	@SuppressWarnings("resource")
	public WeatherRecord queryWeather(String weatherId, String[] projection)
	{
		// Returns the first row whose id matches, or null when there is none.
		WeatherRecord weather = null;
		ColumnFilter weatherFilter = new ColumnFilter("id", weatherId);
		Cursor cursor = resolver().query(Table.OWM_WEATHER2_5.contentUri, projection,
			weatherFilter.toSql(), weatherFilter.getArgs(), null);
		if (cursor.moveToFirst()) {
			ContentValues tempValues = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, tempValues);
			weather = WeatherRecord.fromContentValues(tempValues);
		}
		cursor.close();
		return weather;
	}

	/**
	 * 最新日記の時刻を発見する
	 * @param asc true:最も遠い(最小のもの) false:最も近い(最大のもの)
	 */
	public long findLatestDiaryTime(boolean asc)
	{
		ContentResolver cr = resolver();
		// Stays 0 when there are no non-deleted diaries or the query returns a null cursor.
		long time = 0;
		String[] projection = {
			"time",
		};
		BooleanFilter deletedFilter = new BooleanFilter("deleted_flg", false);
		String selection = deletedFilter.toSql();
		String[] selectionArgs = deletedFilter.getArgs();
		// For example, asc=true sorts "time asc", so the first row is the oldest diary time;
		// asc=false gives the newest.
		String direction = " " + (asc ? "asc" : "desc");
		String sortOrder = "time" + direction;
		Cursor cursor = cr.query(Table.DIARY.contentUri, projection, selection, selectionArgs, sortOrder);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				time = cursor.getLong(0);
			}
			cursor.close();
		}
		return time;
	}

	/**
	 * Compresses to JPEG at quality 100 and then recycles the bitmap; the bytes are already in the
	 * stream by that point, so the caller must not touch the bitmap afterwards.
	 */
	private byte[] compressBitmap(Bitmap bitmap) {
		final byte[] data;
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
	        bitmap.recycle();
			data = os.toByteArray();
		}
		return data;
	}

	private Uri createWorkImageUri(Context context)
	{
		// The title is the current epoch milliseconds plus ".jpg", so two captures within the same
		// millisecond would get the same title.
		String strFileName = System.currentTimeMillis() + ".jpg";

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, strFileName);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri imageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return imageUri;
	}

	private Intent createCaptureIntent(Uri imageUri)
	{
		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT tells the camera app to write the full-size image to this URI instead of
		// returning a small preview.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		return intent;
	}
}
