/*
 * Copies an org.json tree into an Android JsonWriter stream. writeObject is the entry point: it
 * walks the object's keys, and writeField and writeValue choose a writer call by the value's
 * runtime type, recursing through writeObject and writeArray for nested values. A Java null or any
 * unlisted type throws RuntimeException midway, leaving the output incomplete.
 */
package app.cloud;

import android.util.JsonWriter;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonStreamer {

	static private void writeValue(JsonWriter writer, Object value) throws IOException, JSONException{
		if (value instanceof String) {
			writer.value((String)value);
		} else if (value instanceof Long) {
			writer.value((Long)value);
		} else if (value instanceof Number) {
			writer.value((Number)value);
		} else if (value instanceof Boolean) {
			writer.value((Boolean)value);
		} else if (value instanceof JSONObject) {
			writeObject(writer, (JSONObject)value);
		} else if (value instanceof JSONArray) {
			writeArray(writer, (JSONArray)value);
		} else if (value == JSONObject.NULL) {
			writer.nullValue();
		} else {
			throw new RuntimeException("not supported type");
		}
	}
	
	static private void writeField(JsonWriter writer, String key, Object value) throws IOException, JSONException{
		if (value instanceof String) {
			writer.name(key).value((String)value);
		} else if (value instanceof Long) {
			writer.name(key).value((Long)value);
		} else if (value instanceof Number) {
			writer.name(key).value((Number)value);
		} else if (value instanceof Boolean) {
			writer.name(key).value((Boolean)value);
		} else if (value instanceof JSONObject) {
			// The name goes first, because JsonWriter expects a name before each member value
			// inside an object.
			writer.name(key);
			writeObject(writer, (JSONObject)value);
		} else if (value instanceof JSONArray) {
			writer.name(key);
			writeArray(writer, (JSONArray)value);
		} else if (value == JSONObject.NULL) {
			writer.name(key).nullValue();
		} else {
			throw new RuntimeException("not supported type");
		}
	}
	
	static private void writeArray(JsonWriter writer, JSONArray array) throws IOException, JSONException{
		writer.beginArray();
		for (int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			writeValue(writer, value);
		}
		writer.endArray();
	}
	
	static public void writeObject(JsonWriter writer, JSONObject jsonObject) throws IOException, JSONException{
		writer.beginObject();
		Iterator<?> keys = jsonObject.keys();
		while(keys.hasNext()){
			String key = (String)keys.next();
			Object value = jsonObject.get(key);
			writeField(writer, key, value);
		}
		writer.endObject();
	}
	
}
