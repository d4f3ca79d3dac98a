package app.cloud;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DiaryRecord {

	/**
	 * Saves the body of a GET of the uri into the file. Returns false, leaving whatever was
	 * written, when the request fails or the server does not answer 200.
	 */
	public static boolean download(Uri uri, File file) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
			// A non-200 answer returns before the file is opened, so the file is then neither
			// created nor touched.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream input = connection.getInputStream();
			OutputStream output = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int read;
				// Reads until read returns -1; a zero-length read just writes nothing.
				while ((read = input.read(buffer)) >= 0) {
					output.write(buffer, 0, read);
				}
			} finally {
				output.close();
				input.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (connection != null) {
				// Runs on every path, including the early non-200 return.
				connection.disconnect();
			}
		}
	}
}
