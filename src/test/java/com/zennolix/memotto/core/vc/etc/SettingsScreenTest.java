/*
 * Drives the main and settings screens under Robolectric and checks that saved options change what
 * those screens show. Options are written straight into the "preferences" shared preferences, or
 * set by tapping a preference and its dialog. The effect is then checked on a list row or header
 * built fresh by DiaryCursorAdapter over the diary table. The helpers idle the main looper before
 * each lookup, so pending fragment transactions and click handlers have run first. A chosen
 * language also changes the JVM default locale, so the locale is restored after each test.
 */
package com.zennolix.memotto.core.vc.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import com.zennolix.libs0.lock.view.CCBlindActivity;
import com.zennolix.memotto.core.content.ContentRepository;
import com.zennolix.memotto.core.content.MemottoProvider.Table;
import com.zennolix.memotto.core.vc.list.DiaryCursorAdapter;
import com.zennolix.memotto.core.vc.list.MainActivity;
import com.zennolix.memotto.drawable.ArrayResources;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.storage.diary.DiaryEntry;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The drawer's Settings entry opens the settings, whose entries open their screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Captured when JUnit creates the instance for a test, before any test code can change the
     * default.
     */
    private final Locale systemLocale = Locale.getDefault();

    /** A chosen language also becomes the process default; give the next test the system's back. */
    @After
    public void restoreLocale() {
        // Without this, a Japanese default set by one test would format dates and times in every
        // later test.
        Locale.setDefault(systemLocale);
    }

    @Test
    public void chosenLanguageAppliesToTheScreensAndTheirTimeFormat() {
        // Saved before the activity is built, so the list has exactly one row.
        saveEntryAt15h05();
        // commit() writes synchronously, so MainActivity already sees the language while it is
        // being created.
        prefs().edit().putString("language", "ja").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("ja", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        String time = ((TextView) firstRow(main).findViewById(IdResources.time)).getText().toString();
        // The actual text is the failure message; the test expects this marker in a
        // Japanese-formatted time for 15:05.
        assertTrue(time, time.contains("午後"));
    }

    @Test
    public void displayOptionsChangeTheListRows() {
        saveEntryAt15h05();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View row = firstRow(main);
        // Under the default options each row is a card whose root is a FrameLayout.
        assertTrue(row instanceof FrameLayout); // card
        assertEquals(View.VISIBLE, row.findViewById(IdResources.time).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(IdResources.mood).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(IdResources.location).getVisibility());

        // These options are written directly; only the timeline style goes through its dialog, to
        // check that the dialog itself stores the value.
        prefs().edit().putBoolean("show_time", false).putBoolean("show_mood", false).putBoolean("show_location", false)
                .putString("month_label", "style-en").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AlertDialog dialog = openDialog(preferences(settings), "timeline_style");
        // Position 0 with a null view and id 0, the same call a tap on the first item makes.
        dialog.getListView().performItemClick(null, 0, 0); // "List", as a user taps it
        // Runs the queued click handling, so the choice is stored before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fixed_row", prefs().getString("timeline_style", null));
        // main is not recreated; a new adapter binds a new row, so it reflects the options as they
        // are now.
        row = firstRow(main);
        assertTrue(row instanceof LinearLayout); // fixed row
        assertEquals(View.GONE, row.findViewById(IdResources.time).getVisibility());
        assertEquals(View.GONE, row.findViewById(IdResources.mood).getVisibility());
        assertEquals(View.GONE, row.findViewById(IdResources.location).getVisibility());
        try (Cursor c = main.getContentResolver().query(Table.DIARY.contentUri, null, null, null, null)) {
            DiaryCursorAdapter adapter = new DiaryCursorAdapter(main, c);
            // Position 0 is the March 2024 entry; the English month labels are zero-based, so
            // index 2 gives March and the header is expected to read 2024 with that label.
            TextView header = adapter.getHeaderView(0, null, new FrameLayout(main)).findViewById(IdResources.header);
            assertEquals(main.getString(StringIds.fmt_year_month_en, 2024, main.getResources().getStringArray(ArrayResources.month_label_en)[2]),
                    header.getText().toString());
        }
    }

    @Test
    public void drawerSettingsOpensSettingsWhoseEntriesOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starts queued during setup would otherwise be returned before the one from the drawer
        // tap.
        shadowOf(main).clearNextStartedActivities(); // migration check, storage permission request
        ((ListView) main.findViewById(IdResources.left_drawer_list)).performItemClick(null, 7, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());

        // Builds the settings screen from the very intent the drawer produced.
        PreferenceFragmentCompat fragment = preferences(Robolectric.buildActivity(SettingsActivity.class, open).setup().get());
        SettingsActivity settings = (SettingsActivity) fragment.getActivity();
        // keys and screens are parallel arrays: index i pairs a preference with the activity it
        // must start, so both must keep the same length and order.
        String[] keys = {"export_and_import", "data_migration", "select_font", "data_sync", "password"};
        Class<?>[] screens = {ExportImportActivity.class, MigrationActivity.class, FontsActivity.class, SyncSettingActivity.class,
                CCBlindActivity.class};
        for (int i = 0; i < keys.length; i++) {
            fragment.findPreference(keys[i]).performClick();
            // Each call removes one queued intent, so every round sees only the intent from its
            // own click.
            Intent next = shadowOf(settings).getNextStartedActivity();
            assertEquals(keys[i], screens[i].getName(), next.getComponent().getClassName());
            // Setting up each screen with the intent it was given checks that it starts; the
            // controller is not kept.
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The preference screen that a settings activity shows. */
    public static PreferenceFragmentCompat preferences(FragmentActivity settings) {
        // Pending fragment transactions run first, otherwise the fragment may not be attached yet.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragmentCompat) {
                return (PreferenceFragmentCompat) f;
            }
        }
        // Returns null when no attached fragment is a PreferenceFragmentCompat.
        return null;
    }

    /** Taps a preference as a user does and returns the dialog it opens. */
    public static AlertDialog openDialog(PreferenceFragmentCompat fragment, String key) {
        // An unknown key makes findPreference return null, so this call throws.
        fragment.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the most recent dialog shown by any code, and the cast fails if it is not an
        // androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static android.content.SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the tests rely on the app reading its options from this file
        // name.
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0);
    }

    private static void saveEntryAt15h05() {
        ContentRepository repo = new ContentRepository(RuntimeEnvironment.getApplication());
        DiaryEntry diary = repo.createDiary();
        Calendar at = Calendar.getInstance();
        // Local time on 3 March 2024 at 15:05:00; the milliseconds stay as getInstance left them.
        at.set(2024, Calendar.MARCH, 3, 15, 5, 0);
        diary.setTime(at.getTimeInMillis());
        diary.setBody("by the river");
        diary.setLocation("Kyoto");
        diary.setMood(1);
        // Saved with a null first argument and an empty list.
        repo.saveDiary(null, diary, new ArrayList<String>());
    }

    /** The first entry as the timeline's adapter binds it on this screen, with the options as they are now. */
    private static View firstRow(MainActivity main) {
        // The cursor is closed when the block ends, after getView has copied the values into the
        // row.
        try (Cursor c = main.getContentResolver().query(Table.DIARY.contentUri, null, null, null, null)) {
            DiaryCursorAdapter adapter = new DiaryCursorAdapter(main, c);
            // Position 0 is the first row in the order the provider's query returns.
            return adapter.getView(0, null, new FrameLayout(main));
        }
    }
}
