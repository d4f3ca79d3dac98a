/*
 * Settings screen whose content comes from SettingsFragment. Without a root key the fragment loads
 * the new-data or old-data preference file, chosen by the StorageSettings flag, then
 * cc_preferences. It also wires several preferences to activities by intent. With a root key it
 * shows only that sub-screen, as SyncSettingActivity does with "data_sync". Value summaries are
 * bound for the listed keys, and the sync password is stored only in encrypted form.
 */
package com.zennolix.memotto.core.vc.etc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.zennolix.libs.app.BaseSettingsActivity;
import com.zennolix.libs0.lock.view.CCBlindActivity;
import com.zennolix.libs0.storage.io.StorageUtils;
import com.zennolix.memotto.drawable.MemottoAppBase;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.drawable.XmlResources;
import com.zennolix.memotto.storage.StorageSettings;

/**
 * The app's settings: the screen for the new or the old data (by the "switch to old data" flag),
 * followed by passcode, lock timer and language.
 */
public class SettingsActivity extends BaseSettingsActivity {

    @Override
    protected PreferenceFragmentCompat createPreferenceFragment() {
        return new SettingsFragment();
    }

    @Override
    protected String getSignOutMessage() {
        return getString(StringIds.msg_failed_to_sign_in);
    }

    /**
     * Shows all settings, or with the root key argument only that screen of preferences.xml
     * (SyncSettingActivity).
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        // Preferences whose summary shows their value
        private static final String[] SUMMARY_KEYS = {
                "use_google_drive", "sync_interval", "start_view", "photo_diary_style", "month_label",
                "temperature", "pictsize", "timeline_style", "fontsize_edit", "fontsize_list",
                "locktimer", "language"
        };

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // When a name is given, every preference is read and written in that
            // shared-preferences file instead of the default one.
            if (getPrefsName() != null) {
                getPreferenceManager().setSharedPreferencesName(getPrefsName());
            }
            Context context = getActivity();
            if (rootKey != null) {
                // Only the sub-screen named by rootKey is inflated from the new-data preference
                // file.
                setPreferencesFromResource(XmlResources.preferences, rootKey);
            } else {
                // The flag is the one MigrationActivity sets when the user picks migrated or
                // previous data.
                addPreferencesFromResource(new StorageSettings(context).isSwitchToOldData()
                        ? XmlResources.preferences_old : XmlResources.preferences);
                addPreferencesFromResource(XmlResources.cc_preferences);

                setIntent("data_sync", new Intent(context, SyncSettingActivity.class));
                setIntent("select_font", new Intent(context, FontsActivity.class));
                setIntent("export_and_import", new Intent(context, ExportImportActivity.class));
                setIntent("data_migration", new Intent(context, MigrationActivity.class));
                // The passcode entry opens the keypad in choose mode, which asks for a new
                // passcode twice.
                setIntent("password", new Intent(context, CCBlindActivity.class)
                        .putExtra(CCBlindActivity.EXTRA_CHOOSE, true));
            }

            // Keys missing from the loaded screens are skipped, so the list can cover both the
            // full and the sub-screen layouts.
            for (String key : SUMMARY_KEYS) {
                Preference preference = findPreference(key);
                if (preference != null) {
                    bindPreference(preference);
                }
            }

            // This lookup has no null check, so every screen this fragment loads must contain
            // "sync_password".
            EditTextPreference password = findPreference("sync_password");
            password.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(@NonNull EditText editText) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            });
            password.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    // The sync services read the password encrypted with the app's key, so only
                    // that form is stored (the preference itself keeps nothing).
                    MemottoAppBase app = (MemottoAppBase) preference.getContext().getApplicationContext();
                    // The value is encrypted with the app's cipher and stored as Base64 through
                    // StorageSettings; returning false makes the preference discard the plain
                    // text.
                    new StorageSettings(app).setSyncPassword(
                            StorageUtils.encryptToBase64(app.getEncryptCipher(), value.toString()));
                    return false;
                }
            });
        }

        /**
         * Preferences absent from the loaded screens are skipped without error.
         */
        private void setIntent(String key, Intent intent) {
            Preference preference = findPreference(key);
            if (preference != null) {
                preference.setIntent(intent);
            }
        }
    }
}
