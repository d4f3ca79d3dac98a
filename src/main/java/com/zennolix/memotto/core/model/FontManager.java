/*
 * Manages downloadable fonts. The catalog is JSON text saved under "fontlist" in KeyValueStore.
 * Each font's files live in the app's external Downloads directory as font<id>.ttf and
 * font<id>.ver. loadFontList parses the catalog into FontInfo objects, markInstalledFonts fills in
 * size and installed version from the files, and getFontStatusText turns that into a label.
 * Fetched archives are unpacked by the zip or lzh extractor, which copy the entry at the font's
 * entry path into a destination file. Id 0 stands for the built-in default font, which has no
 * catalog entry.
 */
package com.zennolix.memotto.core.model;

import com.zennolix.memotto.drawable.StringIds;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.zennolix.libs0.storage.io.StorageUtils;
import com.zennolix.memotto.model.FontInfo;
import com.zennolix.memotto.app.model.entry.Setting;

import lib.archive.lzh.LzhEntry;
import lib.archive.lzh.LzhFile;

public class FontManager {
    Context context;

    public FontManager(Context context) {
        this.context = context;
    }

    private String getResString(int id) {
        return context.getString(id);
    }

    /**
     * Id 0 is reserved for this font, and getFontStatusText gives it an empty label.
     */
    public FontInfo getDefaultFont() {
        return new FontInfo(0, getResString(StringIds.default_font_name), getResString(StringIds.default_publisher_name));
    }

    /**
     * Returns an empty list when no catalog has been saved.
     */
    public ArrayList<FontInfo> loadFontList() {
        Setting record = KeyValueStore.loadRecord(getContentResolver(), "fontlist");
        return (record != null) ? parseFontList(record.getValue()) : new ArrayList<>();
    }

    /**
     * Reloads and reparses the catalog on every call. Returns null for an id that is neither 0 nor
     * listed.
     */
    public FontInfo getFontById(int i) {
        if (i == 0) {
            return getDefaultFont();
        }
        ArrayList<FontInfo> fonts = loadFontList();
        for (FontInfo next : fonts) {
            if (i == next.getId()) {
                return next;
            }
        }
        return null;
    }

    public File getVersionFile(int i) {
        return getDownloadFile(getFontFileName(i, ".ver"));
    }

    private Context getContext() {
        return this.context;
    }

    /**
     * A font counts as installed only when both its .ttf and .ver files exist and the version read
     * is nonzero; size and installed version (order) are set only then and are otherwise left as
     * they were.
     */
    public void markInstalledFonts(ArrayList<FontInfo> list) {
        File externalFilesDir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        for (FontInfo next : list) {
            String baseName = "font" + next.getId();
            File fontFile = new File(externalFilesDir, baseName + ".ttf");
            File versionFile = new File(externalFilesDir, baseName + ".ver");
            if (fontFile.exists() && versionFile.exists()) {
                int version = StorageUtils.readFileInt(versionFile);
                if (version != 0) {
                    next.setSize(fontFile.length());
                    next.setOrder(version);
                }
            }
        }
    }

    private ContentResolver getContentResolver() {
        return this.context.getContentResolver();
    }

    /**
     * Expects {"size": n, "fonts": [...]}, with each entry holding id, title, publisher, url,
     * download, comptype, path and ver. The loop runs to size, not to the array length. On any
     * JSONException, such as a missing key or a size larger than the array, the fonts parsed so
     * far are returned. Bad text therefore gives a short or empty list, not an error.
     */
    private ArrayList<FontInfo> parseFontList(String json) {
        ArrayList<FontInfo> fonts = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(json);
            int size = root.getInt("size");
            JSONArray entries = root.getJSONArray("fonts");
            for (int i = 0; i < size; i++) {
                JSONObject entry = entries.getJSONObject(i);
                fonts.add(new FontInfo(entry.getInt("id"), entry.getString("title"), entry.getString("publisher"), entry.getString("url"), entry.getString("download"), entry.getString("comptype"), entry.getString("path"), entry.getInt("ver")));
            }
        } catch (JSONException unused) {
        }
        return fonts;
    }

    public File getFontFile(int i) {
        return getDownloadFile(getFontFileName(i, ".ttf"));
    }

    // Copies the font's entry out of a zip archive into the destination file.
    public boolean extractFontFromZip(FontInfo font, File archive, File dest) {
        // Declared outside the try so the finally block can close whatever was opened before a
        // failure.
        ZipFile zipFile = null;
        InputStream inputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            zipFile = new ZipFile(archive);
            // An archive without the font's entry returns false, and the destination file is not
            // created.
            ZipEntry entry = zipFile.getEntry(font.getEntryPath());
            if (entry == null) {
                return false;
            }
            inputStream = zipFile.getInputStream(entry);
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(dest));
            byte[] buffer = new byte[1024];
            while (true) {
                int read = inputStream.read(buffer);
                if (read < 0) {
                    break;
                }
                bufferedOutputStream.write(buffer, 0, read);
            }
            // Closing here flushes the buffered bytes before success is reported. The second close
            // in finally has no effect on an already closed stream.
            inputStream.close();
            bufferedOutputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException unused) {
            }
        }
    }

    /**
     * Stores the text unchecked. It is parsed only by loadFontList, so bad JSON shows up there as
     * a short or empty list.
     */
    public void saveFontList(String str) {
        KeyValueStore.saveRecord(getContentResolver(), "fontlist", str);
    }

    /**
     * Hands the uri to whichever app handles ACTION_VIEW.
     */
    public void openInBrowser(Uri uri) {
        getContext().startActivity(new Intent("android.intent.action.VIEW", uri));
    }

    /**
     * Deleting the .ver file alone is enough for markInstalledFonts to stop counting the font as
     * installed.
     */
    public void deleteFont(int i) {
        File fontFile = getFontFile(i);
        if (fontFile.exists()) {
            fontFile.delete();
        }
        File versionFile = getVersionFile(i);
        if (versionFile.exists()) {
            versionFile.delete();
        }
    }

    // Copies the font's entry out of an lzh archive into the destination file.
    public boolean extractFontFromLzh(FontInfo font, File archive, File dest) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        LzhFile lzhFile = null;
        try {
            lzhFile = new LzhFile(archive);
            // Walks all entries; the built text is not used.
            Iterator iterator = lzhFile.entries();
            while (iterator.hasNext()) {
                String str = "** lzh entry:" + (LzhEntry) iterator.next();
            }
            // The entry is looked up by the font's entry path; an archive without it returns false,
            // as the zip case does.
            LzhEntry entry = lzhFile.getEntry(font.getEntryPath());
            if (entry == null) {
                return false;
            }
            inputStream = lzhFile.getInputStream(entry);
            outputStream = new BufferedOutputStream(new FileOutputStream(dest));
            byte[] buffer = new byte[1024];
            while (true) {
                int read = inputStream.read(buffer);
                if (read < 0) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
            inputStream.close();
            outputStream.close();
            return true;
        } catch (IOException e) {
            // Unlike the zip extractor, I/O errors here return false without printing a stack
            // trace.
            return false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (lzhFile != null) {
                    lzhFile.close();
                }
            } catch (IOException unused) {
            }
        }
    }

    private File getDownloadFile(String str) {
        return new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), str);
    }

    /**
     * Gives an empty text for the default font. When an installed version was recorded, it gives
     * the installed label with the formatted size. Otherwise it gives the not-installed label.
     */
    public String getFontStatusText(FontInfo font) {
        return font.getId() == 0 ? "" : font.hasOrder() ? getFormattedString(StringIds.fmt_font_installed, formatSize(font.getSize())) : getResString(StringIds.fmt_font_not_installed);
    }

    /**
     * Uses decimal steps of 1000, and values exactly at a step stay in the smaller unit. For
     * example 1500000 gives "1.5MB", 2048 gives "2KB" (2.048 rounded to one decimal, trailing zero
     * dropped), and 1000 gives "1,000B".
     */
    public String formatSize(double d) {
        String str;
        DecimalFormat decimalFormat = new DecimalFormat("#,###.#");
        if (d > 1000000.0d) {
            d /= 1000000.0d;
            str = "MB";
        } else if (d > 1000.0d) {
            d /= 1000.0d;
            str = "KB";
        } else {
            str = "B";
        }
        return decimalFormat.format(d) + str;
    }

    private String getFormattedString(int i, Object... args) {
        return this.context.getString(i, args);
    }

    /**
     * For example id 7 with ".ttf" gives "font7.ttf". markInstalledFonts builds the same names
     * itself, so both must stay in step.
     */
    private String getFontFileName(int i, String str) {
        return "font" + i + str;
    }
}
