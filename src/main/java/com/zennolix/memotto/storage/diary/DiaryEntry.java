/*
 * Holds one diary row and converts it between ContentValues for the diary table, org.json objects
 * and a streaming Jackson parser, while the SyncableRecord base handles the sync fields. Missing
 * readings for altitude, latitude, longitude and temperature are kept as NaN, and absent input
 * falls back to the constructor defaults: zeros, empty strings and mood 3. Both factories reset
 * dirty state after their setters have run, fromContentValues through clearDirty and
 * fromJsonReader by setting the dirty flag to 0.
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
 * The base class carries the record id, revision id, flags and conflict id; this class adds the
 * diary columns.
 */
public class DiaryEntry extends SyncableRecord implements RecordColumns, SyncRecordColumns
{
	/**
	 * time is a long stored in the integer time column; weather1 to weather3, mood and marked are
	 * plain ints set without range checks.
	 */
	private long time;
	private int weather1;
	private int weather2;
	private int weather3;
	private int mood;
	private double altitude;
	private double latitude;
	private double longitude;
	private String location;
	private double temperature;
	private String body;
	private int marked;
	
	/**
	 * These defaults also cover keys missing from ContentValues, and fromJson repeats the same
	 * values as its fallbacks, so a change should touch both places.
	 */
	public DiaryEntry()
	{
		time = 0;
		weather1 = 0;
		weather2 = 0;
		weather3 = 0;
		mood = 3;
		altitude = Double.NaN;
		latitude = Double.NaN;
		longitude = Double.NaN;
		location = "";
		temperature = Double.NaN;
		body = "";
		marked = 0;
	}
	
	public void setTime(long time)
	{
		this.time = time;
	}
	
	/**
	 * A null reading is stored as NaN; for example setLatitude(null) makes getLatitude return NaN.
	 * The other Double setters follow the same rule.
	 */
	public void setLatitude(Double latitude)
	{
		if (latitude == null)
		{
			this.latitude = Double.NaN;
		}
		else
		{
			this.latitude = latitude;
		}
	}
	
	public void setLongitude(Double longitude)
	{
		if (longitude == null)
		{
			this.longitude = Double.NaN;
		}
		else
		{
			this.longitude = longitude;
		}
	}
	
	public void setTemperature(Double temperature)
	{
		if (temperature == null)
		{
			this.temperature = Double.NaN;
		}
		else
		{
			this.temperature = temperature;
		}
	}
	
	public void setMood(int mood)
	{
		this.mood = mood;
	}
	
	public void setWeather1(int weather1)
	{
		this.weather1 = weather1;
	}
	
	public void setWeather2(int weather2)
	{
		this.weather2 = weather2;
	}
	
	public void setWeather3(int weather3)
	{
		this.weather3 = weather3;
	}
	
	public double getAltitude()
	{
		return altitude;
	}
	
	public String getBody()
	{
		return body;
	}
	
	public double getLatitude()
	{
		return latitude;
	}
	
	public String getLocation()
	{
		return location;
	}
	
	public double getLongitude()
	{
		return longitude;
	}
	
	public int getMarked()
	{
		return marked;
	}
	
	public int getMood()
	{
		return mood;
	}
	
	public double getTemperature()
	{
		return temperature;
	}
	
	public long getTime()
	{
		return time;
	}
	
	public int getWeather1()
	{
		return weather1;
	}
	
	public int getWeather2()
	{
		return weather2;
	}
	
	public int getWeather3()
	{
		return weather3;
	}
	
	/**
	 * Debug text listing the sync fields, then every diary field in a fixed order; unknown doubles
	 * print as NaN.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("id:").append(getRecordId());
		sb.append(" revId:").append(getRevisionId());
		sb.append(" deletedFlg:").append(getDeletedFlag());
		sb.append(" dirtyFlg:").append(getDirtyFlag());
		sb.append(" conflictFlg:").append(getConflictFlag());
		sb.append(" conflictId:").append(getConflictId());
		sb.append(" time:").append(getTime());
		sb.append(" weather1:").append(getWeather1());
		sb.append(" weather2:").append(getWeather2());
		sb.append(" weather3:").append(getWeather3());
		sb.append(" mood:").append(getMood());
		sb.append(" altitude:").append(getAltitude());
		sb.append(" latitude:").append(getLatitude());
		sb.append(" longitude:").append(getLongitude());
		sb.append(" location:").append(getLocation());
		sb.append(" temperature:").append(getTemperature());
		sb.append(" body:").append(getBody());
		sb.append(" marked:").append(getMarked());
		sb.append("]");
		return sb.toString();
	}
	
	public void setAltitude(Double altitude)
	{
		if (altitude == null)
		{
			this.altitude = Double.NaN;
		}
		else
		{
			this.altitude = altitude;
		}
	}
	
	public void setBody(String body)
	{
		this.body = body;
	}
	
	public void setLocation(String location)
	{
		this.location = location;
	}
	
	/**
	 * Copies only the keys that are present, so a missing mood key leaves 3 and a missing body
	 * leaves an empty string. A present but null real column comes back from getAsDouble as null
	 * and is stored as NaN by the setter.
	 */
	public static DiaryEntry fromContentValues(ContentValues values)
	{
		DiaryEntry entry = new DiaryEntry();
		if (values.containsKey("id"))
		{
			entry.setRecordId(values.getAsString("id"));
		}
		if (values.containsKey("rev_id"))
		{
			entry.setRevisionId(values.getAsString("rev_id"));
		}
		if (values.containsKey("deleted_flg"))
		{
			entry.setDeletedFlag(values.getAsInteger("deleted_flg").intValue());
		}
		if (values.containsKey("dirty_flg"))
		{
			entry.setDirtyFlag(values.getAsInteger("dirty_flg").intValue());
		}
		if (values.containsKey("conflict_flg"))
		{
			entry.setConflictFlag(values.getAsInteger("conflict_flg").intValue());
		}
		if (values.containsKey("conflict_id"))
		{
			entry.setConflictId(values.getAsString("conflict_id"));
		}
		if (values.containsKey("time"))
		{
			entry.setTime(values.getAsLong("time").longValue());
		}
		if (values.containsKey("weather1"))
		{
			entry.setWeather1(values.getAsInteger("weather1").intValue());
		}
		if (values.containsKey("weather2"))
		{
			entry.setWeather2(values.getAsInteger("weather2").intValue());
		}
		if (values.containsKey("weather3"))
		{
			entry.setWeather3(values.getAsInteger("weather3").intValue());
		}
		if (values.containsKey("mood"))
		{
			entry.setMood(values.getAsInteger("mood").intValue());
		}
		if (values.containsKey("altitude"))
		{
			entry.setAltitude(values.getAsDouble("altitude"));
		}
		if (values.containsKey("latitude"))
		{
			entry.setLatitude(values.getAsDouble("latitude"));
		}
		if (values.containsKey("longitude"))
		{
			entry.setLongitude(values.getAsDouble("longitude"));
		}
		if (values.containsKey("location"))
		{
			entry.setLocation(values.getAsString("location"));
		}
		if (values.containsKey("temperature"))
		{
			entry.setTemperature(values.getAsDouble("temperature"));
		}
		if (values.containsKey("body"))
		{
			entry.setBody(values.getAsString("body"));
		}
		if (values.containsKey("marked"))
		{
			entry.setMarked(values.getAsInteger("marked").intValue());
		}
		
		entry.clearDirty();
		return entry;
	}
	
	/**
	 * Starts from the base class's JSON of the sync fields and adds the diary fields; the four
	 * doubles go through putDoubleField rather than put.
	 */
	public JSONObject toJson()
			throws JSONException
	{
		JSONObject json = super.toJson();
		json.put("time", getTime());
		json.put("weather1", getWeather1());
		json.put("weather2", getWeather2());
		json.put("weather3", getWeather3());
		json.put("mood", getMood());
		putDoubleField(json, "altitude", getAltitude());
		putDoubleField(json, "latitude", getLatitude());
		putDoubleField(json, "longitude", getLongitude());
		json.put("location", getLocation());
		putDoubleField(json, "temperature", getTemperature());
		json.put("body", getBody());
		json.put("marked", getMarked());
		return json;
	}
	
	public void setMarked(int marked)
	{
		this.marked = marked;
	}
	
	/**
	 * Fills the caller's ContentValues in place and returns that same object; the keys match the
	 * diary columns created in DatabaseHelper.createTables.
	 */
	public ContentValues toContentValues(ContentValues cv)
	{
		super.toContentValues(cv);
		cv.put("time", getTime());
		cv.put("weather1", getWeather1());
		cv.put("weather2", getWeather2());
		cv.put("weather3", getWeather3());
		cv.put("mood", getMood());
		cv.put("altitude", getAltitude());
		cv.put("latitude", getLatitude());
		cv.put("longitude", getLongitude());
		cv.put("location", getLocation());
		cv.put("temperature", getTemperature());
		cv.put("body", getBody());
		cv.put("marked", getMarked());
		return cv;
	}
	
	/**
	 * Reverses toJson with opt lookups, so any missing key gets the constructor's default; for
	 * example, no mood gives 3.
	 */
	public void fromJson(JSONObject json)
	{
		super.fromJson(json);
		setTime(json.optLong("time", 0));
		setWeather1(json.optInt("weather1", 0));
		setWeather2(json.optInt("weather2", 0));
		setWeather3(json.optInt("weather3", 0));
		setMood(json.optInt("mood", 3));
		// optDouble returns its NaN fallback when the key is absent or not a number, and the
		// setter keeps that NaN.
		setAltitude(Double.valueOf(json.optDouble("altitude", Double.NaN)));
		setLatitude(Double.valueOf(json.optDouble("latitude", Double.NaN)));
		setLongitude(Double.valueOf(json.optDouble("longitude", Double.NaN)));
		setLocation(json.optString("location", ""));
		setTemperature(Double.valueOf(json.optDouble("temperature", Double.NaN)));
		setBody(json.optString("body", ""));
		setMarked(json.optInt("marked", 0));
	}
	
	/**
	 * The parser must sit on the object's opening brace. Each pass moves to a field name, then to
	 * its value, until the closing brace ends the loop. Only the names matched below are copied.
	 */
	public static DiaryEntry fromJsonReader(JsonParser jp)
			throws IOException
	{
		DiaryEntry entry = new DiaryEntry();
		
		while (jp.nextToken() != JsonToken.END_OBJECT)
		{
			String field = jp.getCurrentName();
			// step from the field name onto its value
			jp.nextToken();
			
			if ("id".equals(field))
			{
				String text = jp.getText();
				entry.setRecordId(text);
			}
			else if ("deleted_flg".equals(field))
			{
				int value = jp.getIntValue();
				entry.setDeletedFlag(value);
			}
			else if ("dirty_flg".equals(field))
			{
				int value = jp.getIntValue();
				entry.setDirtyFlag(value);
			}
			else if ("conflict_flg".equals(field))
			{
				int value = jp.getIntValue();
				entry.setConflictFlag(value);
			}
			else if ("conflict_id".equals(field))
			{
				String value = jp.getText();
				entry.setConflictId(value);
			}
			else if ("time".equals(field))
			{
				long value = jp.getLongValue();
				entry.setTime(value);
			}
			else if ("weather1".equals(field))
			{
				int value = jp.getIntValue();
				entry.setWeather1(value);
			}
			else if ("weather2".equals(field))
			{
				int value = jp.getIntValue();
				entry.setWeather2(value);
			}
			else if ("weather3".equals(field))
			{
				int value = jp.getIntValue();
				entry.setWeather3(value);
			}
			else if ("mood".equals(field))
			{
				int value = jp.getIntValue();
				entry.setMood(value);
			}
			else if ("body".equals(field))
			{
				String value = jp.getText();
				entry.setBody(value);
			}
			else if ("latitude".equals(field))
			{
				double value = jp.getDoubleValue();
				entry.setLatitude(Double.valueOf(value));
			}
			else if ("longitude".equals(field))
			{
				double value = jp.getDoubleValue();
				entry.setLongitude(Double.valueOf(value));
			}
			else if ("location".equals(field))
			{
				String value = jp.getText();
				entry.setLocation(value);
			}
			else if ("temperature".equals(field))
			{
				double value = jp.getDoubleValue();
				entry.setTemperature(Double.valueOf(value));
			}
			else if ("altitude".equals(field))
			{
				double value = jp.getDoubleValue();
				entry.setAltitude(Double.valueOf(value));
			}
			else if ("marked".equals(field))
			{
				int value = jp.getIntValue();
				entry.setMarked(value);
			}
		}
		
		// Set after the loop so that any dirty_flg value in the stream is overridden; every parsed
		// entry leaves with dirty flag 0.
		entry.setDirtyFlag(0);
		return entry;
	}
}
