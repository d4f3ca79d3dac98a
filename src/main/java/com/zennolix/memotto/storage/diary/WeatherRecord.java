/*
 * Holds one weather snapshot linked to a diary entry as a syncable record and converts it between
 * ContentValues rows, org.json objects and a streaming Jackson parser. Each reader starts from a
 * fresh record, copies the fields it finds and keeps the declared defaults for the rest;
 * fromContentValues then calls clearDirty, and fromJsonReader sets the dirty flag to 0. The
 * setters for the fields that have an unset marker take boxed values and turn null into that
 * marker. toContentValues writes every field with any markers unchanged, while toJson sends the
 * marker-bearing fields through inherited helpers.
 */
package com.zennolix.memotto.storage.diary;

import android.content.ContentValues;

import app.db.RecordColumns;
import app.db.SyncRecordColumns;
import app.db.SyncableRecord;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Weather snapshot attached to a diary entry. NaN and MIN_VALUE field defaults mark values that
 * were never set, so they stay apart from a real zero reading; latitude and longitude default to 0
 * because their columns are not null.
 */
public class WeatherRecord extends SyncableRecord implements RecordColumns,
		SyncRecordColumns {

	private String diaryId = "";
	private long time = 0;
	private double latitude = 0.0;
	private double longitude = 0.0;
	private String name = "";
	/**
	 * temp, humidity, pressure, wind and cloud values start at 0 and have plain primitive setters,
	 * so they carry no unset marker and a 0 here may be a reading or no reading.
	 */
	private float temp = 0.0F;
	private float humidity = 0.0F;
	private float tempMin = Float.NaN;
	private float tempMax = Float.NaN;
	private float pressure = 0.0F;
	private float windSpeed = 0.0F;
	private float windDeg = 0.0F;
	private float cloudsAll = 0.0F;
	private int weatherId = Integer.MIN_VALUE;
	/**
	 * weatherMain, weatherDesc and weatherIcon start as null, but fromJson substitutes an empty
	 * string for a missing key, so a null can remain only from the constructor or from
	 * fromContentValues.
	 */
	private String weatherMain = null;
	private String weatherDesc = null;
	private String weatherIcon = null;
	private float rain3h = Float.NaN;
	private float snow3h = Float.NaN;
	private long sunrise = Long.MIN_VALUE;
	private long sunset = Long.MIN_VALUE;
    
	/**
	 * Copies only the keys that are present. The values read with floatValue, longValue or
	 * doubleValue must be non-null. The fields that have a marker (temp_min, temp_max, weather_id,
	 * rain_3h, snow_3h, sunrise, sunset) instead pass the boxed value, which getAs* returns as
	 * null for a null column, to setters that map null to NaN or MIN_VALUE.
	 */
	public static WeatherRecord fromContentValues(ContentValues values) {
		WeatherRecord r = new WeatherRecord();
		if (values.containsKey("id"))
			r.setRecordId(values.getAsString("id"));
		if (values.containsKey("rev_id"))
			r.setRevisionId(values.getAsString("rev_id"));
		if (values.containsKey("deleted_flg"))
			r.setDeletedFlag(values.getAsInteger("deleted_flg").intValue());
		if (values.containsKey("dirty_flg"))
			r.setDirtyFlag(values.getAsInteger("dirty_flg").intValue());
		if (values.containsKey("conflict_flg"))
			r.setConflictFlag(values.getAsInteger("conflict_flg")
                    .intValue());
		if (values.containsKey("conflict_id"))
			r.setConflictId(values.getAsString("conflict_id"));
		if (values.containsKey("diary_id"))
			r.setDiaryId(values.getAsString("diary_id"));
		if (values.containsKey("time"))
			r.setTime(values.getAsLong("time").longValue());
		if (values.containsKey("latitude"))
			r.setLatitude(values.getAsDouble("latitude").doubleValue());
		if (values.containsKey("longitude"))
			r.setLongitude(values.getAsDouble("longitude")
                    .doubleValue());
		if (values.containsKey("name"))
			r.setName(values.getAsString("name"));
		if (values.containsKey("temp"))
			r.setTemp(values.getAsFloat("temp").floatValue());
		if (values.containsKey("humidity"))
			r.setHumidity(values.getAsFloat("humidity").floatValue());
		if (values.containsKey("temp_min"))
			r.setTempMin(values.getAsFloat("temp_min"));
		if (values.containsKey("temp_max"))
			r.setTempMax(values.getAsFloat("temp_max"));
		if (values.containsKey("pressure"))
			r.setPressure(values.getAsFloat("pressure").floatValue());
		if (values.containsKey("wind_speed"))
			r.setWindSpeed(values.getAsFloat("wind_speed").floatValue());
		if (values.containsKey("wind_deg"))
			r.setWindDeg(values.getAsFloat("wind_deg").floatValue());
		if (values.containsKey("clouds_all"))
			r.setCloudsAll(values.getAsFloat("clouds_all").floatValue());
		if (values.containsKey("weather_id"))
			r.setWeatherId(values.getAsInteger("weather_id"));
		if (values.containsKey("weather_main"))
			r.setWeatherMain(values.getAsString("weather_main"));
		if (values.containsKey("weather_desc"))
			r.setWeatherDesc(values.getAsString("weather_desc"));
		if (values.containsKey("weather_icon"))
			r.setWeatherIcon(values.getAsString("weather_icon"));
		if (values.containsKey("rain_3h"))
			r.setRain3h(values.getAsFloat("rain_3h"));
		if (values.containsKey("snow_3h"))
			r.setSnow3h(values.getAsFloat("snow_3h"));
		if (values.containsKey("sunrise"))
			r.setSunrise(values.getAsLong("sunrise"));
		if (values.containsKey("sunset"))
			r.setSunset(values.getAsLong("sunset"));
		r.clearDirty();
		return r;
	}

	/**
	 * Leaves every field at its declared default; each reader starts from this state.
	 */
	public WeatherRecord() {
	}

	/**
	 * Each key falls back to the field's declared default, except the three weather strings, which
	 * fall back to "" rather than null. NaN defaults survive the float cast: a missing "rain_3h"
	 * gives optDouble's Double.NaN, and (float) NaN is Float.NaN.
	 */
	@Override
	public void fromJson(JSONObject o) {
		super.fromJson(o);
		setDiaryId(o.optString("diary_id", ""));
		setTime(o.optLong("time", 0L));
		setLatitude(o.optDouble("latitude", 0.0));
		setLongitude(o.optDouble("longitude", 0.0));
		setName(o.optString("name", ""));
		// optDouble returns a double, and the cast rounds it to the nearest float before it is
		// stored.
		setTemp((float) o.optDouble("temp", 0.0));
		setHumidity((float) o.optDouble("humidity", 0.0));
		setTempMin((float) o.optDouble("temp_min", Double.NaN));
		setTempMax((float) o.optDouble("temp_max", Double.NaN));
		setPressure((float) o.optDouble("pressure", 0.0));
		setWindSpeed((float) o.optDouble("wind_speed", 0.0));
		setWindDeg((float) o.optDouble("wind_deg", 0.0));
		setCloudsAll((float) o.optDouble("clouds_all", 0.0));
		setWeatherId(o.optInt("weather_id", Integer.MIN_VALUE));
		setWeatherMain(o.optString("weather_main", ""));
		setWeatherDesc(o.optString("weather_desc", ""));
		setWeatherIcon(o.optString("weather_icon", ""));
		setRain3h((float) o.optDouble("rain_3h", Double.NaN));
		setSnow3h((float) o.optDouble("snow_3h", Double.NaN));
		setSunrise(o.optLong("sunrise", Long.MIN_VALUE));
		setSunset(o.optLong("sunset", Long.MIN_VALUE));
	}

	/**
	 * Expects the parser on the object's START_OBJECT token; each pass reads a field name,
	 * advances to its value and matches it against the chain, and the loop ends on END_OBJECT. A
	 * name not in the chain leaves the record unchanged.
	 */
	public static WeatherRecord fromJsonReader(JsonParser jr) throws IOException {
		WeatherRecord r = new WeatherRecord();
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
			if ("latitude".equals(name))
				r.setLatitude(jr.getFloatValue());
			else
			if ("longitude".equals(name))
				r.setLongitude(jr.getFloatValue());
			else
			if ("name".equals(name))
				r.setName(jr.getText());
			else
			if ("temp".equals(name))
				r.setTemp(jr.getFloatValue());
			else
			if ("humidity".equals(name))
				r.setHumidity(jr.getFloatValue());
			else
			if ("temp_min".equals(name))
				r.setTempMin(jr.getFloatValue());
			else
			if ("temp_max".equals(name))
				r.setTempMax(jr.getFloatValue());
			else
			if ("pressure".equals(name))
				r.setPressure(jr.getFloatValue());
			else
			if ("wind_speed".equals(name))
				r.setWindSpeed(jr.getFloatValue());
			else
			if ("wind_deg".equals(name))
				r.setWindDeg(jr.getFloatValue());
			else
			if ("clouds_all".equals(name))
				r.setCloudsAll(jr.getIntValue());
			else
			if ("weather_id".equals(name))
				r.setWeatherId(jr.getIntValue());
			else
			if ("weather_main".equals(name))
				r.setWeatherMain(jr.getText());
			else
			if ("weather_desc".equals(name))
				r.setWeatherDesc(jr.getText());
			else
			if ("weather_icon".equals(name))
				r.setWeatherIcon(jr.getText());
			else
			if ("rain_3h".equals(name))
				r.setRain3h(jr.getFloatValue());
			else
			if ("snow_3h".equals(name))
				r.setSnow3h(jr.getFloatValue());
			else
			if ("sunrise".equals(name))
				r.setSunrise(jr.getLongValue());
			else
			if ("sunset".equals(name))
				r.setSunset(jr.getLongValue());
		}
		// Set after the loop, so any "dirty_flg" value read from the stream is replaced by 0.
		r.setDirtyFlag(0);
		return r;
	}

	/**
	 * Writes every field, so NaN, Integer.MIN_VALUE, Long.MIN_VALUE and null strings are passed to
	 * the row unchanged. fromContentValues reads these same keys back into the same fields.
	 */
	@Override
	public ContentValues toContentValues(ContentValues c) {
		super.toContentValues(c);
		c.put("diary_id", getDiaryId());
		c.put("time", Long.valueOf(getTime()));
		c.put("latitude", Double.valueOf(getLatitude()));
		c.put("longitude", Double.valueOf(getLongitude()));
		c.put("name", getName());
		c.put("temp", Float.valueOf(getTemp()));
		c.put("humidity", Float.valueOf(getHumidity()));
		c.put("temp_min", Float.valueOf(getTempMin()));
		c.put("temp_max", Float.valueOf(getTempMax()));
		c.put("pressure", Float.valueOf(getPressure()));
		c.put("wind_speed", Float.valueOf(getWindSpeed()));
		c.put("wind_deg", Float.valueOf(getWindDeg()));
		c.put("clouds_all", Float.valueOf(getCloudsAll()));
		c.put("weather_id", Integer.valueOf(getWeatherId()));
		c.put("weather_main", getWeatherMain());
		c.put("weather_desc", getWeatherDesc());
		c.put("weather_icon", getWeatherIcon());
		c.put("rain_3h", Float.valueOf(getRain3h()));
		c.put("snow_3h", Float.valueOf(getSnow3h()));
		c.put("sunrise", Long.valueOf(getSunrise()));
		c.put("sunset", Long.valueOf(getSunset()));
		return c;
	}

	/**
	 * org.json's put for a double throws JSONException on NaN or infinity. The floats put directly
	 * here default to 0 and must hold finite values. The fields that can hold a marker go through
	 * the inherited put*Field helpers.
	 */
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject o = super.toJson();
		o.put("diary_id", getDiaryId());
		o.put("time", getTime());
		o.put("latitude", getLatitude());
		o.put("longitude", getLongitude());
		o.put("name", getName());
		o.put("temp", getTemp());
		o.put("humidity", getHumidity());
		putFloatField(o, "temp_min", getTempMin());
		putFloatField(o, "temp_max", getTempMax());
		o.put("pressure", getPressure());
		o.put("wind_speed", getWindSpeed());
		o.put("wind_deg", getWindDeg());
		o.put("clouds_all", getCloudsAll());
		// weather_id may hold Integer.MIN_VALUE and the three weather strings may be null, so
		// these go through helpers too, as do the sunrise and sunset longs.
		putIntField(o, "weather_id", getWeatherId());
		putStringField(o, "weather_main", getWeatherMain());
		putStringField(o, "weather_desc", getWeatherDesc());
		putStringField(o, "weather_icon", getWeatherIcon());
		putFloatField(o, "rain_3h", getRain3h());
		putFloatField(o, "snow_3h", getSnow3h());
		putLongField(o, "sunrise", getSunrise());
		putLongField(o, "sunset", getSunset());
		return o;
	}
	
	/**
	 * Every field is shown as stored, markers included, so an unset temp_min prints as NaN.
	 */
	@Override
	public String toString() {

		String string = "[id:" + getRecordId() + " revId:" + getRevisionId()
                + " deletedFlg:" + getDeletedFlag() + " dirtyFlg:"
                + getDirtyFlag() + " conflictFlg:" + getConflictFlag()
                + " conflictId:" + getConflictId() + " diary_id:"
                + this.getDiaryId() + " time:" + this.getTime()
                + " latitude:" + this.getLatitude() + " longitude:"
                + this.getLongitude() + " name:" + this.getName() + " temp:"
                + this.getTemp() + " humidity:" + this.getHumidity()
                + " temp_min:" + this.getTempMin() + " temp_max:"
                + this.getTempMax() + " pressure:" + this.getPressure()
                + " wind_speed:" + this.getWindSpeed() + " wind_deg:"
                + this.getWindDeg() + " clouds_all:" + this.getCloudsAll()
                + " weather_id:" + this.getWeatherId() + " weather_main:"
                + this.getWeatherMain() + " weather_desc:"
                + this.getWeatherDesc() + " weather_icon:"
                + this.getWeatherIcon() + " rain_3h:" + this.getRain3h()
                + " snow_3h:" + this.getSnow3h() + " sunrise:"
                + this.getSunrise() + " sunset:" + this.getSunset() + "]";

		return string;

	}

	/**
	 * @return the diaryId
	 */
	public String getDiaryId() {
		return diaryId;
	}

	/**
	 * @param diaryId
	 *            the diaryId to set
	 */
	public void setDiaryId(String diaryId) {
		this.diaryId = diaryId;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public double getLatitude() {
		return latitude;
	}

	/**
	 * Takes a primitive, so there is no null case. fromJsonReader passes a value read with
	 * getFloatValue, widened to double.
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getTemp() {
		return temp;
	}

	public void setTemp(float temp) {
		this.temp = temp;
	}

	public float getHumidity() {
		return humidity;
	}

	public void setHumidity(float humidity) {
		this.humidity = humidity;
	}

	public float getTempMin() {
		return tempMin;
	}

	/**
	 * A null argument stores Float.NaN, the same marker fromJson uses for a missing temp_min;
	 * setTempMax below keeps the same rule.
	 */
	public void setTempMin(Float tempMin) {
		if (tempMin == null) {
			this.tempMin = Float.NaN;
		} else {
			this.tempMin = tempMin;
		}
	}

	public float getTempMax() {
		return tempMax;
	}

	public void setTempMax(Float tempMax) {
		if (tempMax == null) {
			this.tempMax = Float.NaN;
		} else {
			this.tempMax = tempMax;
		}
	}

	public float getPressure() {
		return pressure;
	}

	public void setPressure(float pressure) {
		this.pressure = pressure;
	}

	public float getWindSpeed() {
		return windSpeed;
	}

	public void setWindSpeed(float windSpeed) {
		this.windSpeed = windSpeed;
	}

	public float getWindDeg() {
		return windDeg;
	}

	public void setWindDeg(float windDeg) {
		this.windDeg = windDeg;
	}

	public float getCloudsAll() {
		return cloudsAll;
	}

	/**
	 * fromJsonReader reads clouds_all with getIntValue, so a value from the stream arrives here as
	 * a whole number.
	 */
	public void setCloudsAll(float cloudsAll) {
		this.cloudsAll = cloudsAll;
	}

	public int getWeatherId() {
		return weatherId;
	}

	/**
	 * A null argument stores Integer.MIN_VALUE, the same marker fromJson falls back to for a
	 * missing weather_id.
	 */
	public void setWeatherId(Integer weatherId) {
		if (weatherId == null) {
			this.weatherId = Integer.MIN_VALUE;
		} else {
			this.weatherId = weatherId;
		}
	}

	/**
	 * May return null; see the note on the weather string fields.
	 */
	public String getWeatherMain() {
		return weatherMain;
	}

	public void setWeatherMain(String weatherMain) {
		this.weatherMain = weatherMain;
	}

	public String getWeatherDesc() {
		return weatherDesc;
	}

	public void setWeatherDesc(String weatherDesc) {
		this.weatherDesc = weatherDesc;
	}

	public String getWeatherIcon() {
		return weatherIcon;
	}

	public void setWeatherIcon(String weatherIcon) {
		this.weatherIcon = weatherIcon;
	}

	public float getRain3h() {
		return rain3h;
	}

	/**
	 * A null argument stores Float.NaN. fromContentValues passes getAsFloat's result straight
	 * here, so a null rain_3h column ends as NaN.
	 */
	public void setRain3h(Float rain3h) {
		if (rain3h == null) {
			this.rain3h = Float.NaN;
		} else {
			this.rain3h = rain3h;
		}
	}

	public float getSnow3h() {
		return snow3h;
	}

	/**
	 * Same null rule as setRain3h; fromJson also falls back to NaN for a missing snow_3h.
	 */
	public void setSnow3h(Float snow3h) {
		if (snow3h == null) {
			this.snow3h = Float.NaN;
		} else {
			this.snow3h = snow3h;
		}
	}

	public long getSunrise() {
		return sunrise;
	}

	/**
	 * A null argument stores Long.MIN_VALUE, the marker fromJson also uses for a missing sunrise.
	 */
	public void setSunrise(Long sunrise) {
		if (sunrise == null) {
			this.sunrise = Long.MIN_VALUE;
		} else {
			this.sunrise = sunrise;
		}
	}

	public long getSunset() {
		return sunset;
	}

	/**
	 * Same null rule as setSunrise: a null sunset column read by fromContentValues ends as
	 * Long.MIN_VALUE.
	 */
	public void setSunset(Long sunset) {
		if (sunset == null) {
			this.sunset = Long.MIN_VALUE;
		} else {
			this.sunset = sunset;
		}
	}
}
