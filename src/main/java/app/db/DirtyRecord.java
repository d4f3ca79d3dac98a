/*
 * Tracks which named fields a record has changed and converts a dirty flag to JSON and to
 * ContentValues. Subclasses extend fromJson, toJson and toContentValues by calling super and then
 * adding their own fields. The put helpers skip values that act as "unset" markers, so those keys
 * are left out of the JSON.
 */
package app.db;

import android.content.ContentValues;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DirtyRecord implements RecordColumns {

    protected int dirtyFlag = 0;

    /**
     * Holds the names of fields changed since the last clearDirty. Because it is a HashSet,
     * marking the same field twice keeps one entry.
     */
    protected Set<String> dirtyFields = new HashSet<String>();

    public void markDirty(String fieldName) {
        dirtyFields.add(fieldName);
    }

    public void clearDirty() {
        dirtyFields.clear();
    }

    public int getDirtyFlag() {
        return dirtyFlag;
    }

    /**
     * Marks dirty_flg even when the new value equals the current one.
     */
    public void setDirtyFlag(int dirtyFlag) {
        markDirty("dirty_flg");
        this.dirtyFlag = dirtyFlag;
    }

    /**
     * A missing dirty_flg key reads as 0. Because the value goes through setDirtyFlag, loading
     * from JSON also marks the field dirty.
     */
    public void fromJson(JSONObject json) {
        setDirtyFlag(json.optInt("dirty_flg", 0));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("dirty_flg", getDirtyFlag());
        return json;
    }

    /**
     * Fills and returns the caller's ContentValues, so overrides can call super and then add their
     * own columns to the same object.
     */
    public ContentValues toContentValues(ContentValues args) {
        args.put(COLUMN_NAME_DIRTY_FLG, getDirtyFlag());
        return args;
    }

    /**
     * Put a string value into given JSON Object.
     * If the given string value is null or empty, do nothing.
     */
    protected void putStringField(JSONObject json, String name, String value)
            throws JSONException {
        if (value == null) {
            return;
        }
        if (value.length() == 0) {
            return;
        }
        json.put(name, value);
    }

    /**
     * Integer.MIN_VALUE here, Long.MIN_VALUE below, and NaN for float and double mean "no value",
     * so the key is not written.
     */
    protected void putIntField(JSONObject json, String name, int value)
            throws JSONException {
        if (value == Integer.MIN_VALUE) {
            return;
        }
        json.put(name, value);
    }

    protected void putLongField(JSONObject json, String name, long value)
            throws JSONException {
        if (value == Long.MIN_VALUE) {
            return;
        }
        json.put(name, value);
    }

    protected void putFloatField(JSONObject json, String name, float value)
            throws JSONException {
        if (Float.isNaN(value)) {
            return;
        }
        json.put(name, value);
    }

    protected void putDoubleField(JSONObject json, String name, double value)
            throws JSONException {
        if (Double.isNaN(value)) {
            return;
        }
        json.put(name, value);
    }

}
