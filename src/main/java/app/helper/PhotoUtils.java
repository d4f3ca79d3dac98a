/*
 * Decodes images to a bounded size and reads photo metadata. Decoding makes a bounds-only pass to
 * learn the dimensions, computeTargetSize sets the shorter side to the requested value, and
 * buildDecodeOptions picks a sampling factor through calculateInSampleSize with RGB_565 pixels. A
 * second full decode follows, and the scaled variants then resize to the exact target.
 * readPhotoInfo finds the media store row for a URI and fills a PhotoInfo from the file's EXIF
 * tags when the row has a file path, or from the row's own columns otherwise. Any field it cannot
 * read keeps its default.
 */
package app.helper;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoUtils {

	/**
	 * The pattern matches the EXIF DateTime layout, with colons in the date part as well as in the
	 * time.
	 */
	@SuppressLint("SimpleDateFormat")
	static DateFormat exifDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

	/**
	 * Defaults mark missing data: NaN coordinates and altitude mean unknown, dateTaken is the
	 * creation time, and orientation is in degrees.
	 */
	public static class PhotoInfo {
		public Date dateTaken = new Date();
		public String make = "";
		public String model = "";
		public int orientation = 0;
		public double latitude = Double.NaN;
		public double longitude = Double.NaN;
		public double altitude = Double.NaN;
	}

	/**
	 * Example: a 4000x3000 image with reqDim 600 gets target 800x600 and inSampleSize
	 * round(3000/600) = 5, so it decodes to about 800x600 and is then scaled exactly to 800x600.
	 */
	public static Bitmap decodeSampledBitmap(byte[] bytes, int reqDim) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true; // this option returns null, but get only dimensions of bitmap
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

		Size size = computeTargetSize(options, reqDim);
		BitmapFactory.Options bitmapOptions = buildDecodeOptions(options, size); // Decode bitmap with inSampleSize set
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bitmapOptions);
		// Undecodable bytes give null; otherwise the sampled bitmap is resized because sampling
		// only approximates the target.
		return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, size.width, size.height, true);

	}

	/**
	 * Returns null when the URI cannot be opened or read, after printing the exception.
	 */
	public static Bitmap decodeScaledFromUri(Context context, Uri uri, int reqDim) {

		ContentResolver resolver = context.getContentResolver();
		InputStream input;
		Bitmap bitmap = null;

		try {

			// this option returns null, so we need it only to evaluate image dimensions
			input = resolver.openInputStream(uri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The bounds pass consumes the stream, so the URI is opened a second time for the real
			// decode.
			BitmapFactory.decodeStream(input, null, options);
			input.close();

			Size size = computeTargetSize(options, reqDim);
			BitmapFactory.Options bitmapOptions = buildDecodeOptions(options, size);

			// bitmap has now set sampleRate
			input = resolver.openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
			input.close();

			if (bitmap != null) {
				bitmap = Bitmap.createScaledBitmap(bitmap, size.width, size.height, true);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;

	}

	/**
	 * Unlike decodeScaledFromUri, this passes a reqDim-by-reqDim square and skips the final
	 * resize, so the result keeps the sampled size. E.g. 4000x3000 at 600 samples by 5 to about
	 * 800x600.
	 */
	public static Bitmap decodeSampledFromUri(Context context, Uri uri, int reqDim) {

		ContentResolver resolver = context.getContentResolver();
		InputStream input;
		Bitmap bitmap = null;

		try {

			// this option returns null, so we need it only to evaluate image dimensions
			input = resolver.openInputStream(uri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(input, null, options);
			input.close();

			BitmapFactory.Options bitmapOptions = buildDecodeOptions(options, new Size(reqDim, reqDim));
			// bitmap has now set sampleRate
			input = resolver.openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
			input.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;

	}

	/**
	 * Parses date from Exif format.
	 */
	static Date parseExifDate(String datetime) {

		// Text that does not parse falls back to the current time; this includes the empty string
		// that orEmpty gives for a missing tag.
		try {
			return exifDateFormat.parse(datetime);
		} catch (ParseException e) {
			return new Date();
		}
	}

	/**
	 * Any code other than the three rotations, including flips and undefined, gives 0 degrees.
	 */
	static int exifRotation(int exifOrientation) {

		int degrees = 0;

		switch (exifOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			degrees = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degrees = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degrees = 270;
			break;
		}

		return degrees;

	}

	static String orEmpty(String string) {
		return string == null ? "" : string;
	}

	/**
	 * Reads metadata for a URI and returns a PhotoInfo with defaults wherever the lookup finds
	 * nothing, including a null cursor or an empty result.
	 */
	@SuppressLint("NewApi")
	public static PhotoInfo readPhotoInfo(Context context, Uri uri) {

		boolean sdk19 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		PhotoInfo info = new PhotoInfo();
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;

		if (sdk19 && DocumentsContract.isDocumentUri(context, uri)) {
			// document URIs: look up the image by the id after the ':' of the document id
			String documentId = DocumentsContract.getDocumentId(uri);
			// A document id like "image:42" gives "42"; an id with no ':' throws
			// ArrayIndexOutOfBoundsException.
			String id = documentId.split(":")[1];
			cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_id=?", new String[] { id },
					null);
		} else {
			cursor = resolver.query(uri, null, null, null, null);
		}

		if (cursor != null) {

			int mediaDataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst()) {
				String fullPath = null;
				if (mediaDataColumn != -1) {
					fullPath = cursor.getString(mediaDataColumn);
				}
				// Make, model and altitude are only filled on the EXIF path; the media store path
				// leaves them at their defaults.
				if (fullPath != null) {
					readExif(info, fullPath);
				} else {
					readMediaStore(info, cursor);
				}
			}

			cursor.close();

		}

		return info;
	}

	/**
	 * All fields are assigned together after every tag is read, so an IOException leaves info
	 * untouched.
	 */
	@SuppressLint("NewApi")
	static void readExif(PhotoInfo info, String fullPath) {
		ExifInterface exif;
		try {

			exif = new ExifInterface(fullPath);

			String datetime = exif.getAttribute(ExifInterface.TAG_DATETIME);
			String make = exif.getAttribute(ExifInterface.TAG_MAKE);
			String model = exif.getAttribute(ExifInterface.TAG_MODEL);

			// The undefined default makes a missing tag map to 0 degrees in exifRotation.
			int orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			double lon = Double.NaN;
			double lat = Double.NaN;
			float[] latlon = new float[2];
			// getLatLong returns false when the GPS tags are absent, and the coordinates then stay
			// NaN.
			if (exif.getLatLong(latlon)) {
				lat = latlon[0];
				lon = latlon[1];
			}

			// GPSAltitude, GPSAltitudeRef
			double altitude = Double.NaN;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				// Returns the NaN default when the altitude tags are missing.
				altitude = exif.getAltitude(Double.NaN);
			}

			info.dateTaken = parseExifDate(orEmpty(datetime));
			info.make = orEmpty(make);
			info.model = orEmpty(model);
			info.orientation = exifRotation(orient);
			info.latitude = lat;
			info.longitude = lon;
			info.altitude = altitude;

		} catch (IOException e) {
			// ignore
		}
	}

	/**
	 * Reads date taken, location and orientation from the media store row.
	 */
	static void readMediaStore(PhotoInfo info, Cursor cursor) {

		int columnIndex;

		// Each column is optional and an absent one keeps the default; DATE_TAKEN is milliseconds
		// since the epoch and ORIENTATION is already in degrees.
		if ((columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)) != -1) {
			info.dateTaken = new Date(cursor.getLong(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE)) != -1) {
			info.latitude = cursor.getDouble(columnIndex);
		}
		if ((columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE)) != -1) {
			info.longitude = cursor.getDouble(columnIndex);
		}
		if ((columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION)) != -1) {
			info.orientation = cursor.getInt(columnIndex);
		}

	}

	/**
	 * Example: 3000x4000 with reqDim 600 takes the else branch and gives 600x(4000*600/3000) =
	 * 600x800. The multiplication happens before the integer division to keep precision, and a
	 * zero width or height throws ArithmeticException.
	 */
	static Size computeTargetSize(BitmapFactory.Options options, int reqDim) {

		int height = options.outHeight;
		int width = options.outWidth;
		int targetWidth, targetHeight;

		// the shorter side becomes reqDim, the longer one keeps the aspect ratio
		if (width > height) {
			targetHeight = reqDim;
			targetWidth = width * reqDim / height;
		} else {
			targetWidth = reqDim;
			targetHeight = height * reqDim / width;
		}

		return new Size(targetWidth, targetHeight);
	}

	static BitmapFactory.Options buildDecodeOptions(BitmapFactory.Options options, Size size) {
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inSampleSize = calculateInSampleSize(options, size.width, size.height);
		// RGB_565 uses two bytes per pixel and drops alpha, halving memory against ARGB_8888.
		bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		return bitmapOptions;
	}

	/**
	 * Calculate image scale factor.
	 */
	static int calculateInSampleSize(BitmapFactory.Options options, int dstWidth, int dstHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Images already within the target keep a factor of 1, so decoding never upsamples.
		if (height > dstHeight || width > dstWidth) {
			// sampling should be performed on height or width depending on orientation
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) dstHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) dstWidth);
			}
		}

		return inSampleSize;
	}

	static class Size {

		public int width;
		public int height;

		public Size(int reqWidth, int reqHeight) {
			this.width = reqWidth;
			this.height = reqHeight;
		}
	}
}
