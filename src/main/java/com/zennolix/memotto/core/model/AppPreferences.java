/*
 * Reads and writes the app's settings in the SharedPreferences supplied by the base store. Each
 * setter writes one key and commits it. View choices are stored as names and turned back into view
 * ids on read. Font sizes are stored as text and read as floats, with NaN standing for "not set".
 * The start view falls back to the last saved view.
 */
package com.zennolix.memotto.core.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import app.helper.SettingsStore;
import com.zennolix.memotto.drawable.IdResources;

public class AppPreferences extends SettingsStore {
    public AppPreferences(Context context) {
        super(context);
    }

    /**
     * Font sizes are kept as strings. A missing key reads as "default", so it, the literal
     * "default" and any unparsable text all give NaN. Callers must test with Float.isNaN, not ==.
     * For example "14.5" gives 14.5f and "abc" gives NaN.
     */
    private float readFloatPref(String str) {
        String string = getPreferences().getString(str, "default");
        if (string.equals("default")) {
            return Float.NaN;
        }
        try {
            return Float.parseFloat(string);
        } catch (NumberFormatException unused) {
            return Float.NaN;
        }
    }

    public void setFontId(int i) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putInt("font_id", i);
        // commit blocks until the value is written, unlike apply, and its success flag is ignored
        // here.
        edit.commit();
    }

    /**
     * Turns a view id into its stored name. Any id not matched, including IdResources.timeline, is
     * stored as "timeline", which getLastView maps back to the timeline id.
     */
    public void setLastView(int i) {
        SharedPreferences.Editor edit = getPreferences().edit();
        if (i == IdResources.calendar) {
            edit.putString("last_view", "calendar");
        } else if (i == IdResources.gallery) {
            edit.putString("last_view", "gallery");
        } else if (i == IdResources.timeline_yearly) {
            edit.putString("last_view", "timeline_yearly");
        } else if (i == IdResources.timeline_monthly) {
            edit.putString("last_view", "timeline_monthly");
        } else {
            edit.putString("last_view", "timeline");
        }
        edit.commit();
    }

    public void setFontName(String str) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("font_name", str);
        edit.commit();
    }

    /**
     * Ads depend only on the subscription state from the base store; no separate setting exists.
     */
    public boolean isAdsEnabled() {
        return !isSubscribed();
    }

    /**
     * Each display flag has its own default when never set: the extra save button is off, and
     * location, mood, page scroll and time are on.
     */
    public boolean isShowExtraSaveButton() {
        return getPreferences().getBoolean("show_extra_save_button", false);
    }

    public boolean isShowLocation() {
        return getPreferences().getBoolean("show_location", true);
    }

    public boolean isShowMood() {
        return getPreferences().getBoolean("show_mood", true);
    }

    public boolean isShowPageScrollButton() {
        return getPreferences().getBoolean("show_page_scroll_button", true);
    }

    public boolean isShowTime() {
        return getPreferences().getBoolean("show_time", true);
    }

    /**
     * Returns an empty string when no pass code has been saved; the same holds for the export
     * path.
     */
    public String getExportPassCode() {
        return getPreferences().getString("keyExportPassCode", "");
    }

    public String getExportPath() {
        return getPreferences().getString("keyExportPath", "");
    }

    /**
     * Returns 0 when unset, and FontManager.getFontById treats id 0 as the built-in default font.
     */
    public int getFontId() {
        return getPreferences().getInt("font_id", 0);
    }

    public float getEditFontSize() {
        return readFloatPref("fontsize_edit");
    }

    public float getListFontSize() {
        return readFloatPref("fontsize_list");
    }

    /**
     * Reverses setLastView. A missing or unknown name falls back to the timeline id.
     */
    public int getLastView() {
        String string = getPreferences().getString("last_view", "timeline");
        if (string.equals("calendar")) {
            return IdResources.calendar;
        }
        if (string.equals("gallery")) {
            return IdResources.gallery;
        }
        if (string.equals("timeline_yearly")) {
            return IdResources.timeline_yearly;
        }
        if (string.equals("timeline_monthly")) {
            return IdResources.timeline_monthly;
        }
        return IdResources.timeline;
    }

    /**
     * "style-en" gives 1, "style-ja" gives 2, and anything else, including the default "default",
     * gives 0.
     */
    public int getMonthLabelStyle() {
        String string = getPreferences().getString("month_label", "default");
        if (string.equals("style-en")) {
            return 1;
        }
        return string.equals("style-ja") ? 2 : 0;
    }

    /**
     * Only "grid" gives 1; the default "auto_frame" and any other value give 0.
     */
    public int getPhotoDiaryStyle() {
        return getPreferences().getString("photo_diary_style", "auto_frame").equals("grid") ? 1 : 0;
    }

    public String getPictSize() {
        return getPreferences().getString("pictsize", "M");
    }

    /**
     * Only the four names checked here pick a view directly. "last_view", the default and any
     * other value defer to getLastView, so with no start_view saved the app opens on the last
     * saved view.
     */
    public int getStartView() {
        String string = getPreferences().getString("start_view", "last_view");
        if (string.equals("calendar")) {
            return IdResources.calendar;
        }
        if (string.equals("gallery")) {
            return IdResources.gallery;
        }
        if (string.equals("timeline_yearly")) {
            return IdResources.timeline_yearly;
        }
        if (string.equals("timeline_monthly")) {
            return IdResources.timeline_monthly;
        }
        return getLastView();
    }

    public String getTemperatureUnit() {
        return getPreferences().getString("temperature", "C");
    }

    /**
     * Only "fixed_row" gives 1; the default "card" and any other value give 0.
     */
    public int getTimelineStyle() {
        return getPreferences().getString("timeline_style", "card").equals("fixed_row") ? 1 : 0;
    }

    /**
     * An empty stored string means no URI was saved, so the method returns null rather than an
     * empty Uri.
     */
    public Uri getExtSdcardUri() {
        String string = getPreferences().getString("uri_extsdcard", "");
        if (string.equals("")) {
            return null;
        }
        return Uri.parse(string);
    }

    public boolean isUseDownloadFolder() {
        return getPreferences().getBoolean("use_download_folder", false);
    }

    public boolean isUseImgCache() {
        return getPreferences().getBoolean("use_img_cache", false);
    }

    public void setExportPassCode(String str) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("keyExportPassCode", str);
        edit.commit();
    }

    public void setUseDownloadFolder(boolean z) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("use_download_folder", z);
        edit.commit();
    }

    /**
     * uri must be non-null. Its string form is stored here and parsed back by getExtSdcardUri.
     */
    public void setExtSdcardUri(Uri uri) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("uri_extsdcard", uri.toString());
        edit.commit();
    }

    public void setExportPath(String str) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("keyExportPath", str);
        edit.commit();
    }
}
