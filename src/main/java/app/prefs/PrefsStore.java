/*
 * Typed getters and setters over SharedPreferences for the Google account, Drive use, the pass key
 * and sync settings. Every access goes through getPrefs. It uses the file named by the static
 * setPrefsName, or the default preferences when no name was set, so a new name affects all
 * instances from their next call. Writes use apply, which commits in the background. Methods that
 * write several keys use one editor, so the keys are saved together. Each read supplies its own
 * default, such as "" or null for strings and false for most booleans.
 */
package app.prefs;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;

import java.util.Locale;

public class PrefsStore {

    private Context context;

    /**
     * Static, so it is shared by every instance; null selects the default preferences.
     */
    private static String prefsName;

    public PrefsStore(Context context) {
        this.context = context;
    }

    public static void setPrefsName(String prefsName) {
        PrefsStore.prefsName = prefsName;
    }

    /**
     * Registers on whichever file getPrefs picks at this moment; a later setPrefsName does not
     * move the listener.
     */
    public void registerListener(OnSharedPreferenceChangeListener listener) {
        getPrefs().registerOnSharedPreferenceChangeListener(listener);
    }

    protected void putBoolean(String key, boolean value) {
        Editor editor = getPrefs().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    protected void putString(String key, String value) {
        Editor editor = getPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }

    protected Context getContext() {
        return context;
    }

    public String getDisplayName() {
        return getString("display_name", "");
    }

    public String getGoogleAccount() {
        return getString("google_account", "");
    }

    public String getMetaFileId() {
        return getString("meta_file_id", null);
    }

    protected SharedPreferences getPrefs() {
        SharedPreferences prefs;
        if (prefsName != null) {
            // Mode 0 is Context.MODE_PRIVATE.
            prefs = getContext().getSharedPreferences(prefsName, 0);
        } else {
            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        }
        return prefs;
    }

    public String getPassKey() {
        return getString("prop_pass_key", "");
    }

    public String getPassKeyChecksum() {
        return getString("prop_pass_key_checksum", "");
    }

    /**
     * RTC_WAKEUP alarms wake the device, while RTC alarms wait until it is awake.
     */
    public int getSyncWakeupType() {
        if (getBoolean("wakeup_on_sync", false)) {
            return AlarmManager.RTC_WAKEUP;
        } else {
            return AlarmManager.RTC;
        }
    }

    public String getSyncDevUuid() {
        return getString("sync_dev_uuid", "");
    }

    /**
     * The interval is stored as a string of minutes and rounded up to the next AlarmManager
     * constant. For example, 10 gives fifteen minutes, 45 gives an hour, 100 gives half a day and
     * 1000 gives a day. Zero and negative values give fifteen minutes, and text that is not a
     * number makes Integer.valueOf throw NumberFormatException.
     */
    public long getSyncIntervalMillis() {
        int min = Integer.valueOf(getString("sync_interval", "60"));
        if (min <= 15) {
            return AlarmManager.INTERVAL_FIFTEEN_MINUTES;
        } else if (min <= 30) {
            return AlarmManager.INTERVAL_HALF_HOUR;
        } else if (min <= 60) {
            return AlarmManager.INTERVAL_HOUR;
        } else if (min <= 720) {
            return AlarmManager.INTERVAL_HALF_DAY;
        } else {
            return AlarmManager.INTERVAL_DAY;
        }
    }

    public int getSyncRepoRev() {
        // Read with getInt, so the key must hold an int as written by setSyncRepoRev; a value of
        // another type makes SharedPreferences throw ClassCastException.
        return getInt("sync_repo_rev", 0);
    }

    public String getSyncRepoUuid() {
        return getString("sync_repo_uuid", "");
    }

    public boolean isDrivePermissionGranted() {
        return getBoolean("google_drive_scope_permission", false);
    }

    public boolean isPasswordSaved() {
        return getBoolean("save_password", false);
    }

    public boolean isSyncOnlyWifi() {
        // This is the one boolean here that defaults to true, so sync is limited to Wi-Fi until
        // the user turns that off.
        return getBoolean("sync_only_wifi_connected", true);
    }

    public boolean isUsingGoogleDrive() {
        return getBoolean("use_google_drive", false);
    }

    public void setPassKeyChecksum(String passKeyChecksum) {
        putString("prop_pass_key_checksum", passKeyChecksum);
    }

    public void setSyncDevUuid(String value) {
        Editor editor = getPrefs().edit();
        editor.putString("sync_dev_uuid", value);
        editor.apply();
    }

    public void setSyncRepoUuid(String value) {
        Editor editor = getPrefs().edit();
        editor.putString("sync_repo_uuid", value);
        editor.apply();
    }

    /**
     * An absent key or "default" follows the device locale. Any other value is used as a language
     * code, so "fr" gives new Locale("fr").
     */
    public Locale getLanguageLocale() {
        String language = getPrefs().getString("language", "default");

        if (language.equals("default")) {
            return Locale.getDefault();
        } else {
            return new Locale(language);
        }
    }

    protected boolean getBoolean(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    protected String getString(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    /**
     * Clears only the use flag; the account and permission keys keep their values.
     */
    public void disableGoogleDrive() {
        Editor editor = getPrefs().edit();
        editor.putBoolean("use_google_drive", false);
        editor.apply();
    }

    public String getAppFolderFileId() {
        return getString("app_folder_file_id", null);
    }

    public void setPassKey(String passKey) {
        putString("prop_pass_key", passKey);
    }

    protected int getInt(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    public void setDrivePermission(boolean drivePermissionGranted) {
        putBoolean("google_drive_scope_permission", drivePermissionGranted);
    }

    /**
     * Both keys are written in one editor, so they are saved together.
     */
    public void setGoogleAccount(String email, String displayName) {
        Editor editor = getPrefs().edit();
        editor.putString("google_account", email);
        editor.putString("display_name", displayName);
        editor.apply();
    }

    /**
     * Sets the keys to "" rather than removing them, which matches the defaults their getters
     * return.
     */
    public void clearGoogleAccount() {
        Editor editor = getPrefs().edit();
        editor.putString("google_account", "");
        editor.putString("display_name", "");
        editor.apply();
    }

    public void setMetaFileId(String metaFileId) {
        putString("meta_file_id", metaFileId);
    }

    public void setSyncRepoRev(final int syncRepoRev) {
        Editor editor = getPrefs().edit();
        editor.putInt("sync_repo_rev", syncRepoRev);
        editor.apply();
    }

    public void setAppFolderFileId(String appFolderFileId) {
        putString("app_folder_file_id", appFolderFileId);
    }
}
