package com.zennolix.memotto.core.vc.etc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import com.zennolix.memotto.core.vc.list.MainActivity;
import com.zennolix.memotto.drawable.IdResources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drawer's Settings entry opens the settings, whose entries open their screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Test
    public void drawerSettingsOpensSettingsWhoseEntriesOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities(); // migration check, storage permission request
        ((ListView) main.findViewById(IdResources.left_drawer_list)).performItemClick(null, 7, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = null;
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragmentCompat) {
                fragment = (PreferenceFragmentCompat) f;
            }
        }
        String[] keys = {"export_and_import", "data_migration", "select_font", "data_sync"};
        Class<?>[] screens = {ExportImportActivity.class, MigrationActivity.class, FontsActivity.class, SyncSettingActivity.class};
        for (int i = 0; i < keys.length; i++) {
            fragment.findPreference(keys[i]).performClick();
            Intent next = shadowOf(settings).getNextStartedActivity();
            assertEquals(keys[i], screens[i].getName(), next.getComponent().getClassName());
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
