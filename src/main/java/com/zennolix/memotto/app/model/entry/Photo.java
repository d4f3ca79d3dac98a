/*
 * Represents one stored photo (diary link, capture time, camera make and model, orientation,
 * comment, file path, optional coordinates and image bytes) and moves it between database
 * ContentValues, an org.json JSONObject and Jackson's streaming JSON. When a setter changes a
 * value, it sets the dirty flag to 1 and records the column name with markChanged, so each loader
 * resets that state afterwards: fromContentValues calls clearChanges and fromJson calls
 * setDirty(0). Coordinates hold NaN when absent, and the ContentValues and JSON writers leave NaN
 * fields out. In JSON the image bytes are an array of Base64 strings of up to 512 bytes each,
 * which readBase64Data joins back together.
 */
package com.zennolix.memotto.app.model.entry;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.BaseColumns;
import android.util.Base64;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import com.zennolix.libs0.keys.entity.ByteArrays;
import com.zennolix.libs0.storage.io.StorageUtils;

import app.sync.model.SyncRecord;
import app.sync.model.Syncable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photo extends SyncRecord implements BaseColumns, Syncable {
  protected int diaryId = 0;

  protected long time = 0;

  protected String make = "";

  protected String model = "";

  protected int orientation = 0;

  protected String comment = "";

  protected String path = "";

  /**
   * NaN marks an unknown coordinate, and the same holds for longitude and altitude. The writers
   * skip NaN, so a record with no location has no latitude key in ContentValues or JSON.
   */
  protected double latitude = Double.NaN;

  protected double longitude = Double.NaN;

  protected double altitude = Double.NaN;

  /**
   * Starts empty rather than null, so the chunking loops in toJson and writeBase64Chunks always
   * have a length to work with. Zero bytes encode as an array holding one empty string.
   */
  protected byte[] data = new byte[0];

  /**
   * Copies the cursor row into values. When the row has a path column, it also fills the data
   * entry with that file's contents: the name is opened from the app's private files with
   * Context.openFileInput, passed through StorageUtils.openCipherInput with the given cipher, and
   * read to the end. Without a path key, the values hold only the row.
   */
  public static void loadFileInto(Cursor cursor, ContentValues values, Cipher cipher, Context context) {
    DatabaseUtils.cursorRowToContentValues(cursor, values);
    if (values.containsKey("path")) {
      String fileName = values.getAsString("path");
      try {
        InputStream inputStream = StorageUtils.openCipherInput(context.openFileInput(fileName), cipher);
        values.put("data", StorageUtils.readBytes(inputStream));
        inputStream.close();
        return;
      } catch (IOException e) {
        // A missing or unreadable file is not reported. The entry gets zero bytes instead, so
        // callers see the same result as for an empty photo.
        values.put("data", new byte[0]);
        return;
      }
    }
    return;
  }

  public String getComment() {
    return this.comment;
  }

  public byte[] getData() {
    return this.data;
  }

  public int getDiaryId() {
    return this.diaryId;
  }

  public double getLatitude() {
    return this.latitude;
  }

  public double getLongitude() {
    return this.longitude;
  }

  public String getMake() {
    return this.make;
  }

  public String getModel() {
    return this.model;
  }

  public int getOrientation() {
    return this.orientation;
  }

  public String getPath() {
    return this.path;
  }

  public long getTime() {
    return this.time;
  }

  /**
   * Produces a full row. Every scalar column is always written, coordinates only when they are not
   * NaN, and data as a blob, under the same keys that fromContentValues reads.
   */
  public ContentValues toContentValues() {
    ContentValues contentValues = new ContentValues();
    contentValues.put("id", Integer.valueOf(getRecordId()));
    contentValues.put("deleted_flg", Integer.valueOf(getDeleted()));
    contentValues.put("dirty_flg", Integer.valueOf(getDirty()));
    contentValues.put("conflict_flg", Integer.valueOf(getConflict()));
    contentValues.put("conflict_id", Integer.valueOf(getConflictId()));
    contentValues.put("diary_id", Integer.valueOf(getDiaryId()));
    contentValues.put("time", Long.valueOf(getTime()));
    contentValues.put("make", getMake());
    contentValues.put("model", getModel());
    contentValues.put("orientation", Integer.valueOf(getOrientation()));
    contentValues.put("comment", getComment());
    contentValues.put("path", getPath());
    putOptionalDouble(contentValues, "latitude", getLatitude());
    putOptionalDouble(contentValues, "longitude", getLongitude());
    putOptionalDouble(contentValues, "altitude", getAltitude());
    contentValues.put("data", getData());
    return contentValues;
  }

  /**
   * Builds the same fields under the same names as writeJson, but in memory as a JSONObject, with
   * the flags taken from the inherited getters.
   */
  public JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("id", getRecordId());
    json.put("deleted_flg", getDeleted());
    json.put("dirty_flg", getDirty());
    json.put("conflict_flg", getConflict());
    json.put("conflict_id", getConflictId());
    json.put("diary_id", getDiaryId());
    json.put("time", getTime());
    json.put("make", getMake());
    json.put("model", getModel());
    json.put("orientation", getOrientation());
    json.put("comment", getComment());
    json.put("path", getPath());
    putOptionalDouble(json, "latitude", getLatitude());
    putOptionalDouble(json, "longitude", getLongitude());
    putOptionalDouble(json, "altitude", getAltitude());
    // The data is stored as an array of Base64 strings, each encoding at most 512 bytes.
    int start = 0;
    int end = 512;
    JSONArray array = new JSONArray();
    byte[] bytes = getData();
    int length = bytes.length;
    // Worked example: 1200 bytes give chunks 0–512, 512–1024 and 1024–1200. On the third pass end
    // is 1536, is cut to 1200, equals length and ends the loop. A length of exactly 1024 stops
    // after the second chunk, with no empty trailing one.
    while (true) {
      if (end > length)
        end = length; 
      byte[] chunk = ByteArrays.copyRange(bytes, start, end);
      array.put(Base64.encodeToString(chunk, Base64.NO_WRAP));
      if (end == length) {
        json.put("data", array);
        return json;
      } 
      start += 512;
      end += 512;
    } 
  }

  @Override
  @SuppressLint({"SimpleDateFormat"})
  public String toString() {
    // The date is formatted in the default time zone with a 0–23 hour, and path and data are left
    // out of the text.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd H:mm:ss");
    return "[id=" + getRecordId() + ",diary_id=" + getDiaryId() + ",date=" + simpleDateFormat.format(new Date(getTime())) + ",make=" + getMake() + ",model=" + getModel() + ",orientation=" + getOrientation() + ",comment=" + getComment() + ",latitude=" + getLatitude() + ",longitude=" + getLongitude() + ",altitude=" + getAltitude() + "]";
  }

  /**
   * A null argument always resets to NaN and marks the change, even when altitude is already NaN.
   * A number equal to the current value returns early, but a NaN argument never compares equal, so
   * it is always stored and marked. Latitude and longitude follow the same rules.
   */
  public void setAltitude(Double value) {
    if (value == null) {
      this.altitude = Double.NaN;
    } else {
      double d = this.altitude;
      if (d == value.doubleValue())
        return; 
      this.altitude = value.doubleValue();
    } 
    setDirty(1);
    markChanged("altitude");
  }

  /**
   * Compares with equals on the current value, so the current comment must not be null. An equal
   * string leaves the dirty flag and change set untouched, and make, model and path behave the
   * same way.
   */
  public void setComment(String comment) {
    if (this.comment.equals(comment))
      return; 
    setDirty(1);
    markChanged("comment");
    this.comment = comment;
  }

  public void setDiaryId(int diaryId) {
    if (this.diaryId == diaryId)
      return; 
    setDirty(1);
    markChanged("diary_id");
    this.diaryId = diaryId;
  }

  /**
   * No comparison is made. Any call, even with the same array, sets the dirty flag and marks data
   * changed.
   */
  public void setData(byte[] data) {
    setDirty(1);
    markChanged("data");
    this.data = data;
  }

  public void setLatitude(Double value) {
    if (value == null) {
      this.latitude = Double.NaN;
    } else {
      double d = this.latitude;
      if (d == value.doubleValue())
        return; 
      this.latitude = value.doubleValue();
    } 
    setDirty(1);
    markChanged("latitude");
  }

  public void setLongitude(Double value) {
    if (value == null) {
      this.longitude = Double.NaN;
    } else {
      double d = this.longitude;
      if (d == value.doubleValue())
        return; 
      this.longitude = value.doubleValue();
    } 
    setDirty(1);
    markChanged("longitude");
  }

  public void setMake(String make) {
    if (this.make.equals(make))
      return; 
    setDirty(1);
    markChanged("make");
    this.make = make;
  }

  public void setModel(String model) {
    if (this.model.equals(model))
      return; 
    setDirty(1);
    markChanged("model");
    this.model = model;
  }

  public void setOrientation(int orientation) {
    if (this.orientation == orientation)
      return; 
    setDirty(1);
    markChanged("orientation");
    this.orientation = orientation;
  }

  public void setPath(String path) {
    if (this.path.equals(path))
      return; 
    setDirty(1);
    markChanged("path");
    this.path = path;
  }

  /**
   * Times are milliseconds since the epoch, as toString reads them back through new Date(time);
   * setTime(Date) converts to this form.
   */
  public void setTime(long time) {
    if (this.time == time)
      return; 
    setDirty(1);
    markChanged("time");
    this.time = time;
  }

  public void setTime(Date date) {
    setTime(date.getTime());
  }

  public double getAltitude() {
    return this.altitude;
  }

  /**
   * Leaves the key out for NaN. On the way back, an absent key or a null from getAsDouble both end
   * as NaN in fromContentValues through setLatitude and its peers.
   */
  private void putOptionalDouble(ContentValues values, String key, double value) {
    if (Double.isNaN(value))
      return; 
    values.put(key, Double.valueOf(value));
  }

  private void putOptionalDouble(JSONObject json, String key, double value) throws JSONException {
    if (Double.isNaN(value))
      return; 
    json.put(key, value);
  }

  /**
   * Copies the row as it is, with no file read and no cipher, unlike loadFileInto.
   */
  public static void fillContentValues(Cursor cursor, ContentValues values) {
    DatabaseUtils.cursorRowToContentValues(cursor, values);
  }

  /**
   * Expects the parser to sit on the array's START_ARRAY, as it does after fromJson advances to
   * the data value. Each following string token is decoded on its own and appended, so the
   * 512-byte chunk boundaries vanish in the result, and an array holding one empty string yields
   * zero bytes.
   */
  static byte[] readBase64Data(JsonParser parser) throws IOException {
    byte[] result;
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    while (true) {
      if (parser.nextToken() != JsonToken.END_ARRAY) {
        byte[] chunk = Base64.decode(parser.getText(), Base64.NO_WRAP);
        byteArrayOutputStream.write(chunk, 0, chunk.length);
        continue;
      } 
      result = byteArrayOutputStream.toByteArray();
      System.gc();
      return result;
    } 
  }

  /**
   * Only keys that are present are applied. Setters mark changes along the way, so clearChanges at
   * the end makes a freshly loaded record start with no pending changes. A "dirty_flg" key still
   * sets the dirty flag, since that is not cleared; it is applied last, so the setDirty(1) of the
   * other setters does not override the stored flag.
   */
  public static Photo fromContentValues(ContentValues values) {
    Photo photo = new Photo();
    // A key present with a null value makes getAsInteger return null and intValue throw, so
    // numeric keys must carry values.
    if (values.containsKey("id"))
      photo.setRecordId(values.getAsInteger("id").intValue()); 
    if (values.containsKey("deleted_flg"))
      photo.setDeleted(values.getAsInteger("deleted_flg").intValue()); 
    if (values.containsKey("conflict_flg"))
      photo.setConflict(values.getAsInteger("conflict_flg").intValue()); 
    if (values.containsKey("conflict_id"))
      photo.setConflictId(values.getAsInteger("conflict_id").intValue()); 
    if (values.containsKey("diary_id"))
      photo.setDiaryId(values.getAsInteger("diary_id").intValue()); 
    if (values.containsKey("time"))
      photo.setTime(values.getAsLong("time").longValue()); 
    if (values.containsKey("make"))
      photo.setMake(values.getAsString("make")); 
    if (values.containsKey("model"))
      photo.setModel(values.getAsString("model")); 
    if (values.containsKey("orientation"))
      photo.setOrientation(values.getAsInteger("orientation").intValue()); 
    if (values.containsKey("comment"))
      photo.setComment(values.getAsString("comment")); 
    if (values.containsKey("path"))
      photo.setPath(values.getAsString("path")); 
    if (values.containsKey("latitude"))
      photo.setLatitude(values.getAsDouble("latitude")); 
    if (values.containsKey("longitude"))
      photo.setLongitude(values.getAsDouble("longitude")); 
    if (values.containsKey("altitude"))
      photo.setAltitude(values.getAsDouble("altitude")); 
    if (values.containsKey("data"))
      photo.setData(values.getAsByteArray("data")); 
    if (values.containsKey("dirty_flg"))
      photo.setDirty(values.getAsInteger("dirty_flg").intValue()); 
    photo.clearChanges();
    return photo;
  }

  /**
   * Expects the parser on the object's START_OBJECT. Each pass reads a field name, then a second
   * nextToken moves to its value, which the matching setter consumes. For data, that value is the
   * array handed to readBase64Data, which reads up to END_ARRAY.
   */
  public static Photo fromJson(JsonParser parser) throws IOException {
    Photo photo = new Photo();
    while (true) {
      if (parser.nextToken() != JsonToken.END_OBJECT) {
        String name = parser.getCurrentName();
        parser.nextToken();
        if ("id".equals(name)) {
          photo.setRecordId(parser.getIntValue());
          continue;
        } 
        if ("deleted_flg".equals(name)) {
          photo.setDeleted(parser.getIntValue());
          continue;
        } 
        if ("dirty_flg".equals(name)) {
          photo.setDirty(parser.getIntValue());
          continue;
        } 
        if ("conflict_flg".equals(name)) {
          photo.setConflict(parser.getIntValue());
          continue;
        } 
        if ("conflict_id".equals(name)) {
          photo.setConflictId(parser.getIntValue());
          continue;
        } 
        if ("diary_id".equals(name)) {
          photo.setDiaryId(parser.getIntValue());
          continue;
        } 
        if ("time".equals(name)) {
          photo.setTime(parser.getLongValue());
          continue;
        } 
        if ("make".equals(name)) {
          photo.setMake(parser.getText());
          continue;
        } 
        if ("model".equals(name)) {
          photo.setModel(parser.getText());
          continue;
        } 
        if ("orientation".equals(name)) {
          photo.setOrientation(parser.getIntValue());
          continue;
        } 
        if ("comment".equals(name)) {
          photo.setComment(parser.getText());
          continue;
        } 
        if ("path".equals(name)) {
          photo.setPath(parser.getText());
          continue;
        } 
        if ("latitude".equals(name)) {
          photo.setLatitude(Double.valueOf(parser.getDoubleValue()));
          continue;
        } 
        if ("longitude".equals(name)) {
          photo.setLongitude(Double.valueOf(parser.getDoubleValue()));
          continue;
        } 
        if ("altitude".equals(name)) {
          photo.setAltitude(Double.valueOf(parser.getDoubleValue()));
          continue;
        } 
        if ("data".equals(name)) {
          photo.setData(readBase64Data(parser));
          continue;
        } 
        continue;
      } 
      // Resets the dirty flag last, overriding both the setters' setDirty(1) and any dirty_flg
      // read from the JSON, so a parsed photo starts clean. Unlike in fromContentValues,
      // clearChanges is not called, so the names recorded by markChanged remain.
      photo.setDirty(0);
      return photo;
    } 
  }

  /**
   * Streams the fields in the order and under the names toJson uses, leaving out NaN coordinates,
   * so fromJson can read the result back.
   */
  public static void writeJson(JsonGenerator generator, Photo photo) throws IOException {
    generator.writeStartObject();
    generator.writeNumberField("id", photo.getRecordId());
    generator.writeNumberField("deleted_flg", photo.getDeleted());
    generator.writeNumberField("dirty_flg", photo.getDirty());
    generator.writeNumberField("conflict_flg", photo.getConflict());
    generator.writeNumberField("conflict_id", photo.getConflictId());
    generator.writeNumberField("diary_id", photo.getDiaryId());
    generator.writeNumberField("time", photo.getTime());
    generator.writeStringField("make", photo.getMake());
    generator.writeStringField("model", photo.getModel());
    generator.writeNumberField("orientation", photo.getOrientation());
    generator.writeStringField("comment", photo.getComment());
    generator.writeStringField("path", photo.getPath());
    writeOptionalDouble(generator, "latitude", photo.getLatitude());
    writeOptionalDouble(generator, "longitude", photo.getLongitude());
    writeOptionalDouble(generator, "altitude", photo.getAltitude());
    writeBase64Chunks(generator, "data", photo.getData());
    generator.writeEndObject();
  }

  private static void writeOptionalDouble(JsonGenerator generator, String name, double value) throws IOException {
    if (Double.isNaN(value))
      return; 
    generator.writeNumberField(name, value);
  }

  // Writes the bytes as an array of Base64 strings, each encoding at most 512 bytes.
  static void writeBase64Chunks(JsonGenerator generator, String name, byte[] bytes) throws IOException {
    generator.writeArrayFieldStart(name);
    int start = 0;
    int end = 512;
    int length = bytes.length;
    // A 512-byte input fits in one pass: end stays 512, equals length, and the array closes after
    // a single string.
    while (true) {
      if (end > length)
        end = length; 
      byte[] chunk = ByteArrays.copyRange(bytes, start, end);
      generator.writeString(Base64.encodeToString(chunk, Base64.NO_WRAP));
      if (end == length) {
        generator.writeEndArray();
        return;
      } 
      start += 512;
      end += 512;
    } 
  }
}
