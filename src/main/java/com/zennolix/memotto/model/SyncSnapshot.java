/*
 * Collects the diaries, photos and weather records of one revision and converts them to and from a
 * JSON object with the Jackson streaming API. writeJson emits "rev" and then the "diaries",
 * "photos" and "owm_weathers" arrays. fromJson matches those keys by name and hands each array
 * element to the matching entity's own reader. The lists are only appended to, and there is no
 * removal.
 */
package com.zennolix.memotto.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import com.zennolix.memotto.app.model.entry.Memo;
import com.zennolix.memotto.app.model.entry.Photo;
import com.zennolix.memotto.app.model.entry.WeatherRecord;

import java.io.IOException;
import java.util.ArrayList;

public class SyncSnapshot {

    /**
     * Stays 0 unless set directly or read from the "rev" field.
     */
    private int revision=0;

    private ArrayList<Memo> diaries = new ArrayList<Memo>();

    private ArrayList<Photo> photos = new ArrayList<Photo>();

    private ArrayList<WeatherRecord> weatherEntries=new ArrayList<WeatherRecord>();

    public void addDiary(Memo diary) {
        diaries.add(diary);
    }

    public int getWeatherCount() {
        return weatherEntries.size();
    }

    public int getPhotoCount() {
        return photos.size();
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    /**
     * Ignores the revision, so a snapshot with rev 5 and no entries is still empty.
     */
    public boolean isEmpty() {
        return (diaries.size()==0) && (photos.size()==0) && (weatherEntries.size()==0);
    }

    /**
     * Output has the form "[rev=N,[diaries],[photos],[weathers]]", so rev 3 with nothing added
     * gives "[rev=3,[],[],[]]".
     */
    @Override
    public String toString() {
        StringBuilder sb=new StringBuilder();
        sb.append("[rev=");
        sb.append(revision);
        {
            sb.append(",[");
            // The flag puts a comma before every element except the first.
            boolean first = true;
            for (Memo info : diaries) {
                if (first) {
                    first = false;
                } else {
                    sb.append(",");
                }
                sb.append(info.toString());
            }
            sb.append("]");
        }
        {
            sb.append(",[");
            boolean first = true;
            for (Photo info : photos) {
                if (first) {
                    first = false;
                } else {
                    sb.append(",");
                }
                sb.append(info.toString());
            }
            sb.append("]");
        }
        {
            sb.append(",[");
            boolean first = true;
            for (WeatherRecord info : weatherEntries) {
                if (first) {
                    first = false;
                } else {
                    sb.append(",");
                }
                sb.append(info.toString());
            }
            sb.append("]");
        }
        sb.append("]");
        return sb.toString();
    }

    public int getDiaryCount() {
        return diaries.size();
    }

    /**
     * An index outside 0 to getWeatherCount()-1 throws IndexOutOfBoundsException, as in getPhoto
     * and getDiary.
     */
    public WeatherRecord getWeather(int index) {
        return weatherEntries.get(index);
    }

    public Photo getPhoto(int index) {
        return photos.get(index);
    }

    public int getRevision() {
        return revision;
    }

    public Memo getDiary(int index) {
        return diaries.get(index);
    }

    public void addPhoto(Photo photo) {
        photos.add(photo);
    }

    public void addWeather(WeatherRecord weatherEntry) {
        weatherEntries.add(weatherEntry);
    }

    /**
     * Fills a new snapshot field by field until the object ends. The key strings must stay
     * identical to those written by writeJson, or that data is not read back.
     */
    public static SyncSnapshot fromJson(JsonParser jsonReader) throws IOException {
        // The parser must already be on the object's START_OBJECT, since each loop pass first
        // advances onto a field name.
        SyncSnapshot obj = new SyncSnapshot();
        while(jsonReader.nextToken() != JsonToken.END_OBJECT) {
            String name = jsonReader.getCurrentName();
            // advance to the field's value
            jsonReader.nextToken();
            if ("rev".equals(name)) {
                // "rev" is read as an int, matching writeNumberField in writeJson.
                obj.setRevision(jsonReader.getIntValue());
            } else if ("diaries".equals(name)) {
                // Each pass moves onto an element's first token and hands it over. The element
                // reader must consume that element through its end so the next advance reaches the
                // next element or END_ARRAY.
                while(jsonReader.nextToken() != JsonToken.END_ARRAY) {
                    Memo element = Memo.fromJsonReader(jsonReader);
                    obj.diaries.add(element);
                }
            } else if ("photos".equals(name)) {
                while(jsonReader.nextToken() != JsonToken.END_ARRAY) {
                    Photo element = Photo.fromJson(jsonReader);
                    obj.photos.add(element);
                }
            } else if ("owm_weathers".equals(name)) {
                while(jsonReader.nextToken() != JsonToken.END_ARRAY) {
                    WeatherRecord element = WeatherRecord.fromJsonReader(jsonReader);
                    obj.weatherEntries.add(element);
                }
            }
        }
        return obj;
    }

    /**
     * Writes a whole object, including the start and end braces, that fromJson can read back when
     * the parser is placed on its START_OBJECT.
     */
    public static void writeJson(JsonGenerator jsonWriter, SyncSnapshot obj) throws IOException {
        jsonWriter.writeStartObject();
        jsonWriter.writeNumberField("rev", obj.getRevision());
        {
            jsonWriter.writeArrayFieldStart("diaries");
            for (Memo element : obj.diaries) {
                Memo.writeJson(jsonWriter,element);
            }
            jsonWriter.writeEndArray();
        }
        {
            jsonWriter.writeArrayFieldStart("photos");
            for (Photo element : obj.photos) {
                Photo.writeJson(jsonWriter,element);
            }
            jsonWriter.writeEndArray();
        }
        {
            // "owm_weathers" must match the key that fromJson checks.
            jsonWriter.writeArrayFieldStart("owm_weathers");
            for (WeatherRecord element : obj.weatherEntries) {
                WeatherRecord.writeJson(jsonWriter,element);
            }
            jsonWriter.writeEndArray();
        }
        jsonWriter.writeEndObject();
    }
}
