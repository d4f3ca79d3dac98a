/*
 * Holds one key–value setting as two strings and tracks which of them changed through
 * ChangeTracker's markChanged. fromContentValues loads a row and clears the change set.
 * toColumnValues then builds ContentValues holding only the columns changed since, mapped through
 * the Column enum.
 */
package com.zennolix.memotto.app.model.entry;

import android.content.ContentValues;
import android.provider.BaseColumns;

import app.sync.model.ChangeTracker;

public class Setting extends ChangeTracker implements BaseColumns {
  public static enum Column {
    KEY("key"),
    VALUE("value"),
    NOT_COLUMN("");

    private final String label;

    private Column(String label) {
      this.label = label;
    }

    /**
     * Scans the constants in declaration order, comparing labels. A name matching no label returns
     * NOT_COLUMN instead of null.
     */
    public static Column fromColumnName(String name) {
      Column[] columns = values();
      int length = columns.length;
      int i = 0;
      while (true) {
        Column column;
        if (i < length) {
          column = columns[i];
          if (!column.toString().equals(name)) {
            i++;
            continue;
          }
        } else {
          column = null;
        }
        return (column == null) ? NOT_COLUMN : column;
      } 
    }

    @Override
    public String toString() {
      return this.label;
    }
  }

  protected String key = null;

  protected String value = null;

  public static Setting fromContentValues(ContentValues values) {
    Setting setting = new Setting();
    if (values.containsKey("key"))
      setting.setKey(values.getAsString("key")); 
    if (values.containsKey("value"))
      setting.setValue(values.getAsString("value")); 
    setting.clearChanges();
    return setting;
  }

  public String getKey() {
    return this.key;
  }

  public String getValue() {
    return this.value;
  }

  /**
   * Null stays null, and other text is parsed as a decimal int, so "42" gives 42 and non-numeric
   * text throws NumberFormatException.
   */
  public Integer getValueAsInteger() {
    String str = getValue();
    return (str == null) ? null : Integer.valueOf(Integer.valueOf(str).intValue());
  }

  public ContentValues toContentValues() {
    ContentValues contentValues = new ContentValues();
    contentValues.put("key", getKey());
    contentValues.put("value", getValue());
    return contentValues;
  }

  @Override
  public String toString() {
    return "[key=" + getKey() + ",value=" + getValue() + "]";
  }

  /**
   * Compares by reference, not with equals, so an equal string held in a different object still
   * marks the key changed. There is no dirty flag here, only the change set, and setValue works
   * the same way.
   */
  public void setKey(String key) {
    if (this.key != key) {
      markChanged("key");
      this.key = key;
      return;
    } 
  }

  public void setValue(String value) {
    if (this.value != value) {
      markChanged("value");
      this.value = value;
      return;
    } 
  }

  /**
   * Each changed name becomes one entry. A name outside the Column labels throws a
   * RuntimeException instead of being skipped.
   */
  public ContentValues toColumnValues() {
    ContentValues contentValues = new ContentValues();
    for (String column : this.changedFields) {
      switch (Column.fromColumnName(column)) {
        case KEY:
          contentValues.put("key", getKey());
          continue;
        case VALUE:
          contentValues.put("value", getValue());
          continue;
        default:
          throw new RuntimeException("not column:" + column);
      } 
    } 
    return contentValues;
  }

  /**
   * Stores the number as decimal text, for example 7 as "7", which getValueAsInteger parses back;
   * null clears the value.
   */
  public void setValue(Integer value) {
    if (value == null) {
      setValue((String)null); 
      return;
    }
    setValue(String.valueOf(value));
  }
}
