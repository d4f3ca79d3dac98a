/*
 * Thin wrappers over android.util.Log that take printf-style formats; a format that fails is
 * reported as a warning under TAG, and the message becomes empty.
 */
package com.zennolix.libs0.storage.io;

import android.util.Log;

public class Logs {
	
	private static final String TAG = "c";
	
	public static int info(String tag, String format, Object... args) {
		String msg = formatMessage(format, args);
		return Log.i(tag, msg);
	}
	
	public static int warn(String tag, String format, Object... args) {
		String msg = formatMessage(format, args);
		return Log.w(tag, msg);
	}
	
	private static String formatMessage(String format, Object... args) {
		// A null format is treated as an empty one, so it never reaches String.format.
		String message = (null == format) ? "" : format;
		String formatted;
		
		try {
			formatted = String.format(message, args);
		} catch (RuntimeException e) {
			warn(TAG, "format error. reason=%s, format=%s", e.getMessage(), format);
			formatted = String.format("", format);
		}
		
		return formatted;
	}

}
