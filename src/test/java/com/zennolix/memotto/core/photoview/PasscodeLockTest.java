/*
 * Covers the passcode lock through the CCBlindActivity keypad, which is driven by clicking its
 * digit and unlock buttons in type. choosePasscode opens the keypad in choose mode and enters the
 * code twice. Tests model a restart by installing KeyManager.createDefault(), then check that
 * screens send the user to the keypad, that the right code restores the same database password,
 * that the content providers refuse access while locked and that LockTimer locks again after the
 * set delay. The application object is shared with every helper.
 */
package com.zennolix.memotto.core.photoview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import app.helper.KeyManager;
import app.helper.SettingsStore;

import com.zennolix.libs0.lock.view.CCBlindActivity;
import com.zennolix.libs0.lock.view.LockTimer;
import com.zennolix.memotto.MemottoApplication;
import com.zennolix.memotto.core.content.MemottoProvider;
import com.zennolix.memotto.app.model.entry.Memo;
import com.zennolix.memotto.core.model.DiaryContract;
import com.zennolix.memotto.core.model.DiaryStore;
import com.zennolix.memotto.drawable.IdResources;

import java.io.FileNotFoundException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Passcode lock: the keypad (CCBlindActivity) sets the passcode, every MemottoActivity waits for it, LockTimer locks again. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeLockTest {
    /**
     * Indexed by digit value, so '0' to '9' map to the keypad's buttons in order.
     */
    private static final int[] DIGITS = {IdResources.num0, IdResources.num1, IdResources.num2, IdResources.num3, IdResources.num4,
            IdResources.num5, IdResources.num6, IdResources.num7, IdResources.num8, IdResources.num9};
    private MemottoApplication app;

    @Before
    public void setUp() {
        app = (MemottoApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void passcodeKeepsScreensClosedUntilTyped() {
        DiaryStore store = new DiaryStore(app);
        Memo memo = store.newDiary();
        memo.setBody("secret");
        store.saveDiary(null, memo, null);
        // Captured before any passcode exists, to show that unlocking later gives back exactly
        // this password.
        byte[] databasePassword = app.getDatabasePassword();

        choosePasscode("2580");
        // Choosing a passcode installs LockTimer as the app's lock controller.
        assertTrue(app.getLockController() instanceof LockTimer);

        // The next start of the app begins with the default key (MemottoAppBase.initSecurity).
        app.setKeyManager(KeyManager.createDefault());
        Robolectric.buildActivity(ViewPhotoActivity.class).setup().pause().stop(); // no banner while locked
        Activity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The locked screen does not show its content and starts the keypad instead.
        assertNull(screen.findViewById(IdResources.version));
        Intent keypad = shadowOf(screen).getNextStartedActivity();
        assertEquals(CCBlindActivity.class.getName(), keypad.getComponent().getClassName());

        CCBlindActivity blind = Robolectric.buildActivity(CCBlindActivity.class, keypad).setup().get();
        type(blind, "2580");
        assertTrue(blind.isFinishing());
        assertNotNull(Robolectric.buildActivity(AboutActivity.class).setup().get().findViewById(IdResources.version));
        // Same password bytes as before the lock, so the entry written earlier can still be read.
        assertArrayEquals(databasePassword, app.getDatabasePassword());
        try (Cursor c = app.getContentResolver().query(DiaryContract.DiaryColumns.diaryUri, null, "body='secret'", null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void changedPasscodeKeepsEntriesReadableAndTheOldOneNoLongerOpens() {
        DiaryStore store = new DiaryStore(app);
        Memo memo = store.newDiary();
        memo.setBody("kept");
        store.saveDiary(null, memo, null);
        byte[] databasePassword = app.getDatabasePassword();
        choosePasscode("2580");
        // Choosing again replaces the first passcode.
        choosePasscode("1357");

        app.setKeyManager(KeyManager.createDefault());
        CCBlindActivity blind = Robolectric.buildActivity(CCBlindActivity.class).setup().get();
        type(blind, "2580");
        // The old code leaves the keypad open; only the new code finishes it.
        assertFalse(blind.isFinishing());
        type(blind, "1357");
        assertTrue(blind.isFinishing());
        assertArrayEquals(databasePassword, app.getDatabasePassword());
        try (Cursor c = app.getContentResolver().query(DiaryContract.DiaryColumns.diaryUri, null, "body='kept'", null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void wrongPasscodeDoesNotUnlockAndUnconfirmedPasscodeIsNotSet() {
        CCBlindActivity chooser = Robolectric.buildActivity(CCBlindActivity.class,
                new Intent(app, CCBlindActivity.class).putExtra(CCBlindActivity.EXTRA_CHOOSE, true)).setup().get();
        type(chooser, "1111");
        type(chooser, "2222");
        // A confirmation that differs from the first entry keeps the chooser open and sets no
        // custom key.
        assertFalse(chooser.isFinishing());
        assertFalse(app.getKeyManager().isCustomKey());

        choosePasscode("2580");
        app.setKeyManager(KeyManager.createDefault());
        CCBlindActivity blind = Robolectric.buildActivity(CCBlindActivity.class).setup().get();
        type(blind, "0852");
        assertFalse(blind.isFinishing());
        // After a wrong code the app stays locked: no key manager can be created and there is no
        // database password.
        assertNull(app.createKeyManager());
        assertNull(app.getDatabasePassword());
    }

    @Test
    public void lockedStoresRefuseWritesAndPhotosWithoutCrashing() throws Exception {
        choosePasscode("2580");
        app.setKeyManager(KeyManager.createDefault());
        ContentResolver cr = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("body", "typed while locked");
        // While locked, the providers answer with null or 0 instead of throwing.
        assertNull(cr.insert(DiaryContract.DiaryColumns.diaryUri, values));
        assertEquals(0, cr.update(DiaryContract.DiaryColumns.diaryUri, values, null, null));
        assertEquals(0, cr.delete(DiaryContract.DiaryColumns.diaryUri, null, null));
        assertNull(cr.query(MemottoProvider.Table.DIARY.contentUri, null, null, null, null));
        // Photo image URIs from both providers must refuse to open.
        for (Uri photo : new Uri[] {ContentUris.withAppendedId(DiaryContract.PhotoColumns.photoImageUri, 1),
                ContentUris.withAppendedId(MemottoProvider.Table.PHOTO_IMAGE.contentUri, 1)}) {
            try {
                cr.openInputStream(photo).close();
                // Reached only if a locked photo opened.
                fail(photo.toString());
            } catch (FileNotFoundException expected) {
            }
        }
    }

    @Test
    public void appLocksAgainAfterTheDelayInBackground() {
        choosePasscode("2580");
        // Read as seconds, since the waits below use Duration.ofSeconds.
        long delay = new SettingsStore(app).getLockTimer();
        ActivityController<AboutActivity> screen = Robolectric.buildActivity(AboutActivity.class).setup();

        screen.pause().stop();
        // One second short of the delay, so the app is still unlocked when it returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(delay - 1));
        screen.restart().resume();
        assertNotNull(app.createKeyManager());

        screen.pause().stop();
        // A full delay in the background locks the app again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(delay));
        // Clears earlier starts, so the next started activity is the one this resume launches.
        shadowOf(app).clearNextStartedActivities();
        screen.restart().resume();
        assertNull(app.createKeyManager());
        assertEquals(CCBlindActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Sets the passcode on the keypad as the settings entry "password" opens it: typed, then confirmed. */
    private void choosePasscode(String code) {
        CCBlindActivity keypad = Robolectric.buildActivity(CCBlindActivity.class,
                new Intent(app, CCBlindActivity.class).putExtra(CCBlindActivity.EXTRA_CHOOSE, true)).setup().get();
        type(keypad, code);
        type(keypad, code);
        assertTrue(keypad.isFinishing());
    }

    private static void type(Activity keypad, String code) {
        for (char digit : code.toCharArray()) {
            // For example, '2' - '0' = 2 selects IdResources.num2; any character other than a
            // digit falls outside the array.
            keypad.findViewById(DIGITS[digit - '0']).performClick();
        }
        // The unlock button submits the code typed so far.
        keypad.findViewById(IdResources.unlock).performClick();
    }
}
