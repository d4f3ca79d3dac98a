/*
 * Holds one memo entry: time, three weather values, mood, body text, coordinates, place name,
 * temperature, altitude and a marked flag, plus the sync flags inherited from SyncRecord. It
 * converts entries to and from org.json objects, Android ContentValues, Jackson streaming JSON and
 * a readable string, using the same key names in each. Every setter compares against the current
 * value and, only on a real change, calls setDirty(1) and markChanged with the key name. Optional
 * doubles use NaN for "absent": writers omit them and readers fall back to NaN. Each factory fills
 * a new entry through the setters and then resets the change tracking.
 */
package com.zennolix.memotto.app.model.entry;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.provider.BaseColumns;

import app.sync.model.Syncable;
import app.sync.model.SyncRecord;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record id, deleted, dirty and conflict flags, and markChanged/clearChanges come from SyncRecord;
 * every setter here relies on setDirty and markChanged from it.
 */
public class Memo extends SyncRecord implements BaseColumns, Syncable {
    /**
     * Treated as milliseconds since the epoch, since toString wraps it in a java.util.Date.
     */
    protected long time = 0L;
    protected int weatherPrimary = 0;
    protected int weatherSecondary = 0;
    protected int weatherTertiary = 0;
    /**
     * Defaults to 3, so an entry built from ContentValues without a "mood" key keeps 3.
     */
    protected int mood = 3;
    protected String body = "";
    /**
     * NaN means "not set" for latitude, longitude, temperature and altitude; the ContentValues,
     * org.json and Jackson writers skip NaN values.
     */
    protected double latitude = Double.NaN;
    protected double longitude = Double.NaN;
    /**
     * Never null after setLocation, which turns null into "".
     */
    protected String location = "";
    protected double temperature = Double.NaN;
    protected double altitude = Double.NaN;
    /**
     * Stays 0 when fromJson finds no "marked" key, because optInt falls back to 0.
     */
    protected int marked = 0;

    /**
     * JSONからエンティティを生成する。
     *
     * @param json JSON
     * @return エンティティ
     * @throws JSONException
     */
    public static Memo fromJson(JSONObject json) throws JSONException {
        // getInt, getLong and getString throw JSONException when the key is missing, so all keys
        // up to "body" are required; the opt* calls make the later keys optional.
        Memo entity = new Memo();
        entity.setRecordId(json.getInt("id"));
        entity.setDeleted(json.getInt("deleted_flg"));
        entity.setDirty(json.getInt("dirty_flg"));
        entity.setConflict(json.getInt("conflict_flg"));
        entity.setConflictId(json.getInt("conflict_id"));
        entity.setTime(json.getLong("time"));
        entity.setWeatherPrimary(json.getInt("weather1"));
        entity.setWeatherSecondary(json.getInt("weather2"));
        entity.setWeatherTertiary(json.getInt("weather3"));
        entity.setMood(json.getInt("mood"));
        entity.setBody(json.getString("body"));
        // optDouble yields NaN when the key is missing, so an absent coordinate stays in its "not
        // set" state.
        entity.setLatitude(json.optDouble("latitude"));
        entity.setLongitude(json.optDouble("longitude"));
        entity.setLocation(json.optString("location"));
        entity.setTemperature(json.optDouble("temperature"));
        entity.setAltitude(json.optDouble("altitude"));
        entity.setMarked(json.optInt("marked"));
        // Drops the change marks the setters recorded while the entry was being filled, so a
        // freshly read entry reports no changed fields.
        entity.clearChanges();
        return entity;
    }

    /**
     * 本文をセットする。
     *
     * @param value
     */
    public void setBody(String value) {
        // Assigning equal text returns early and leaves the dirty flag and change list untouched.
        if (this.body.equals(value)) {
            return;
        }
        // The flag and change mark are recorded before the new value is stored; a change to this
        // order would not alter the result, since neither call reads the field.
        setDirty(1);
        markChanged("body");
        this.body = value;
    }

    /**
     * 経度をセットする。
     *
     * @param value 経度
     */
    public void setLongitude(Double value) {
        // Null is stored as NaN and is always counted as a change, even if the value was already
        // NaN. A NaN argument also passes the != test, because NaN is unequal to everything.
        // Example: current 139.7 and argument 139.7 returns early; argument 139.8 stores it and
        // marks "longitude".
        if (value == null) {
            this.longitude = Double.NaN;
        } else {
            if (this.longitude != value.doubleValue()) {
                this.longitude = value;
            } else {
                return;
            }
        }
        setDirty(1);
        markChanged("longitude");
    }

    /**
     * 気温をセットする。
     *
     * @param value 気温
     */
    public void setTemperature(Double value) {
        // Same null-to-NaN and change rules as setLongitude, with the key "temperature".
        if (value == null) {
            this.temperature = Double.NaN;
        } else {
            if (this.temperature != value.doubleValue()) {
                this.temperature = value;
            } else {
                return;
            }
        }
        setDirty(1);
        markChanged("temperature");
    }

    /**
     * マークをセットする。
     *
     * @param value marked
     */
    public void setMarked(int value) {
        // Any differing int counts as a change; the code does not restrict the range.
        if (this.marked == value) {
            return;
        }
        setDirty(1);
        markChanged("marked");
        this.marked = value;
    }

    /**
     * マークを取得する。
     *
     * @return marked
     */
    public int getMarked() {
        return this.marked;
    }

    /**
     * 気分をセットする。
     *
     * @param value mood
     */
    public void setMood(int value) {
        // No range check is made, so any int passed in is stored.
        if (this.mood == value) {
            return;
        }
        setDirty(1);
        markChanged("mood");
        this.mood = value;
    }

    /**
     * 気分を取得する。
     *
     * @return mood
     */
    public int getMood() {
        return this.mood;
    }

    /**
     * 気温を取得する。
     *
     * @return temperature
     */
    public double getTemperature() {
        return this.temperature;
    }

    /**
     * 天気1をセットする。
     *
     * @param value weatherPrimary
     */
    public void setWeatherPrimary(int value) {
        if (this.weatherPrimary == value) {
            return;
        }
        setDirty(1);
        // The change key is the column and JSON name "weather1", not the field name; weather2 and
        // weather3 follow the same pattern.
        markChanged("weather1");
        this.weatherPrimary = value;
    }

    /**
     * 天気1を取得する。
     *
     * @return weatherPrimary
     */
    public int getWeatherPrimary() {
        return this.weatherPrimary;
    }

    /**
     * 天気2をセットする。
     *
     * @param value weatherSecondary
     */
    public void setWeatherSecondary(int value) {
        if (this.weatherSecondary == value) {
            return;
        }
        setDirty(1);
        markChanged("weather2");
        this.weatherSecondary = value;
    }

    /**
     * 天気2を取得する。
     *
     * @return weatherSecondary
     */
    public int getWeatherSecondary() {
        return this.weatherSecondary;
    }

    /**
     * 天気3をセットする。
     *
     * @param value weatherTertiary
     */
    public void setWeatherTertiary(int value) {
        if (this.weatherTertiary == value) {
            return;
        }
        setDirty(1);
        markChanged("weather3");
        this.weatherTertiary = value;
    }

    /**
     * 天気3を取得する。
     *
     * @return weatherTertiary
     */
    public int getWeatherTertiary() {
        return this.weatherTertiary;
    }

    /**
     * 日時をセットする。
     *
     * @param value time
     */
    public void setTime(long value) {
        // Compared by exact millisecond value, so a time differing by 1 ms is a change.
        if (this.time == value) {
            return;
        }
        setDirty(1);
        markChanged("time");
        this.time = value;
    }

    /**
     * 日時を取得する。
     *
     * @return time
     */
    public long getTime() {
        return this.time;
    }

    /**
     * 経度を取得する。
     *
     * @return longitude
     */
    public double getLongitude() {
        return this.longitude;
    }

    /**
     * 高度をセットする。
     *
     * @param value 高度
     */
    public void setAltitude(Double value) {
        // Same null-to-NaN and change rules as setLongitude, with the key "altitude".
        if (value == null) {
            this.altitude = Double.NaN;
        } else {
            if (this.altitude != value.doubleValue()) {
                this.altitude = value;
            } else {
                return;
            }
        }
        setDirty(1);
        markChanged("altitude");
    }

    /**
     * 本文を取得する。
     *
     * @return body
     */
    public String getBody() {
        return body;
    }

    /**
     * 高度を取得する。
     *
     * @return altitude
     */
    public double getAltitude() {
        return this.altitude;
    }

    /**
     * 緯度を取得する。
     *
     * @return latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Mapの場所名を取得する。
     *
     * @return location
     */
    public String getLocation() {
        return location;
    }

    /**
     * 緯度をセットする。
     *
     * @param value 緯度
     */
    public void setLatitude(Double value) {
        // Same null-to-NaN and change rules as setLongitude, with the key "latitude".
        if (value == null) {
            this.latitude = Double.NaN;
        } else {
            if (this.latitude != value.doubleValue()) {
                this.latitude = value;
            } else {
                return;
            }
        }
        setDirty(1);
        markChanged("latitude");
    }

    /**
     * Mapの場所名をセットする。
     *
     * @param value 場所名
     */
    public void setLocation(String value) {
        // Null is normalised first, so setting null on an entry whose location is already "" is
        // not a change.
        if (value == null) {
            value = "";
        }
        if (this.location.equals(value)) {
            return;
        }
        setDirty(1);
        markChanged("location");
        this.location = value;
    }

    /**
     * ContentValuesからエンティティを生成する。
     *
     * @param values ContentValues
     * @return エンティティ
     */
    public static Memo fromContentValues(ContentValues values) {
        Memo entity = new Memo();
        // Only keys present in the ContentValues are applied; a missing key leaves the field
        // default, such as mood 3 or NaN coordinates.
        if (values.containsKey("id")) {
            entity.setRecordId(values.getAsInteger("id"));
        }
        if (values.containsKey("deleted_flg")) {
            entity.setDeleted(values.getAsInteger("deleted_flg"));
        }
        if (values.containsKey("conflict_flg")) {
            entity.setConflict(values.getAsInteger("conflict_flg"));
        }
        if (values.containsKey("conflict_id")) {
            entity.setConflictId(values.getAsInteger("conflict_id"));
        }
        if (values.containsKey("time")) {
            entity.setTime(values.getAsLong("time"));
        }
        if (values.containsKey("weather1")) {
            entity.setWeatherPrimary(values.getAsInteger("weather1"));
        }
        if (values.containsKey("weather2")) {
            entity.setWeatherSecondary(values.getAsInteger("weather2"));
        }
        if (values.containsKey("weather3")) {
            entity.setWeatherTertiary(values.getAsInteger("weather3"));
        }
        if (values.containsKey("mood")) {
            entity.setMood(values.getAsInteger("mood"));
        }
        if (values.containsKey("body")) {
            entity.setBody(values.getAsString("body"));
        }
        if (values.containsKey("latitude")) {
            entity.setLatitude(values.getAsDouble("latitude"));
        }
        if (values.containsKey("longitude")) {
            entity.setLongitude(values.getAsDouble("longitude"));
        }
        if (values.containsKey("location")) {
            entity.setLocation(values.getAsString("location"));
        }
        if (values.containsKey("temperature")) {
            entity.setTemperature(values.getAsDouble("temperature"));
        }
        if (values.containsKey("altitude")) {
            entity.setAltitude(values.getAsDouble("altitude"));
        }
        if (values.containsKey("marked")) {
            entity.setMarked(values.getAsInteger("marked"));
        }
        // Applied after the other setters, whose setDirty(1) would otherwise override the stored
        // flag.
        if (values.containsKey("dirty_flg")) {
            entity.setDirty(values.getAsInteger("dirty_flg"));
        }
        // Resets the change marks after the entry is filled, as fromJson does.
        entity.clearChanges();
        return entity;
    }

    /**
     * ContentValuesを生成する。
     *
     * @return ContentValues
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Writes every field under the same key names that fromContentValues reads, so the two
        // round-trip.
        values.put("id", getRecordId());
        values.put("deleted_flg", getDeleted());
        values.put("dirty_flg", getDirty());
        values.put("conflict_flg", getConflict());
        values.put("conflict_id", getConflictId());
        values.put("time", getTime());
        values.put("weather1", getWeatherPrimary());
        values.put("weather2", getWeatherSecondary());
        values.put("weather3", getWeatherTertiary());
        values.put("mood", getMood());
        values.put("body", getBody());
        // A NaN coordinate gets no key at all, so the column is not written rather than being set
        // to NaN.
        putOptionalValue(values, "latitude", getLatitude());
        putOptionalValue(values, "longitude", getLongitude());
        values.put("location", getLocation());
        putOptionalValue(values, "temperature", getTemperature());
        putOptionalValue(values, "altitude", getAltitude());
        // The int is widened to double for putOptionalValue, so marked 1 is stored as the Double
        // 1.0. It is never NaN, so the key is always present.
        putOptionalValue(values, "marked", getMarked());
        return values;
    }

    /**
     * JSONを生成する。
     *
     * @return JSON
     * @throws JSONException
     */
    public JSONObject toJson() throws JSONException {
        // Uses the same keys as fromJson, including the sync flags, so the result can be read back
        // by it.
        JSONObject json = new JSONObject();
        json.put("id", getRecordId());
        json.put("deleted_flg", getDeleted());
        json.put("dirty_flg", getDirty());
        json.put("conflict_flg", getConflict());
        json.put("conflict_id", getConflictId());
        json.put("time", getTime());
        json.put("weather1", getWeatherPrimary());
        json.put("weather2", getWeatherSecondary());
        json.put("weather3", getWeatherTertiary());
        json.put("mood", getMood());
        json.put("body", getBody());
        // A NaN value gets no key, and fromJson's optDouble then restores NaN.
        putOptionalJson(json, "latitude", getLatitude());
        putOptionalJson(json, "longitude", getLongitude());
        json.put("location", getLocation());
        putOptionalJson(json, "temperature", getTemperature());
        putOptionalJson(json, "altitude", getAltitude());
        // Passes through the double overload, so marked 1 is written as 1.0; fromJson's optInt
        // reads it back as 1.
        putOptionalJson(json, "marked", getMarked());
        return json;
    }

    /**
     * 文字列を生成する。
     *
     * @return 文字列
     */
    @Override
    @SuppressLint("SimpleDateFormat")
    public String toString() {
        // Formats with the device's default time zone and locale; "H" is an unpadded 24-hour
        // value, so 9:05:07 appears without a leading zero.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd H:mm:ss");
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("id=").append(getRecordId()).append(",");
        sb.append("date=").append(simpleDateFormat.format(new Date(getTime()))).append(",");
        sb.append("weather1=").append(getWeatherPrimary()).append(",");
        sb.append("weather2=").append(getWeatherSecondary()).append(",");
        sb.append("weather3=").append(getWeatherTertiary()).append(",");
        sb.append("mood=").append(getMood()).append(",");
        sb.append("body=").append(getBody()).append(",");
        sb.append("latitude=").append(getLatitude()).append(",");
        sb.append("longitude=").append(getLongitude()).append(",");
        sb.append("location=").append(getLocation()).append(",");
        sb.append("temperature=").append(getTemperature()).append(",");
        sb.append("altitude=").append(getAltitude()).append(",");
        sb.append("marked=").append(getMarked()).append("]");
        return sb.toString();
    }

    /**
     * おまけフィールドを書き込む。
     *
     * @param writer JSONWriter
     * @param name   フィールド名
     * @param value  値
     */
    private static void writeOptional(JsonGenerator writer, String name, double value) throws IOException {
        // Skips NaN so the Jackson output has no "not set" fields; fromJsonReader then keeps the
        // NaN default.
        if (Double.isNaN(value)) {
            return;
        }
        writer.writeNumberField(name, value);
    }

    /**
     * おまけフィールドを書き込む。
     *
     * @param values ContentValues
     * @param name   フィールド名
     * @param value  値
     */
    private void putOptionalValue(ContentValues values, String name, double value) {
        // A ContentValues counterpart of writeOptional: NaN means no key is added.
        if (Double.isNaN(value)) {
            return;
        }
        values.put(name, value);
    }

    /**
     * おまけフィールドを書き込む。
     *
     * @param json  JSON
     * @param name  フィールド名
     * @param value 値
     * @throws JSONException
     */
    private void putOptionalJson(JSONObject json, String name, double value) throws JSONException {
        // An org.json counterpart of writeOptional: NaN means no key is added.
        if (Double.isNaN(value)) {
            return;
        }
        json.put(name, value);
    }

    /**
     * JSONReaderからエンティティを生成する。
     *
     * @param reader JSONReader
     * @return エンティティ
     */
    public static Memo fromJsonReader(JsonParser reader) throws IOException {
        // Expects the parser to have already consumed the object's START_OBJECT, so each loop step
        // begins on a field name. On return the parser rests on that object's END_OBJECT.
        Memo data = new Memo();
        while (reader.nextToken() != JsonToken.END_OBJECT) {
            String prop = reader.getCurrentName();
            // Moves from the field name to its value token before the typed getter reads it.
            reader.nextToken();
            if ("id".equals(prop)) {
                data.setRecordId(reader.getIntValue());
                continue;
            }
            if ("deleted_flg".equals(prop)) {
                data.setDeleted(reader.getIntValue());
                continue;
            }
            if ("dirty_flg".equals(prop)) {
                data.setDirty(reader.getIntValue());
                continue;
            }
            if ("conflict_flg".equals(prop)) {
                data.setConflict(reader.getIntValue());
                continue;
            }
            if ("conflict_id".equals(prop)) {
                data.setConflictId(reader.getIntValue());
                continue;
            }
            if ("time".equals(prop)) {
                data.setTime(reader.getLongValue());
                continue;
            }
            if ("weather1".equals(prop)) {
                data.setWeatherPrimary(reader.getIntValue());
                continue;
            }
            if ("weather2".equals(prop)) {
                data.setWeatherSecondary(reader.getIntValue());
                continue;
            }
            if ("weather3".equals(prop)) {
                data.setWeatherTertiary(reader.getIntValue());
                continue;
            }
            if ("mood".equals(prop)) {
                data.setMood(reader.getIntValue());
                continue;
            }
            if ("body".equals(prop)) {
                // getText returns the string token's content; setBody takes it as is.
                data.setBody(reader.getText());
                continue;
            }
            if ("latitude".equals(prop)) {
                // The primitive double is boxed for setLatitude and cannot be null here, so a NaN
                // only arises if the token itself is read as NaN.
                data.setLatitude(reader.getDoubleValue());
                continue;
            }
            if ("longitude".equals(prop)) {
                data.setLongitude(reader.getDoubleValue());
                continue;
            }
            if ("location".equals(prop)) {
                data.setLocation(reader.getText());
                continue;
            }
            if ("temperature".equals(prop)) {
                data.setTemperature(reader.getDoubleValue());
                continue;
            }
            if ("altitude".equals(prop)) {
                data.setAltitude(reader.getDoubleValue());
                continue;
            }
            // A name that matches none of the checks falls through, and the next loop step moves
            // past its scalar value.
            if ("marked".equals(prop)) {
                data.setMarked(reader.getIntValue());
            }
        }
        // Overrides both the setDirty(1) calls from the setters and any "dirty_flg" read from the
        // stream, so a parsed entry always comes back with dirty set to 0.
        data.setDirty(0);
        return data;
    }

    /**
     * JSONWriterにエンティティを書き込む。
     *
     * @param writer JSONWriter
     * @param data   エンティティ
     */
    public static void writeJson(JsonGenerator writer, Memo data) throws IOException {
        // Writes one object whose key names match the ones fromJsonReader recognises.
        writer.writeStartObject();
        writer.writeNumberField("id", data.getRecordId());
        writer.writeNumberField("deleted_flg", data.getDeleted());
        writer.writeNumberField("dirty_flg", data.getDirty());
        writer.writeNumberField("conflict_flg", data.getConflict());
        writer.writeNumberField("conflict_id", data.getConflictId());
        writer.writeNumberField("time", data.getTime());
        writer.writeNumberField("weather1", data.getWeatherPrimary());
        writer.writeNumberField("weather2", data.getWeatherSecondary());
        writer.writeNumberField("weather3", data.getWeatherTertiary());
        writer.writeNumberField("mood", data.getMood());
        writer.writeStringField("body", data.getBody());
        // Omitted NaN fields leave fromJsonReader on its NaN defaults.
        writeOptional(writer, "latitude", data.getLatitude());
        writeOptional(writer, "longitude", data.getLongitude());
        writer.writeStringField("location", data.getLocation());
        writeOptional(writer, "temperature", data.getTemperature());
        writeOptional(writer, "altitude", data.getAltitude());
        // Unlike toJson, marked is written as an int, so 1 appears as 1 rather than 1.0.
        writer.writeNumberField("marked", data.getMarked());
        writer.writeEndObject();
    }
}
