/*
 * Abstract settings screen that hosts a preference fragment supplied by a subclass and links its
 * use_google_drive switch to Google Sign-In. Turning the switch on starts the sign-in screen. A
 * good result saves the account, grants the drive permission and looks for a named file in the
 * Drive root. A cancel, a failure or turning the switch off clears the account, unchecks the
 * switch and shows the subclass's sign-out message. The switch listener is registered only between
 * onResume and onPause, and onStart refreshes the switch summary. When the static prefsName is
 * set, it selects a named preferences file instead of the default one.
 */
package com.zennolix.libs.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import app.cloud.DriveFileLookup;
import app.prefs.PrefsStore;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zennolix.memotto.storage.StorageSettings;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

abstract public class BaseSettingsActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Shared by every instance and by the static bindPreference. Null means the default shared
     * preferences.
     */
    private static String prefsName = null;
    /**
     * Created in onCreate. getDrivePreference looks the switch up here, so the account helpers
     * expect the fragment to have created its preferences.
     */
    private PreferenceFragmentCompat settingsFragment;
    /**
     * Sets each preference's summary to its value and returns true so the value is saved. The
     * Drive switch gets no value summary. A list shows the label of the chosen entry, or nothing
     * if the value is not among its values. Any other preference shows the raw string. For
     * example, a list with values {"15","60"} and entries {"15 min","1 hour"} given "60" finds
     * index 1 and shows "1 hour".
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if ("use_google_drive".equals(preference.getKey())) {
                preference.setSummary((CharSequence) null);

            } else if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);
            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };
    public static void setPrefsName(String name) {
        prefsName = name;
    }
    protected static String getPrefsName() {
        return prefsName;
    }
    private void uncheckDrive() {
        getDrivePreference().setChecked(false);
    }
    private void clearAccount() {
        PrefsStore store = new PrefsStore(this);
        store.disableGoogleDrive();
        store.clearGoogleAccount();
    }
    /**
     * Only logs whether the file was found. If Drive access needs the user's consent, the consent
     * screen is started with request code 9001, so its result is handled in onActivityResult like
     * a sign-in.
     */
    private void lookupMemottoFile() {
        DriveFileLookup.find(this, "root", "com.zennolix.Memotto", new DriveFileLookup.DriveFileCallback() {
            @Override
            public void onFileFound(String id) {
                Log.d("BaseSettingsActivity", "com.zennolix.Memotto fileId: " + id);
            }

            @Override
            public void failed(Exception e) {
                if (e instanceof UserRecoverableAuthIOException) {
                    UserRecoverableAuthIOException uae = (UserRecoverableAuthIOException) e;
                    startActivityForResult(uae.getIntent(), 9001);
                }
            }

            @Override
            public void onNotFound() {
                Log.d("BaseSettingsActivity", "com.zennolix.Memotto not found");
            }
        });
    }

    /**
     * Asks for the e-mail, the account id and the full Drive scope. Sign-in and sign-out build
     * their clients with these same options.
     */
    private GoogleSignInClient buildSignInClient(){
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestId()
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive"))
                        .build();

        return GoogleSignIn.getClient(this, signInOptions);
    }
    private TwoStatePreference getDrivePreference() {
        return (TwoStatePreference) settingsFragment.findPreference("use_google_drive");
    }
    private void startSignIn() {
        Log.d("BaseSettingsActivity", "Requesting sign-in");
        GoogleSignInClient client = buildSignInClient();
        Intent intent = client.getSignInIntent();
        startActivityForResult(intent, 9001);
    }
    /**
     * The completion listener runs whether sign-out succeeded or failed, and in both cases clears
     * the account through updateAccount(null).
     */
    private void startSignOut() {
        Log.d("BaseSettingsActivity", "Requesting sign-out");
        GoogleSignInClient client = buildSignInClient();
        client.signOut()
                .addOnCompleteListener(
                        this,
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                updateAccount(null);
                            }
                        });
    }

    /**
     * Chooses the same file as bindPreference: the named file when prefsName is set, otherwise the
     * default one.
     */
    protected SharedPreferences getSettingsPrefs() {
        return prefsName != null
                ? getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                : PreferenceManager.getDefaultSharedPreferences(this);
    }
    /**
     * The fragment must contain a TwoStatePreference keyed use_google_drive, because
     * getDrivePreference casts to that type and uses it.
     */
    abstract protected PreferenceFragmentCompat createPreferenceFragment();
    /**
     * Text of the Snackbar shown each time the account is cleared.
     */
    abstract protected String getSignOutMessage();
    /**
     * Request code 9001 serves both the sign-in screen and the Drive consent screen. Only
     * RESULT_OK with data is parsed, and anything else clears the account.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BaseSettingsActivity", "onActivityResult()");

        if (requestCode == 9001) {
            if (resultCode == RESULT_OK && data != null) {
                handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
            } else {
                Log.w("BaseSettingsActivity", "SignIn canceled");
                updateAccount(null);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * Replacing the content view makes the new fragment fill the whole window.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        settingsFragment = createPreferenceFragment();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(android.R.id.content, settingsFragment);
        ft.commit();
    }

    /**
     * The up arrow enabled in onCreate just finishes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Listening only while resumed means preference changes made while the screen is hidden do
        // not start sign-in or sign-out.
        getSettingsPrefs().unregisterOnSharedPreferenceChangeListener(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        getSettingsPrefs().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Reacts only to the Drive switch and reads its new state through PrefsStore.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("use_google_drive".equals(key)) {
            PrefsStore store = new PrefsStore(this);
            if (store.isUsingGoogleDrive()) {
                startSignIn();
            } else {
                startSignOut();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Showing the last signed-in account on each start; without one only the summary says so,
        // as the start on return from the sign-in screen comes before its result.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null) {
            updateAccount(account);
        } else {
            updateAccountSummary(false);
        }
    }

    /**
     * Attaches the shared summary listener and runs it once with the stored value, so the summary
     * is correct before any change. Values are read with getString, defaulting to "", so every
     * bound preference other than the Drive switch must be stored as a string. The switch is
     * stored as a boolean, which getString cannot read, so it gets "" instead.
     */
    protected static void bindPreference(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryUpdater);

        String key = preference.getKey();
        String value =  "use_google_drive".equals(key)
                ? ""
                : (prefsName != null
                ? preference.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                : PreferenceManager.getDefaultSharedPreferences(preference.getContext())).getString(key, "");

        summaryUpdater.onPreferenceChange(preference, value);
    }
    /**
     * getResult throws ApiException when sign-in failed. Success saves the account and grants the
     * drive permission; failure clears the account and revokes it.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        // StorageSettings is used as the store here, unlike the plain PrefsStore used elsewhere in
        // this class.
        PrefsStore store = new StorageSettings(this);
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            updateAccount(account);
            store.setDrivePermission(true);
        } catch (ApiException e) {
            Log.w("BaseSettingsActivity", "signInResult:failed code=" + e.getStatusCode());
            updateAccount(null);
            store.setDrivePermission(false);
        }
    }
    /**
     * saveAccount runs before updateAccountSummary because the summary reads the display name back
     * from PrefsStore. With null, the switch is unchecked, the Drive flag and account are cleared,
     * and the summary shows "not signed in".
     */
    private void updateAccount(GoogleSignInAccount account) {
        if (account != null) {
            saveAccount(account.getEmail(), account.getDisplayName());

            updateAccountSummary(true);

            lookupMemottoFile();

        } else {
            uncheckDrive();
            clearAccount();
            updateAccountSummary(false);

            View myView = findViewById(android.R.id.content);
            Snackbar.make(myView, getSignOutMessage(), Snackbar.LENGTH_LONG).show();
        }
    }
    private void saveAccount(String account, String displayName) {
        PrefsStore store = new PrefsStore(this);
        store.setGoogleAccount(account, displayName);
    }
    private void updateAccountSummary(boolean on) {
        Log.d("BaseSettingsActivity", "updateAccountSummary():" + on);
        String summary = on
                ? new PrefsStore(this).getDisplayName()
                : "not signed in";
        getDrivePreference().setSummary(summary);
    }
}
