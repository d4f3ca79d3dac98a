/*
 * Fetches a URL with a blocking HTTP GET and returns the body as text, or null when there is no
 * entity or an IOException occurs.
 */
package com.zennolix.libs0.storage.io;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Downloader {

	public static String fetchText(String url) {
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		InputStream stream;
		
		try {
			HttpResponse response = client.execute(get);
			HttpEntity entity = response.getEntity();
			
			if(entity != null) {
				stream = entity.getContent();
				// readStream already closes the stream and decodes with the platform default
				// charset.
				String content = StorageUtils.readStream(stream);
				stream.close();
				return content;
			}
			
		} catch(IOException e) {
			/* Returns null on failure. */
		}

		return null;
	}
	
}
