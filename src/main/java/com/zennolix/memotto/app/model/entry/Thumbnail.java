/*
 * Holds a thumbnail's id, time and image bytes, with change tracking through ChangeTracker but no
 * dirty flag. Rows are copied from a cursor with fillContentValues and turned into an object with
 * fromContentValues, which clears the changes recorded while loading. toContentValues writes them
 * back.
 */
package com.zennolix.memotto.app.model.entry;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import app.sync.model.ChangeTracker;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Thumbnail extends ChangeTracker implements BaseColumns {
  protected int id = 0;
  
  protected long time = 0L;
  
  protected byte[] data = new byte[0];
  
  // Copies the current row, reading the "data" column as a blob and all others as strings.
  public static void fillContentValues(Cursor cursor, ContentValues values) {
    String[] columnNames = cursor.getColumnNames();
    int length = columnNames.length;
    for (int i = 0; i < length; i++) {
      if (columnNames[i].equals("data")) {
        values.put(columnNames[i], cursor.getBlob(i));
      } else {
        // Columns other than data arrive as text, so fromContentValues relies on getAsInteger and
        // getAsLong to parse them; for example, "1700" becomes 1700L. A null column gives a null
        // Integer, whose intValue call throws.
        values.put(columnNames[i], cursor.getString(i));
      } 
    } 
  }

  public byte[] getData() {
    return this.data;
  }

  public int getId() {
    return this.id;
  }

  public long getTime() {
    return this.time;
  }

  public ContentValues toContentValues() {
    ContentValues contentValues = new ContentValues();
    contentValues.put("id", Integer.valueOf(getId()));
    contentValues.put("time", Long.valueOf(getTime()));
    contentValues.put("data", getData());
    return contentValues;
  }

  @Override
  @SuppressLint({"SimpleDateFormat"})
  public String toString() {
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd H:mm:ss");
    return "[id=" + getId() + ",date=" + simpleDateFormat.format(new Date(getTime())) + "]";
  }

  public static Thumbnail fromContentValues(ContentValues values) {
    Thumbnail thumbnail = new Thumbnail();
    if (values.containsKey("id"))
      thumbnail.setId(values.getAsInteger("id").intValue()); 
    if (values.containsKey("time"))
      thumbnail.setTime(values.getAsLong("time").longValue()); 
    if (values.containsKey("data"))
      thumbnail.setData(values.getAsByteArray("data")); 
    thumbnail.clearChanges();
    return thumbnail;
  }

  /**
   * Always marks data changed, even for the same array, since byte arrays are not compared.
   */
  public void setData(byte[] data) {
    markChanged("data");
    this.data = data;
  }

  /**
   * An equal id returns early, so the change set only gains "id" when the value really differs;
   * setTime works the same way.
   */
  public void setId(int id) {
    if (this.id == id)
      return; 
    markChanged("id");
    this.id = id;
  }

  public void setTime(long time) {
    if (this.time == time)
      return; 
    markChanged("time");
    this.time = time;
  }
}
