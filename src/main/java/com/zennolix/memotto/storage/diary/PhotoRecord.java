/*
 * Holds one diary photo's metadata as a syncable record and converts it between ContentValues
 * rows, org.json objects and a streaming Jackson parser. The photo bytes travel apart from the
 * metadata: toContentValues and toJson leave them out, fillFromCursor reads them from an encrypted
 * file named by the row's path, and toJsonWithData with readBase64Chunks carries them as an array
 * of Base64 strings. Latitude, longitude and altitude hold NaN when no value is known, and their
 * setters turn a null into NaN.
 */
package com.zennolix.memotto.storage.diary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Base64;
import android.util.Log;

import app.db.RecordColumns;
import app.db.SyncRecordColumns;
import app.db.SyncableRecord;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import com.zennolix.libs0.keys.entity.ByteArrays;
import com.zennolix.libs0.storage.io.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoRecord extends SyncableRecord
		implements RecordColumns, SyncRecordColumns {

	/**
	 * Photo bytes as fillFromCursor leaves them after reading through the cipher; toJsonWithData
	 * reads its length first, so it needs a non-null array before that call.
	 */
	protected byte[] data;

	private String diaryId = "";

	private long time = 0;

	private String make = "";

	private String model = "";

	private int orientation = 0;

	/**
	 * NaN marks an unknown position, so a real reading of 0 stays apart from a missing one;
	 * longitude and altitude follow the same rule.
	 */
	private double latitude = Double.NaN;

	private double longitude = Double.NaN;

	private double altitude = Double.NaN;

	private String comment = "";

	private String path = "";

	/**
	 * Copies only the keys that are present and keeps the field defaults for the rest. The
	 * coordinate reads use getAsDouble, which gives null for a null or unconvertible value, and
	 * the setters then store NaN. clearDirty is called only after every setter has run, so no
	 * later setter call follows it.
	 */
	public static PhotoRecord fromContentValues(ContentValues values) {
		PhotoRecord r = new PhotoRecord();
		if (values.containsKey("id"))
			r.setRecordId(values.getAsString("id"));
		if (values.containsKey("rev_id"))
			r.setRevisionId(values.getAsString("rev_id"));
		if (values.containsKey("deleted_flg"))
			r.setDeletedFlag(values.getAsInteger("deleted_flg").intValue());
		if (values.containsKey("dirty_flg"))
			r.setDirtyFlag(values.getAsInteger("dirty_flg").intValue());
		if (values.containsKey("conflict_flg"))
			r.setConflictFlag(values.getAsInteger("conflict_flg").intValue());
		if (values.containsKey("conflict_id"))
			r.setConflictId(values.getAsString("conflict_id"));

		if (values.containsKey("diary_id"))
			r.setDiaryId(values.getAsString("diary_id"));
		if (values.containsKey("time"))
			r.setTime(values.getAsLong("time").longValue());
		if (values.containsKey("make"))
			r.setMake(values.getAsString("make"));
		if (values.containsKey("model"))
			r.setModel(values.getAsString("model"));

		if (values.containsKey("orientation"))
			r.setOrientation(values.getAsInteger("orientation").intValue());
		if (values.containsKey("latitude"))
			r.setLatitude(values.getAsDouble("latitude"));
		if (values.containsKey("longitude"))
			r.setLongitude(values.getAsDouble("longitude"));
		if (values.containsKey("altitude"))
			r.setAltitude(values.getAsDouble("altitude"));
		if (values.containsKey("comment"))
			r.setComment(values.getAsString("comment"));
		if (values.containsKey("path"))
			r.setPath(values.getAsString("path"));

		// Present only when the caller put it there, as fillFromCursor does; toContentValues never
		// writes this key.
		if (values.containsKey("data")) {
			r.setData(values.getAsByteArray("data"));
		}
		r.clearDirty();

		return r;
	}

	public PhotoRecord() {
		super();
	}

	/**
	 * Each key falls back to the field's own default, so a missing key resets the field instead of
	 * keeping an older value; for example an object with no "latitude" leaves latitude at NaN.
	 * Photo bytes are not read here; only fromJsonReader reads a "data" array.
	 */
	@Override
	public void fromJson(JSONObject o) {
		super.fromJson(o);

		setDiaryId(o.optString("diary_id", ""));
		setTime(o.optLong("time", 0L));
		setMake(o.optString("make", ""));
		setModel(o.optString("model", ""));

		setOrientation(o.optInt("orientation", 0));
		setLatitude(Double.valueOf(o.optDouble("latitude", Double.NaN)));
		setLongitude(Double.valueOf(o.optDouble("longitude", Double.NaN)));
		setAltitude(Double.valueOf(o.optDouble("altitude", Double.NaN)));
		setComment(o.optString("comment", ""));
		setPath(o.optString("path", ""));
	}

	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * A null argument stores NaN, the marker for an unknown value; the same applies to longitude
	 * and altitude.
	 */
	public void setLatitude(Double latitude) {
		if (latitude == null) {
			this.latitude = Double.NaN;
		} else {
			this.latitude = latitude;
		}
	}

	public void setLongitude(Double longitude) {
		if (longitude == null) {
			this.longitude = Double.NaN;
		} else {
			this.longitude = longitude;
		}
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Fills result with the cursor's current row and, when the row has a "path" column, adds a
	 * "data" entry with the file's bytes. The file is opened from the app's private files with
	 * openFileInput and read through StorageUtils.openCipherInput with the given cipher. A missing
	 * file or a read failure puts an empty array under "data" instead of letting the exception
	 * reach the caller.
	 */
	public static void fillFromCursor(Cursor c, ContentValues result,
			Cipher cipher, Context appContext) {
		DatabaseUtils.cursorRowToContentValues(c, result);
		if (result.containsKey("path")) {
			String path = result.getAsString("path");
			FileInputStream fis;
			try {
				fis = appContext.openFileInput(path);
				InputStream cipherInput = StorageUtils.openCipherInput(fis, cipher);
				result.put("data",
						StorageUtils.readBytes(cipherInput));
				cipherInput.close();
			} catch (FileNotFoundException e) {
				result.put("data", new byte[0]);
			} catch (IOException e) {
				result.put("data", new byte[0]);
			}
		}
	}

	/**
	 * Expects the parser on the object's START_OBJECT token, because each pass first advances to a
	 * field name and then to its value; the loop ends on END_OBJECT. A name not in the chain
	 * leaves the record unchanged, and "data" hands the parser to readBase64Chunks, which consumes
	 * the whole array.
	 */
	public static PhotoRecord fromJsonReader(JsonParser jr) throws IOException {
		PhotoRecord r = new PhotoRecord();
		while (jr.nextToken() != JsonToken.END_OBJECT) {
			String name = jr.getCurrentName();
			jr.nextToken();
			if ("id".equals(name))
				r.setRecordId(jr.getText());
			else
				if ("deleted_flg".equals(name))
				r.setDeletedFlag(jr.getIntValue());
			else
				if ("dirty_flg".equals(name))
				r.setDirtyFlag(jr.getIntValue());
			else
				if ("conflict_flg".equals(name))
				r.setConflictFlag(jr.getIntValue());
			else
				if ("conflict_id".equals(name))
				r.setConflictId(jr.getText());
			else
				if ("diary_id".equals(name))
				r.setDiaryId(jr.getText());
			else
				if ("time".equals(name))
				r.setTime(jr.getLongValue());
			else
				if ("make".equals(name))
				r.setMake(jr.getText());
			else
				if ("model".equals(name))
				r.setModel(jr.getText());
			else
				if ("orientation".equals(name))
				r.setOrientation(jr.getIntValue());
			else
				if ("comment".equals(name))
				r.setComment(jr.getText());
			else
				if ("path".equals(name))
				r.setPath(jr.getText());
			else
				if ("latitude".equals(name))
				r.setLatitude(Double.valueOf(jr.getDoubleValue()));
			else
				if ("longitude".equals(name))
				r.setLongitude(Double.valueOf(jr.getDoubleValue()));
			else
				if ("altitude".equals(name))
				r.setAltitude(Double.valueOf(jr.getDoubleValue()));
			else
				if ("data".equals(name))
				r.setData(readBase64Chunks(jr));
		}

		// Set after the loop, so any "dirty_flg" value read from the stream is replaced by 0.
		r.setDirtyFlag(0);
		return r;
	}

	// Joins a JSON array of Base64 strings into one byte array.
	static byte[] readBase64Chunks(JsonParser jr) throws IOException {
		// Precondition: the parser is on the array's START_ARRAY token, so each nextToken yields
		// one string element until END_ARRAY. An empty array gives an empty byte array.
		ByteArrayOutputStream combinedData = new ByteArrayOutputStream();
		do {
			if (jr.nextToken() == JsonToken.END_ARRAY)
				break;
			// Each element is decoded on its own and appended in order, which rebuilds the bytes
			// that toJsonWithData split into separately encoded chunks.
			byte[] chunk = Base64.decode(jr.getText(), Base64.NO_WRAP);
			combinedData.write(chunk, 0, chunk.length);
		} while (true);
		byte[] result = combinedData.toByteArray();
		System.gc();
		return result;
	}

	/**
	 * The photo bytes are left out of the text.
	 */
	@Override
	public String toString() {
		String string = "[id:" + getRecordId() + " revId:" + getRevisionId()
				+ " deletedFlg:" + getDeletedFlag() + " dirtyFlg:"
						+ getDirtyFlag() + " conflictFlg:" + getConflictFlag()
						+ " conflictId:" + getConflictId() + " diary_id:"
						+ this.getDiaryId() + " time:" + this.getTime()
						+ " make:" + this.getMake() + " model:" + this.getModel()
						+ " orientation:" + this.getOrientation() + " latitude:"
						+ this.getLatitude() + " longitude:" + this.getLongitude()
						+ " altitude:" + this.getAltitude() + " comment:"
						+ this.getComment() + " path:" + this.getPath() + "]";
		return string;
	}

	/**
	 * @return the altitude
	 */
	public double getAltitude() {
		return altitude;
	}

	/**
	 * @param altitude
	 *            the altitude to set
	 */
	public void setAltitude(Double altitude) {
		if (altitude == null) {
			this.altitude = Double.NaN;
		} else {
			this.altitude = altitude;
		}
	}

	/**
	 * @return the comment
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * Returns the field itself, not a copy, so changes made by the caller reach the record.
	 */
	public byte[] getData() {
		return data;
	}

	public String getDiaryId() {
		return diaryId;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * @return the make
	 */
	public String getMake() {
		return make;
	}

	/**
	 * @return the model
	 */
	public String getModel() {
		return model;
	}

	public int getOrientation() {
		return orientation;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @return the time
	 */
	public long getTime() {
		return time;
	}

	/**
	 * @param make
	 *            the make to set
	 */
	public void setMake(String make) {
		this.make = make;
	}

	/**
	 * @param model
	 *            the model to set
	 */
	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * @param path
	 *            the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Photo bytes are not included; toJsonWithData adds them. The coordinates go through the
	 * inherited putDoubleField helper instead of o.put, whose double form throws JSONException on
	 * NaN, the default for these fields.
	 */
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject o = super.toJson();
		o.put("diary_id", getDiaryId());
		o.put("time", getTime());
		o.put("make", getMake());
		o.put("model", getModel());
		o.put("orientation", getOrientation());
		putDoubleField(o, "latitude", getLatitude());
		putDoubleField(o, "longitude", getLongitude());
		putDoubleField(o, "altitude", getAltitude());
		o.put("comment", getComment());
		o.put("path", getPath());
		return o;
	}

	// Adds the photo bytes as an array of Base64 strings, 512 bytes per entry.
	public JSONObject toJsonWithData() throws JSONException {
		JSONObject o = toJson();
		JSONArray dataArray = new JSONArray();

		byte[] base64data = getData();
		Log.d("Photo",
				"** size of bytes:" + base64data.length);
		// cursor and nextCursor bound the current chunk as the range from cursor up to nextCursor,
		// and nextCursor is clipped to the input size so the last chunk may be shorter. Example:
		// 1300 bytes give the ranges 0 to 512, 512 to 1024 and 1024 to 1300, so three strings.
		int inputSize = base64data.length;
		int cursor = 0;
		int chunkMax = 512;
		int nextCursor = chunkMax;

		while (true) {
			if (nextCursor > inputSize)
				nextCursor = inputSize;
			String encoded = Base64.encodeToString(
					ByteArrays.copyRange(base64data, cursor, nextCursor), Base64.NO_WRAP);
			dataArray.put(encoded);
			// Stopping when the chunk end reaches the input size means an exact multiple adds no
			// extra chunk: 1024 bytes give two strings. With 0 bytes the loop runs once, over the
			// range 0 to 0, and then stops.
			if (nextCursor == inputSize) {
				break;
			}
			cursor += chunkMax;
			nextCursor += chunkMax;
		}

		o.put("data", dataArray);
		return o;
	}

	/**
	 * Photo bytes are not written to the row; fillFromCursor reads them later from the file named
	 * by path. Coordinates are written as they stand, NaN included.
	 */
	@Override
	public ContentValues toContentValues(ContentValues c) {
		super.toContentValues(c);
		c.put("diary_id", getDiaryId());
		c.put("time", Long.valueOf(getTime()));
		c.put("make", getMake());
		c.put("model", getModel());
		c.put("orientation", Integer.valueOf(getOrientation()));
		c.put("latitude", Double.valueOf(getLatitude()));
		c.put("longitude", Double.valueOf(getLongitude()));
		c.put("altitude", Double.valueOf(getAltitude()));
		c.put("comment", getComment());
		c.put("path", getPath());
		return c;
	}

	/**
	 * Stores the given array itself without copying it.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	public void setDiaryId(String diaryId) {
		this.diaryId = diaryId;
	}

}
