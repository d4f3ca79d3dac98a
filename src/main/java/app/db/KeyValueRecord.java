/*
 * Stores a key and value as strings, marks each field dirty only when a setter changes it, and
 * writes both to ContentValues.
 */
package app.db;

import android.content.ContentValues;
import android.provider.BaseColumns;

public class KeyValueRecord extends DirtyRecord implements BaseColumns {

    protected String key = null;

    protected String value = null;

    /**
     * Does not call super, so the dirty_flg column is not written for this record.
     */
    @Override
    public ContentValues toContentValues(ContentValues args) {
        args.put("key", getKey());
        args.put("value", getValue());
        return args;
    }

    public void setKey(String key) {
        // A null current value always counts as changed, so setting null over null still marks the
        // field.
        if (this.key != null && this.key.equals(key)) {
            return;
        }
        markDirty("key");
        this.key = key;
    }

    public void setValue(String value) {
        if (this.value != null && this.value.equals(value)) {
            return;
        }
        markDirty("value");
        this.value = value;
    }

    /**
     * Stores the integer as a decimal string, so 42 becomes "42"; null clears the value.
     */
    public void setIntValue(Integer value) {
        if (value == null) {
            setValue(null);
            return;
        }
        setValue(String.valueOf(value));
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "[key=" + getKey() + ",value=" + getValue() + "]";
    }
}
