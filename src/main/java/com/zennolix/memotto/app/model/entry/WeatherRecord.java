/*
 * Holds one weather reading, tied to a diary id and a millisecond time, as a sync record. It
 * converts the reading to and from Android ContentValues and a Jackson JSON stream, and also to an
 * org.json JSONObject. Each setter declared here calls setDirty(1) and markChanged with the
 * field's column key whenever it does not return early on an equal value; that key is the one used
 * in every format. Ten optional fields start at sentinels (NaN, Integer.MIN_VALUE, Long.MIN_VALUE,
 * null) that all three writers leave out, so a reader that finds no key keeps the default. The
 * readers treat the flag differently: fromContentValues applies the stored dirty_flg last, while
 * fromJsonReader clears it with setDirty(0).
 */
package com.zennolix.memotto.app.model.entry;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.provider.BaseColumns;

import app.sync.model.SyncRecord;
import app.sync.model.Syncable;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>天気情報のレコードを表すManaged Object。</p>
 */
public class WeatherRecord extends SyncRecord implements BaseColumns, Syncable {

	/**
	 * From here through cloudsAll, fields start at zero (name at the empty string) and every
	 * serializer writes them unconditionally, so a real zero and an untouched field look the same.
	 */
	protected int diaryId = 0;
	protected long time = 0L;
	protected float latitude = 0.0f;
	protected float longitude = 0.0f;
	protected String name = "";
	protected float temp = 0.0f;
	protected float humidity = 0.0f;
	/**
	 * tempMin and tempMax default to NaN as an unset marker; the float writer helpers skip NaN, so
	 * an unset value produces no key and a reader leaves NaN in place.
	 */
	protected float tempMin = Float.NaN;
	protected float tempMax = Float.NaN;
	/**
	 * pressure, windSpeed and windDeg become NaN when their setters get null, yet the serializers
	 * write them without sentinel filtering.
	 */
	protected float pressure = 0.0f;
	protected float windSpeed = 0.0f;
	protected float windDeg = 0.0f;
	protected float cloudsAll = 0.0f;
	/**
	 * weatherId through sunset start at sentinels (Integer.MIN_VALUE, null, NaN, Long.MIN_VALUE)
	 * that the typed writer helpers treat as unset and omit.
	 */
	protected int weatherId = Integer.MIN_VALUE;
	protected String weatherMain = null;
	protected String weatherDesc = null;
	protected String weatherIcon = null;
	protected float rain3h = Float.NaN;
	protected float snow3h = Float.NaN;
	protected long sunrise = Long.MIN_VALUE;
	protected long sunset = Long.MIN_VALUE;

	/**
	 * {@link ContentValues}から新しく{@link WeatherRecord}を作成する。
	 * 
	 * @param contentValues {@link ContentValues}
	 * @return {@link WeatherRecord}
	 */
	public static WeatherRecord fromContentValues(final ContentValues contentValues) {
		// Each setter below compares against the field default and calls setDirty(1) when the
		// value differs, so the "dirty_flg" key is applied after all of them and the stored flag
		// is kept.
		WeatherRecord record = new WeatherRecord();				
		// A key missing from the map leaves its field at the default and does not touch the dirty
		// flag, which is how values omitted by toContentValues read back as their sentinels.
		if (contentValues.containsKey("id")) {
			record.setRecordId(contentValues.getAsInteger("id"));
		}
		if (contentValues.containsKey("deleted_flg")) {
			record.setDeleted(contentValues.getAsInteger("deleted_flg"));
		}
		if (contentValues.containsKey("conflict_flg")) {
			record.setConflict(contentValues.getAsInteger("conflict_flg"));
		}
		if (contentValues.containsKey("conflict_id")) {
			record.setConflictId(contentValues.getAsInteger("conflict_id"));
		}
		// diary_id, time and clouds_all go to primitive-parameter setters, so their values must be
		// non-null to unbox; the boxed float, Integer and Long setters instead turn a null value
		// into the field's sentinel.
		if (contentValues.containsKey("diary_id")) {
			record.setDiaryId(contentValues.getAsInteger("diary_id"));
		}
		if (contentValues.containsKey("time")) {
			record.setTime(contentValues.getAsLong("time"));
		}
		if (contentValues.containsKey("latitude")) {
			record.setLatitude(contentValues.getAsFloat("latitude"));
		}
		if (contentValues.containsKey("longitude")) {
			record.setLongitude(contentValues.getAsFloat("longitude"));
		}
		if (contentValues.containsKey("name")) {
			record.setName(contentValues.getAsString("name"));
		}
		if (contentValues.containsKey("temp")) {
			record.setTemp(contentValues.getAsFloat("temp"));
		}
		if (contentValues.containsKey("humidity")) {
			record.setHumidity(contentValues.getAsFloat("humidity"));
		}
		if (contentValues.containsKey("temp_min")) {
			record.setTempMin(contentValues.getAsFloat("temp_min"));
		}
		if (contentValues.containsKey("temp_max")) {
			record.setTempMax(contentValues.getAsFloat("temp_max"));
		}
		if (contentValues.containsKey("pressure")) {
			record.setPressure(contentValues.getAsFloat("pressure"));
		}
		if (contentValues.containsKey("wind_speed")) {
			record.setWindSpeed(contentValues.getAsFloat("wind_speed"));
		}
		if (contentValues.containsKey("wind_deg")) {
			record.setWindDeg(contentValues.getAsFloat("wind_deg"));
		}
		if (contentValues.containsKey("clouds_all")) {
			record.setCloudsAll(contentValues.getAsFloat("clouds_all"));
		}
		if (contentValues.containsKey("weather_id")) {
			record.setWeatherId(contentValues.getAsInteger("weather_id"));
		}
		if (contentValues.containsKey("weather_main")) {
			record.setWeatherMain(contentValues.getAsString("weather_main"));
		}
		if (contentValues.containsKey("weather_desc")) {
			record.setWeatherDesc(contentValues.getAsString("weather_desc"));
		}
		if (contentValues.containsKey("weather_icon")) {
			record.setWeatherIcon(contentValues.getAsString("weather_icon"));
		}
		if (contentValues.containsKey("rain_3h")) {
			record.setRain3h(contentValues.getAsFloat("rain_3h"));
		}
		if (contentValues.containsKey("snow_3h")) {
			record.setSnow3h(contentValues.getAsFloat("snow_3h"));
		}
		if (contentValues.containsKey("sunrise")) {
			record.setSunrise(contentValues.getAsLong("sunrise"));
		}
		if (contentValues.containsKey("sunset")) {
			record.setSunset(contentValues.getAsLong("sunset"));
		}
		// For example, a row with temp 21.5 and dirty_flg 0 ends with dirty 0: setTemp raises it
		// to 1, then this line restores 0.
		if (contentValues.containsKey("dirty_flg")) {
			record.setDirty(contentValues.getAsInteger("dirty_flg"));
		}
				
		return record;
	}

	/**
	 * Builds the map that fromContentValues reads, using the same keys. Example: with weatherId at
	 * Integer.MIN_VALUE and weatherMain "", neither key is added, so reading the map back gives
	 * Integer.MIN_VALUE and null, the field defaults.
	 */
	public ContentValues toContentValues() {
		ContentValues contentValues = new ContentValues();
		
		contentValues.put("id", getRecordId());
		contentValues.put("deleted_flg", getDeleted());
		contentValues.put("dirty_flg", getDirty());
		contentValues.put("conflict_flg", getConflict());
		contentValues.put("conflict_id", getConflictId());
		contentValues.put("diary_id", getDiaryId());
		contentValues.put("time", getTime());
		contentValues.put("latitude", getLatitude());
		contentValues.put("longitude", getLongitude());
		contentValues.put("name", getName());
		contentValues.put("temp", getTemp());
		contentValues.put("humidity", getHumidity());
		// The overload is picked by the getter's static type (float here, int for weather_id, long
		// for sunrise and sunset), so changing a getter's return type changes which sentinel is
		// filtered.
		putContentField(contentValues, "temp_min", getTempMin());
		putContentField(contentValues, "temp_max", getTempMax());
		contentValues.put("pressure", getPressure());
		contentValues.put("wind_speed", getWindSpeed());
		contentValues.put("wind_deg", getWindDeg());
		contentValues.put("clouds_all", getCloudsAll());
		putContentField(contentValues, "weather_id", getWeatherId());
		putContentField(contentValues, "weather_main", getWeatherMain());
		putContentField(contentValues, "weather_desc", getWeatherDesc());
		putContentField(contentValues, "weather_icon", getWeatherIcon());
		putContentField(contentValues, "rain_3h", getRain3h());
		putContentField(contentValues, "snow_3h", getSnow3h());
		putContentField(contentValues, "sunrise", getSunrise());
		putContentField(contentValues, "sunset", getSunset());
		
		return contentValues;
	}

	/**
	 * Mirrors toContentValues key for key. Android's JSONObject.put rejects NaN and infinite
	 * numbers with JSONException, so the floats put directly (latitude through humidity and
	 * pressure through clouds_all) must be finite, while putJsonField drops NaN for the optional
	 * floats.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObj = new JSONObject();
		
		jsonObj.put("id", getRecordId());
		jsonObj.put("deleted_flg", getDeleted());
		jsonObj.put("dirty_flg", getDirty());
		jsonObj.put("conflict_flg", getConflict());
		jsonObj.put("conflict_id", getConflictId());
		jsonObj.put("diary_id", getDiaryId());
		jsonObj.put("time", getTime());
		jsonObj.put("latitude", getLatitude());
		jsonObj.put("longitude", getLongitude());
		jsonObj.put("name", getName());
		jsonObj.put("temp", getTemp());
		jsonObj.put("humidity", getHumidity());
		putJsonField(jsonObj, "temp_min", getTempMin());
		putJsonField(jsonObj, "temp_max", getTempMax());
		jsonObj.put("pressure", getPressure());
		jsonObj.put("wind_speed", getWindSpeed());
		jsonObj.put("wind_deg", getWindDeg());
		jsonObj.put("clouds_all", getCloudsAll());
		putJsonField(jsonObj, "weather_id", getWeatherId());
		putJsonField(jsonObj, "weather_main", getWeatherMain());
		putJsonField(jsonObj, "weather_desc", getWeatherDesc());
		putJsonField(jsonObj, "weather_icon", getWeatherIcon());
		putJsonField(jsonObj, "rain_3h", getRain3h());
		putJsonField(jsonObj, "snow_3h", getSnow3h());
		putJsonField(jsonObj, "sunrise", getSunrise());
		putJsonField(jsonObj, "sunset", getSunset());
		
		return jsonObj;
	}

	/**
	 * A null argument stores NaN and marks a change even when the field already holds NaN. A
	 * non-null argument is compared after unboxing, and since NaN never equals itself, a NaN
	 * argument is stored and marked every time. An equal finite value returns before setDirty. The
	 * other boxed float setters follow this same pattern.
	 */
	public void setLatitude(final Float latitude) {
		if (latitude == null) {
			this.latitude = Float.NaN;
		} else {
			if (this.latitude == latitude) {
				return;
			}
			this.latitude = latitude;
		}
		setDirty(1);
		markChanged("latitude");
	}

	public void setLongitude(final Float longitude) {
		if (longitude == null) {
			this.longitude = Float.NaN;
		} else {
			if (this.longitude == longitude) {
				return;
			}
			this.longitude = longitude;
		}
		setDirty(1);
		markChanged("longitude");
	}

	public void setPressure(final Float pressure) {

		if (pressure == null) {
			this.pressure = Float.NaN;
		} else {
			if (this.pressure == pressure) {
				return;
			}
			this.pressure = pressure;
		}
		setDirty(1);
		markChanged("pressure");
	}

	/**
	 * With stringsEqual, null over null or an equal string is a no-op; the empty string still
	 * counts as a change from null, although the writers later drop it.
	 */
	public void setWeatherMain(final String weatherMain) {

		if (stringsEqual(this.weatherMain, weatherMain)) {
			return;
		}
		setDirty(1);
		markChanged("weather_main");
		this.weatherMain = weatherMain;
	}

	/**
	 * Takes a primitive int, so there is no null branch and zero is an ordinary value.
	 */
	public void setDiaryId(final int diaryId) {

		if (this.diaryId == diaryId) {
			return;
		}
		setDirty(1);
		markChanged("diary_id");
		this.diaryId = diaryId;
	}

	public void setTemp(final Float temp) {

		if (temp == null) {
			this.temp = Float.NaN;
		} else {
			if (this.temp == temp) {
				return;
			}
			this.temp = temp;
		}
		setDirty(1);
		markChanged("temp");
	}

	public int getDiaryId() {
		return this.diaryId;
	}

	public float getHumidity() {
		return this.humidity;
	}

	public float getLatitude() {
		return this.latitude;
	}

	public float getLongitude() {
		return this.longitude;
	}

	public String getName() {
		return this.name;
	}

	public float getPressure() {
		return this.pressure;
	}

	public float getRain3h() {
		// NaN when unset.
		return rain3h;
	}

	public float getSnow3h() {
		return snow3h;
	}

	public long getSunrise() {
		// Long.MIN_VALUE means unset; check for it before turning the value into a Date.
		return this.sunrise;
	}

	public long getSunset() {
		return this.sunset;
	}

	public float getTemp() {
		return this.temp;
	}

	public float getTempMax() {
		return this.tempMax;
	}

	public float getTempMin() {
		return this.tempMin;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public String toString() {
		// Formats time in the default time zone and locale with an unpadded hour, e.g. 9:05:07
		// rather than 09:05:07. Sentinel fields print raw, such as NaN or -2147483648.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd H:mm:ss");
		return "[id=" + getRecordId() + ",diary_id=" + getDiaryId() + ",date=" + sdf.format(new Date(getTime())) + ",latitude=" + getLatitude() + ",longitude=" + getLongitude() + ",name=" + getName() + ",temp=" + getTemp() + ",humidity=" + getHumidity() + ",tempMin=" + getTempMin() + ",tempMax="
				+ getTempMax() + ",pressure=" + getPressure() + ",windSpeed=" + getWindSpeed() + ",windDeg=" + getWindDeg() + ",cloudsAll=" + getCloudsAll() + ",weatherId=" + getWeatherId() + ",weatherMain=" + getWeatherMain() + ",weatherDesc=" + getWeatherDesc()
				+ ",weatherIcon=" + getWeatherIcon() + ",rain3h=" + getRain3h() + ",snow3h=" + getSnow3h() + ",sunrise=" + getSunrise() + ",sunset=" + getSunset() + "]";
	}

	public long getTime() {
		return this.time;
	}

	public String getWeatherDesc() {
		return this.weatherDesc;
	}

	public String getWeatherIcon() {
		return this.weatherIcon;
	}

	public int getWeatherId() {
		return this.weatherId;
	}

	public String getWeatherMain() {
		return this.weatherMain;
	}

	public float getWindDeg() {
		return this.windDeg;
	}

	/**
	 * The null-to-NaN and equal-value rules are those of setLatitude; here NaN is the unset marker
	 * that the writers omit.
	 */
	public void setTempMax(final Float tempMax) {

		if (tempMax == null) {
			this.tempMax = Float.NaN;
		} else {
			if (this.tempMax == tempMax) {
				return;
			}
			this.tempMax = tempMax;
		}
		setDirty(1);
		markChanged("temp_max");
	}

	public void setTempMin(final Float tempMin) {

		if (tempMin == null) {
			this.tempMin = Float.NaN;
		} else {
			if (this.tempMin == tempMin) {
				return;
			}
			this.tempMin = tempMin;
		}
		setDirty(1);
		markChanged("temp_min");
	}

	public void setWindDeg(final Float windDeg) {

		if (windDeg == null) {
			this.windDeg = Float.NaN;
		} else {
			if (this.windDeg == windDeg) {
				return;
			}
			this.windDeg = windDeg;
		}
		setDirty(1);
		markChanged("wind_deg");
	}

	public void setWindSpeed(final Float windSpeed) {

		if (windSpeed == null) {
			this.windSpeed = Float.NaN;
		} else {
			if (this.windSpeed == windSpeed) {
				return;
			}
			this.windSpeed = windSpeed;
		}
		setDirty(1);
		markChanged("wind_speed");
	}

	public void setRain3h(final Float rain3h) {

		if (rain3h == null) {
			this.rain3h = Float.NaN;
		} else {
			if (this.rain3h == rain3h) {
				return;
			}
			this.rain3h = rain3h;
		}
		setDirty(1);
		markChanged("rain_3h");
	}

	public void setSnow3h(final Float snow3h) {

		if (snow3h == null) {
			this.snow3h = Float.NaN;
		} else {
			if (this.snow3h == snow3h) {
				return;
			}
			this.snow3h = snow3h;
		}
		setDirty(1);
		markChanged("snow_3h");
	}

	/**
	 * Compared through stringsEqual, so a null current or new name is treated like the other
	 * string fields.
	 */
	public void setName(final String name) {

		// name starts as "", so setName("") on a new record is a no-op, while setName(null) marks
		// a change.
		if (stringsEqual(this.name, name)) {
			return;
		}
		setDirty(1);
		markChanged("name");
		this.name = name;
	}

	public void setWeatherDesc(final String weatherDesc) {

		if (stringsEqual(this.weatherDesc, weatherDesc)) {
			return;
		}
		setDirty(1);
		markChanged("weather_desc");
		this.weatherDesc = weatherDesc;
	}

	public void setWeatherIcon(final String weatherIcon) {

		if (stringsEqual(this.weatherIcon, weatherIcon)) {
			return;
		}
		setDirty(1);
		markChanged("weather_icon");
		this.weatherIcon = weatherIcon;
	}

	public float getCloudsAll() {

		return cloudsAll;
	}

	public float getWindSpeed() {

		return windSpeed;
	}

	/**
	 * Delegates with epoch milliseconds, so the Date must be non-null. A bare null literal matches
	 * both this and the Long overload, so clearing needs an explicit (Long) null.
	 */
	public void setSunrise(final Date sunrise) {

		setSunrise(sunrise.getTime());
	}

	public void setSunset(final Date sunset) {

		setSunset(sunset.getTime());
	}

	/**
	 * The comparison unboxes to long, so equal values match whatever the Long instance. Null
	 * resets to Long.MIN_VALUE and marks a change even when the field is already unset.
	 */
	public void setSunset(final Long sunset) {

		if (sunset == null) {
			this.sunset = Long.MIN_VALUE;
		} else {
			if (this.sunset == sunset) {
				return;
			}
			this.sunset = sunset;
		}
		setDirty(1);
		markChanged("sunset");
	}

	public void setTime(final long time) {
		if (this.time == time) {
			return;
		}
		setDirty(1);
		markChanged("time");
		this.time = time;
	}

	/**
	 * A null argument resolves to this overload, not the primitive one, and must be avoided
	 * because getTime() is called on it.
	 */
	public void setTime(final Date time) {
		setTime(time.getTime());
	}

	public void setHumidity(final Float humidity) {

		if (humidity == null) {
			this.humidity = Float.NaN;
		} else {
			if (this.humidity == humidity) {
				return;
			}
			this.humidity = humidity;
		}
		setDirty(1);
		markChanged("humidity");
	}

	/**
	 * Takes a primitive float, so there is no null path; a NaN argument is stored and marked each
	 * time because NaN never equals itself.
	 */
	public void setCloudsAll(final float cloudsAll) {
		if (this.cloudsAll == cloudsAll) {
			return;
		}
		setDirty(1);
		markChanged("clouds_all");
		this.cloudsAll = cloudsAll;
	}

	/**
	 * Comparing int with Integer unboxes, so values are compared, not identities. Null stores
	 * Integer.MIN_VALUE, which the int writers omit.
	 */
	public void setWeatherId(final Integer weatherId) {

		if (weatherId == null) {
			this.weatherId = Integer.MIN_VALUE;
		} else {
			if (this.weatherId == weatherId) {
				return;
			}
			this.weatherId = weatherId;
		}
		setDirty(1);
		markChanged("weather_id");
	}

	public void setSunrise(final Long sunrise) {

		if (sunrise == null) {
			this.sunrise = Long.MIN_VALUE;
		} else {
			if (this.sunrise == sunrise) {
				return;
			}
			this.sunrise = sunrise;
		}
		setDirty(1);
		markChanged("sunrise");
	}

	/**
	 * Because both null and empty vanish, a weather_* string set to "" reads back as null from the
	 * JSON.
	 */
	private void putJsonField(final JSONObject jsonObj, final String key, final String value) throws JSONException {

		// null、長さゼロの文字列はJSONに含めない
		if (value == null) {
			return;
		}
		if (value.length() == 0) {
			return;
		}
		jsonObj.put(key, value);
	}

	/**
	 * Integer.MIN_VALUE is weatherId's default, so an id that was never set leaves no key.
	 */
	private void putJsonField(final JSONObject jsonObj, final String key,
			final int value) throws JSONException {

		// 数値はINT_MINの値以外は含める
		if (value == Integer.MIN_VALUE) {
			return;
		}
		jsonObj.put(key, value);
	}

	private void putJsonField(final JSONObject jsonObj, final String key, final long value)
			throws JSONException {

		// 数値はLONG_MINの値以外は含める
		if (value == Long.MIN_VALUE) {
			return;
		}
		jsonObj.put(key, value);
	}

	/**
	 * Skipping NaN also keeps JSONObject.put from throwing, since that call refuses NaN.
	 */
	private void putJsonField(final JSONObject jsonObj, final String key, final float value)
			throws JSONException {

		// 数値はNaN以外は含める
		if (Float.isNaN(value)) {
			return;
		}
		jsonObj.put(key, value);
	}

	/**
	 * These four overloads use the same sentinels as putJsonField and writeField, so the row, the
	 * JSONObject and the stream omit the same keys.
	 */
	private void putContentField(final ContentValues contentValues, final String key,
			final String value) {

		// null、長さゼロの文字列はContentValuesに含めない
		if (value == null) {
			return;
		}
		if (value.length() == 0) {
			return;
		}
		contentValues.put(key, value);
	}

	private void putContentField(final ContentValues contentValues, final String key,
			final int value) {

		// 数値はINT_MINの値以外は含める
		if (value == Integer.MIN_VALUE) {
			return;
		}
		contentValues.put(key, value);
	}

	private void putContentField(final ContentValues contentValues, final String key,
			final long value) {

		// 数値はLONG_MINの値以外は含める
		if (value == Long.MIN_VALUE) {
			return;
		}
		contentValues.put(key, value);
	}

	private void putContentField(final ContentValues contentValues, final String key,
			final float value) {

		// 数値はNaN以外は含める
		if (Float.isNaN(value)) {
			return;
		}
		contentValues.put(key, value);
	}

	/**
	 * {@link JsonParser}から{@link WeatherRecord}を読み、オブジェクト生成して、終端文字まで読むところまでやる。
	 * 
	 * @param reader {@link JsonParser}
	 * @return {@link WeatherRecord}
	 */
	public static WeatherRecord fromJsonReader(final JsonParser reader) throws IOException {
		// Expects the parser to sit on the object's START_OBJECT token. Each pass reads a field
		// name, steps once to its value and dispatches on the name, which assumes every value is a
		// single scalar token. Unknown names match no branch and are passed over. An empty object
		// returns the defaults, and on return the parser sits on the matching END_OBJECT.
		WeatherRecord record = new WeatherRecord();

		while (reader.nextToken() != JsonToken.END_OBJECT) {
			String name = reader.getCurrentName();
			// Moves from the FIELD_NAME token onto its value, so the get...Value calls below read
			// the value.
			reader.nextToken();

			if ("id".equals(name)) {
				record.setRecordId(reader.getIntValue());
			} else if ("deleted_flg".equals(name)) {
				record.setDeleted(reader.getIntValue());
			} else if ("dirty_flg".equals(name)) {
				record.setDirty(reader.getIntValue());
			} else if ("conflict_flg".equals(name)) {
				record.setConflict(reader.getIntValue());
			} else if ("conflict_id".equals(name)) {
				record.setConflictId(reader.getIntValue());
			} else if ("diary_id".equals(name)) {
				record.setDiaryId(reader.getIntValue());
			} else if ("time".equals(name)) {
				record.setTime(reader.getLongValue());
			} else if ("latitude".equals(name)) {
				record.setLatitude(reader.getFloatValue());
			} else if ("longitude".equals(name)) {
				record.setLongitude(reader.getFloatValue());
			} else if ("name".equals(name)) {
				record.setName(reader.getText());
			} else if ("temp".equals(name)) {
				record.setTemp(reader.getFloatValue());
			} else if ("humidity".equals(name)) {
				record.setHumidity(reader.getFloatValue());
			} else if ("temp_min".equals(name)) {
				record.setTempMin(reader.getFloatValue());
			} else if ("temp_max".equals(name)) {
				record.setTempMax(reader.getFloatValue());
			} else if ("pressure".equals(name)) {
				record.setPressure(reader.getFloatValue());
			} else if ("wind_speed".equals(name)) {
				record.setWindSpeed(reader.getFloatValue());
			} else if ("wind_deg".equals(name)) {
				record.setWindDeg(reader.getFloatValue());
			} else if ("clouds_all".equals(name)) {
				record.setCloudsAll(reader.getFloatValue());
			} else if ("weather_id".equals(name)) {
				record.setWeatherId(reader.getIntValue());
			} else if ("weather_main".equals(name)) {
				record.setWeatherMain(reader.getText());
			} else if ("weather_desc".equals(name)) {
				record.setWeatherDesc(reader.getText());
			} else if ("weather_icon".equals(name)) {
				record.setWeatherIcon(reader.getText());
			} else if ("rain_3h".equals(name)) {
				record.setRain3h(reader.getFloatValue());
			} else if ("snow_3h".equals(name)) {
				record.setSnow3h(reader.getFloatValue());
			} else if ("sunrise".equals(name)) {
				// getLongValue gives a primitive that boxes to Long, which selects
				// setSunrise(Long) rather than the Date overload.
				record.setSunrise(reader.getLongValue());
			} else if ("sunset".equals(name)) {
				record.setSunset(reader.getLongValue());
			}
		}

		// Every setter above raises dirty to 1 on a change, so this resets it last. For example,
		// {"temp":20,"dirty_flg":1} yields dirty 0, unlike fromContentValues, which keeps the
		// stored flag.
		record.setDirty(0);

		return record;
	}

	/**
	 * {@link WeatherRecord}を{@link JsonGenerator}に出力する。
	 * 
	 * @param writer {@link JsonGenerator}
	 * @param record {@link WeatherRecord}
	 */
	public static void writeJson(final JsonGenerator writer, final WeatherRecord record) throws IOException {

		// Writes the keys that fromJsonReader reads back one field at a time; optional fields at
		// their sentinels emit no key, and dirty_flg is written but reset to 0 on reading.
		writer.writeStartObject();
		writer.writeNumberField("id", record.getRecordId());
		writer.writeNumberField("deleted_flg", record.getDeleted());
		writer.writeNumberField("dirty_flg", record.getDirty());
		writer.writeNumberField("conflict_flg", record.getConflict());
		writer.writeNumberField("conflict_id", record.getConflictId());
		writer.writeNumberField("diary_id", record.getDiaryId());
		writer.writeNumberField("time", record.getTime());
		writer.writeNumberField("latitude", record.getLatitude());
		writer.writeNumberField("longitude", record.getLongitude());
		writer.writeStringField("name", record.getName());
		writer.writeNumberField("temp", record.getTemp());
		writer.writeNumberField("humidity", record.getHumidity());
		writeField(writer, "temp_min", record.getTempMin());
		writeField(writer, "temp_max", record.getTempMax());
		writer.writeNumberField("pressure", record.getPressure());
		writer.writeNumberField("wind_speed", record.getWindSpeed());
		writer.writeNumberField("wind_deg", record.getWindDeg());
		writer.writeNumberField("clouds_all", record.getCloudsAll());
		writeField(writer, "weather_id", record.getWeatherId());
		writeField(writer, "weather_main", record.getWeatherMain());
		writeField(writer, "weather_desc", record.getWeatherDesc());
		writeField(writer, "weather_icon", record.getWeatherIcon());
		writeField(writer, "rain_3h", record.getRain3h());
		writeField(writer, "snow_3h", record.getSnow3h());
		writeField(writer, "sunrise", record.getSunrise());
		writeField(writer, "sunset", record.getSunset());
		writer.writeEndObject();
	}

	/**
	 * Static counterparts of putJsonField for the streaming writer, using the same sentinels.
	 */
	private static void writeField(final JsonGenerator writer, final String key, final String value) throws IOException {

		// null、長さゼロの文字列はフィールドを書き出さない
		if (value == null) {
			return;
		}
		if (value.length() == 0) {
			return;
		}
		writer.writeStringField(key, value);
	}

	private static void writeField(final JsonGenerator writer, final String key, final int value) throws IOException {

		// 数値はINT_MINの値以外は含める
		if (value == Integer.MIN_VALUE) {
			return;
		}
		writer.writeNumberField(key, value);
	}

	private static void writeField(final JsonGenerator writer, final String key, final long value) throws IOException {

		// 数値はLONG_MINの値以外は含める
		if (value == Long.MIN_VALUE) {
			return;
		}
		writer.writeNumberField(key, value);
	}

	private static void writeField(final JsonGenerator writer, final String key, final float value) throws IOException {

		// 数値はNaN以外は含める
		if (Float.isNaN(value)) {
			return;
		}
		writer.writeNumberField(key, value);
	}

	/**
	 * Null-safe equality: two nulls match, a single null never matches, otherwise String.equals
	 * decides; for example, (null, "") gives false.
	 */
	private boolean stringsEqual(final String string1, final String string2) {
		if (string1 == null && string2 == null) {
			return true;
		} else if (string1 == null && string2 != null) {
			return false;
		} else if (string1 != null && string2 == null) {
			return false;
		} else {
			return string1.equals(string2);
		}
	}

}
