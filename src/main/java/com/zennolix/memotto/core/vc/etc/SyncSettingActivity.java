package com.zennolix.memotto.core.vc.etc;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.zennolix.libs.app.BaseSettingsActivity;
import com.zennolix.memotto.drawable.StringIds;

/**
 * The data sync settings alone (Google Drive, sync password, Wi-Fi only, interval): the "data_sync"
 * screen of preferences.xml.
 */
public class SyncSettingActivity extends BaseSettingsActivity {

    @Override
    protected PreferenceFragmentCompat createPreferenceFragment() {
        PreferenceFragmentCompat fragment = new SettingsActivity.SettingsFragment();
        Bundle args = new Bundle();
        // With this root key, SettingsFragment inflates only the "data_sync" screen and sets up no
        // screen intents.
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, "data_sync");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getSignOutMessage() {
        // The same message as in SettingsActivity.
        return getString(StringIds.msg_failed_to_sign_in);
    }
}
