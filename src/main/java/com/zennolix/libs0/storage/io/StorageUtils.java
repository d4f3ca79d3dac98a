/*
 * Stream, hashing, cipher and storage helpers. The cipher streams pair up: openCipherOutput
 * compresses and then encrypts, and openCipherInput decrypts and then inflates, so only compressed
 * output can be read back by it. getStorageVolumes merges the default external storage, the
 * StorageManager volume list and vold.fstab entries into a set keyed by path, checking each entry
 * against /proc/mounts. readFile, readFileInt and readStream turn read failures into null, 0 or
 * partial text.
 */
package com.zennolix.libs0.storage.io;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Scanner;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;

public class StorageUtils {

	/**
	 * Decryption comes first and inflation second, which reverses openCipherOutputCompressed when
	 * compression is on.
	 */
	public static InputStream openCipherInput(InputStream in, Cipher c) {
		Inflater inf = new Inflater();
		InflaterInputStream inf_in = new InflaterInputStream(new CipherInputStream(in, c), inf);
		return new BufferedInputStream(inf_in);
	}

	/**
	 * Each round hashes the previous digest followed by input, and digest() resets the
	 * MessageDigest between rounds. For example, with an iterationCount of 2, h starts empty, then
	 * h1 = SHA-256(input), then h2 = SHA-256(h1 followed by input). An iterationCount of zero or
	 * less returns the empty array.
	 */
	public static byte[] hashIterated(byte[] input, int iterationCount) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] h = new byte[0];
			
			for(int i = 0; i < iterationCount; i++) {
				digest.update(h);
				digest.update(input);
				h = digest.digest();
			}
			
			return h;
			
		} catch(NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns the 16-byte MD5 digest of the UTF-8 bytes of value, and wraps checked exceptions as
	 * RuntimeException.
	 */
	public static byte[] md5Bytes(String value) {
		try {
			byte[] inputBytes = value.getBytes("UTF-8");
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(inputBytes);
			return md5.digest();
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Reads in 8192-byte chunks until end of stream; the stream is left open for the caller.
	 */
	public static byte[] readBytes(InputStream in) throws IOException {
		byte[] buf = new byte[8192];
		ByteArrayOutputStream buf_out = new ByteArrayOutputStream();
		
		while(true) {
			int numRead = in.read(buf);
			if(numRead == -1) break;
			buf_out.write(buf, 0, numRead);
		}
		
		return buf_out.toByteArray();
	}
	
	/**
	 * Encrypts the UTF-8 bytes in one doFinal call and returns single-line Base64;
	 * decryptFromBase64 reverses this when it is given a cipher in the matching decrypt mode.
	 */
	public static String encryptToBase64(Cipher cipher, String value) {
		try {
			return toBase64(cipher.doFinal(value.getBytes("UTF-8")));
			
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
			
		} catch (BadPaddingException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
			
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String decryptFromBase64(Cipher cipher, String data) {
		try {
			// NO_WRAP matches toBase64.
			byte[] input = Base64.decode(data, Base64.NO_WRAP);
			return new String(cipher.doFinal(input), "UTF-8");
			
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException(e);
			
		} catch (BadPaddingException e) {
			throw new RuntimeException(e);
			
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String toBase64(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	/**
	 * Candidate vold.fstab locations, tried in this order; only the first one that exists is read.
	 */
	private static final String[] FSTAB_PATHS = { "/system/etc/vold.fstab", "/etc/vold.fstab" };

	public static OutputStream openCipherOutput(OutputStream out, Cipher cipher) {
		return openCipherOutputCompressed(out, cipher, true);
	}
	
	/**
	 * Data passes through the buffer, then the optional Deflater at best compression, then the
	 * cipher. The returned stream must be closed so that the deflater finishes and
	 * CipherOutputStream writes its final block.
	 */
	public static OutputStream openCipherOutputCompressed(OutputStream out, Cipher cipher, boolean compressed) {
		OutputStream out_1 = new CipherOutputStream(out, cipher);
		
		if(compressed) {
			Deflater def = new Deflater();
			def.setLevel(Deflater.BEST_COMPRESSION);
			out_1 = new DeflaterOutputStream(out_1, def);
		}
		
		return new BufferedOutputStream(out_1);
	}
	
	/**
	 * Returns true as soon as any line of /proc/mounts contains path as a plain substring; a
	 * missing /proc/mounts becomes a RuntimeException.
	 */
	private static boolean isMounted(String path) {
		Scanner scanner = null;
		try {
			try {
				scanner = new Scanner(new FileInputStream(new File("/proc/mounts")));
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}

			while (scanner.hasNextLine()) {
				if (scanner.nextLine().contains(path)) {
					return true;
				}
			}
			return false;

		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
	}
	
	/**
	 * Returns the default external storage. When useDownloadsDir is set, the public downloads
	 * directory is used as its path.
	 */
	@SuppressLint("NewApi")
	private static StorageInfo getDefaultStorage(boolean useDownloadsDir) {
		File storage = Environment.getExternalStorageDirectory();
		// When useDownloadsDir is set, the reported path is the Downloads directory, but the mount
		// check still uses the storage root.
		File storageForLibrary = useDownloadsDir ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) : storage;
		StorageInfo info = new StorageInfo(storageForLibrary.getPath());
		info.isDefault = true;
		info.isMounted = isMounted(storage.getPath());
		
		// API 9+: determine removability
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// Below API 9, isRemovable keeps the false value set by the constructor.
			info.isRemovable = Environment.isExternalStorageRemovable();
		}
		
		return info;
	}
	
	private static HashSet<StorageInfo> getFstabVolumes() {
		HashSet<StorageInfo> out = new HashSet<>();
		Scanner scanner = null;
		try {
			File fstab = null;
			int file_number = 0;
			// If no candidate exists, fstab ends as the last candidate, opening it throws
			// FileNotFoundException, and the result is an empty set.
			while (file_number < FSTAB_PATHS.length) {
				fstab = new File(FSTAB_PATHS[file_number]);
				if (fstab.exists()) {
					break;
				}
				 file_number++;
			}

			scanner = new Scanner(new FileInputStream(fstab));

			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				if (line.startsWith("dev_mount") || line.startsWith("fuse_mount")) {
					// The third whitespace-separated field is the mount point, for example
					// "dev_mount sdcard /mnt/sdcard auto" gives "/mnt/sdcard"; shorter lines are
					// skipped.
					String[] frpmParts = line.split("[\\s\\t]+");
					if (frpmParts.length > 2) {
						String path = frpmParts[2];
						StorageInfo info = new StorageInfo(path);
						info.isMounted = isMounted(path);
						out.add(info);
					}
				}
			}

		} catch (FileNotFoundException e) { 
			// No fstab file found

		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
		
		return out;
	}
	
	/** On API 9+, queries the storage manager's volume list via reflection. */
	@SuppressLint("NewApi")
	private static HashSet<StorageInfo> getReflectedVolumes(Context context) {
		HashSet<StorageInfo> out = new HashSet<>();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

			try {
				StorageManager mgr = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
				// getDeclaredMethod finds only methods declared on the exact runtime class, not
				// inherited ones.
				Method getVolumeList = mgr.getClass().getDeclaredMethod("getVolumeList");
				Object[] storageVolumes = (Object[]) getVolumeList.invoke(mgr, new Object[0]);

				for (Object volume : storageVolumes) {
					Method getPath = volume.getClass().getDeclaredMethod("getPath");
					Method isRemovable = volume.getClass().getDeclaredMethod("isRemovable");
					String path = (String) getPath.invoke(volume);
					StorageInfo info = new StorageInfo(path);
					
					info.isRemovable = (Boolean) isRemovable.invoke(volume);
					info.isMounted = isMounted(path);
					out.add(info);

				}
			} catch (ClassCastException e) {
				// After any caught failure the loop ends, and the volumes already added are still
				// returned.
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		
		return out;
	}
	
	/**
	 * Collects the default storage, the volumes reported by the storage manager and the
	 * volumes listed in vold.fstab.
	 */
	public static HashSet<StorageInfo> getStorageVolumes(Context context, boolean useDownloadsDir) {
		HashSet<StorageInfo> out = new HashSet<>();
		// The default entry is added first, and addAll never replaces an equal element, so a later
		// volume with the same path leaves isDefault true.
		out.add(getDefaultStorage(useDownloadsDir));

		out.addAll(getReflectedVolumes(context));
		
		out.addAll(getFstabVolumes());
		
		return out;
	}
	
	/**
	 * Returns null when the file cannot be opened.
	 */
	public static String readFile(File file) {
		try {
			return readStream(new FileInputStream(file));
		} catch (FileNotFoundException e) { }
		
		return null;
	}
	
	/**
	 * Returns 0 for a missing or empty file or for non-numeric content; for example, "42\n" is
	 * trimmed and parsed to 42.
	 */
	public static int readFileInt(File file) {
		String content = readFile(file);
		if (null == content) return 0;
		content = content.trim();
		int length = content.length();
		if (0 == length) return 0;
		
		int out = 0;
		
		try {
			out = Integer.parseInt(content);
		} catch (NumberFormatException e) { }
		
		return out;
	}
	
	public static String readStream(InputStream in) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		
		try {
			while (true) {
				String line = reader.readLine();
				if (null == line) break;
				// Every line, including the last, gets a trailing newline, so input "a\nb" returns
				// "a\nb\n".
				sb.append(line + "\n");
			}
			
		} catch (IOException e) {
			// After a read error the text read so far is returned, and the finally block still
			// closes in.
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return sb.toString();
	}
	
}
