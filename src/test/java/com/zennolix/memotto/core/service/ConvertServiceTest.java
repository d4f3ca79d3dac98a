/*
 * Tests the yearly export to Drive under Robolectric, against a local Drive server whose root URL
 * reaches the app through the "drive.root.url" system property. Each test starts a fresh server in
 * its own temporary folder and stops it afterwards, so no Drive content carries over between
 * tests. The main test goes through the Convert screen: it saves entries in two years, checks the
 * year picker, clicks convert, runs the started ConvertService by hand, then unzips the upload and
 * matches the HTML page against the entries and the pictures it links. Two shorter tests cover the
 * screen with Drive off and the service started directly with only a year.
 */
package com.zennolix.memotto.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import app.prefs.PrefsStore;

import com.google.gson.JsonObject;
import com.zennolix.memotto.core.content.ContentRepository;
import com.zennolix.memotto.core.content.DiaryStoreTest;
import com.zennolix.memotto.core.content.DisplayFormatter;
import com.zennolix.memotto.core.vc.etc.ConvertActivity;
import com.zennolix.memotto.core.vc.etc.SettingsActivity;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.storage.diary.DiaryEntry;

import drivestub.LocalDriveServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The convert job: ConvertActivity lists the years, ConvertService turns the picked one into Memotto-<year>.zip and uploads it to Drive. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConvertServiceTest {
    /**
     * The one Robolectric application shared by the screen, the service, the repository and the
     * preferences the tests write.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Created fresh in each test's temporary folder, so its file list starts empty.
     */
    private LocalDriveServer drive;

    @Before
    public void startDrive() throws Exception {
        drive = new LocalDriveServer(tmp.newFolder("drive"));
        drive.start();
        // Set after start() because the URL is read from the running server; cleared in stopDrive
        // so nothing later points at a stopped server.
        System.setProperty("drive.root.url", drive.getRootUrl());
    }

    @After
    public void stopDrive() {
        // Cleared before the server stops, so nothing reads the property while the server is gone.
        System.clearProperty("drive.root.url");
        drive.stop();
    }

    @Test
    public void yearPickedOnConvertScreenIsUploadedAsHtmlZipWithItsPhotoAndIcons() throws Exception {
        // Account plus both Drive preferences enable the convert button; the Drive-off test shows
        // it disabled without them.
        new PrefsStore(app).setGoogleAccount("user@example.com", "User");
        app.getSharedPreferences("preferences", 0).edit().putBoolean("use_google_drive", true)
                .putBoolean("google_drive_scope_permission", true).commit();
        // The returned calendars are used later to build the date headings the page must contain;
        // this entry also gets a 32x24 JPEG saved with its time.
        Calendar withPhoto = save("Walked by the river", 2023, Calendar.MARCH, 3, 9, DiaryStoreTest.writeJpeg(app, 32, 24));
        // 31 December 20:00 is the latest entry of 2023, so the page must cover the year up to its
        // end.
        Calendar lastOfYear = save("Snow in the evening", 2023, Calendar.DECEMBER, 31, 20, null);
        Calendar nextYear = save("New year", 2024, Calendar.JANUARY, 1, 0, null);

        // The drawer's Convert screen lists each year with its count; 1 January 00:00 counts for its own year only.
        ConvertActivity screen = Robolectric.buildActivity(ConvertActivity.class).setup().visible().get();
        Spinner target = screen.findViewById(IdResources.target);
        // Two years, two spinner items: 2023 first at position 0, then 2024.
        assertEquals(2, target.getAdapter().getCount());
        // Labels carry year and entry count: (2023, 2) because the entry at midnight went to 2024,
        // and (2024, 1).
        assertEquals(app.getString(StringIds.fmt_convert_target_item, 2023, 2), label(target, 0));
        assertEquals(app.getString(StringIds.fmt_convert_target_item, 2024, 1), label(target, 1));
        Button convert = screen.findViewById(IdResources.convert);
        assertTrue(convert.isEnabled());
        target.setSelection(0);
        // Idling the main looper lets the selection reach the screen before the click reads it.
        shadowOf(Looper.getMainLooper()).idle();
        convert.performClick();
        // Robolectric only records the started service; the test builds and runs it from this
        // intent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ConvertService.class.getName(), intent.getComponent().getClassName());
        assertTrue(screen.isFinishing()); // no ad for this unpaid user, so the screen closes
        // flags 0 and startId 1; the upload is awaited by polling in uploadedZip rather than
        // assumed done on return.
        Robolectric.buildService(ConvertService.class, intent).create().startCommand(0, 1);

        // The zip is named Memotto-<year>.zip, and its entries sit under a Memotto/ folder.
        Map<String, byte[]> entries = uploadedZip("Memotto-2023.zip");
        assertNotNull("html page in zip", entries.get("Memotto/2023.html"));
        String html = new String(entries.get("Memotto/2023.html"), "UTF-8");
        assertTrue(html, html.contains("Walked by the river") && html.contains("Snow in the evening"));
        // The 2024 entry must not leak into the 2023 page.
        assertFalse(html, html.contains("New year"));
        DisplayFormatter formatter = new DisplayFormatter(app);
        for (Calendar day : new Calendar[] {withPhoto, lastOfYear}) {
            // Heading form is month-year label, space, day, space; the trailing space keeps day 3
            // from matching inside day 31.
            assertTrue(html, html.contains(formatter.monthYearLabel(day) + " " + day.get(Calendar.DAY_OF_MONTH) + " "));
        }
        // Every picture the page links is in the zip: the one photo and the icons.
        Matcher links = Pattern.compile("src=\"((photos|icons)/[^\"]+)\"").matcher(html);
        // Counts only photos/ links; icon links may appear any number of times.
        int photos = 0;
        while (links.find()) {
            // Links are relative to the page, so they resolve inside the zip's Memotto/ folder.
            byte[] linked = entries.get("Memotto/" + links.group(1));
            assertTrue(links.group(1), linked != null && linked.length > 0);
            photos += links.group(2).equals("photos") ? 1 : 0;
        }
        // Exactly one photo link, for the one entry saved with a photo.
        assertEquals(1, photos);
    }

    @Test
    public void withDriveOffConvertStaysDisabledAndSnackbarLeadsToSettings() {
        // No account or Drive preferences are set here, unlike the other tests.
        save("kept local", 2023, Calendar.MARCH, 3, 9, null);
        ConvertActivity screen = Robolectric.buildActivity(ConvertActivity.class).setup().visible().get();
        // Idle so the screen has shown its snackbar before the view tree is searched.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((Button) screen.findViewById(IdResources.convert)).isEnabled());
        View root = screen.getWindow().getDecorView();
        // Searched by exact text anywhere under the decor view, since the snackbar is not part of
        // the activity layout.
        assertNotNull("snackbar", findText(root, app.getString(StringIds.msg_set_to_user_google_drive)));
        // The snackbar's action is found by its settings text and clicked.
        findText(root, app.getString(StringIds.settings)).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The screen closes as it hands over to settings.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void yearRequestedWithoutRangeConvertsThatWholeYear() throws Exception {
        new PrefsStore(app).setGoogleAccount("user@example.com", "User");
        app.getSharedPreferences("preferences", 0).edit().putBoolean("use_google_drive", true)
                .putBoolean("google_drive_scope_permission", true).commit();
        save("Walked by the river", 2023, Calendar.MARCH, 3, 9, null);
        save("New year", 2024, Calendar.JANUARY, 1, 0, null);
        // Only the target_year extra is given, with no range, so the whole of 2023 is expected.
        Robolectric.buildService(ConvertService.class, new Intent(app, ConvertService.class).putExtra("target_year", 2023)).create().startCommand(0, 1);
        String html = new String(uploadedZip("Memotto-2023.zip").get("Memotto/2023.html"), "UTF-8");
        // The 2024 entry at midnight stays out of the 2023 page.
        assertTrue(html, html.contains("Walked by the river") && !html.contains("New year"));
    }

    /** Waits until the named zip is on Drive and gone locally, and returns its entries. */
    private Map<String, byte[]> uploadedZip(String name) throws Exception {
        // The service first writes the zip into the app's files folder; the wait ends once that
        // file is gone.
        File local = new File(app.getFilesDir(), name);
        JsonObject uploaded = null;
        // Polls every 50 ms for up to 30 s; a file counts only when it has the name and non-empty
        // content, so a listed file without bytes does not end the wait.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (JsonObject f : drive.files()) {
                if (name.equals(f.get("name").getAsString()) && drive.content(f.get("id").getAsString()).length > 0) {
                    uploaded = f;
                }
            }
            // Both conditions must hold; if the deadline passes first, the assertions below report
            // which one failed.
            if (uploaded != null && !local.exists()) {
                break;
            }
        }
        assertNotNull("zip on Drive", uploaded);
        // The parents field must mention root, so the zip went to the Drive root rather than into
        // a folder.
        assertTrue(uploaded.get("parents").toString().contains("root"));
        assertFalse("local zip deleted", local.exists());

        Map<String, byte[]> entries = new HashMap<>();
        // Each entry is read fully into memory; transferTo stops at the end of the current entry,
        // so names map to their own bytes.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(drive.content(uploaded.get("id").getAsString())))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                zip.transferTo(out);
                entries.put(e.getName(), out.toByteArray());
            }
        }
        return entries;
    }

    /**
     * Calendar month is zero-based, so callers pass Calendar constants; the diary is saved as new
     * (null id) with no photo list.
     */
    private Calendar save(String body, int year, int month, int day, int hour, Uri photo) {
        ContentRepository repository = new ContentRepository(app);
        Calendar cal = Calendar.getInstance();
        // Seconds and, below, milliseconds are zeroed so the time is exact, e.g. 1 January
        // 00:00:00.000 is the first instant of that year.
        cal.set(year, month, day, hour, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (photo != null) {
            // The photo is saved before the diary and with the same time the diary gets.
            repository.savePhoto(photo, "*tmp*", cal.getTime(), "S");
        }
        DiaryEntry diary = repository.createDiary();
        diary.setTime(cal.getTimeInMillis());
        diary.setBody(body);
        repository.saveDiary(null, diary, new ArrayList<String>());
        return cal;
    }

    private static String label(Spinner spinner, int position) {
        // Builds the view the adapter gives for that position with no view to reuse, and reads the
        // label shown.
        return ((TextView) spinner.getAdapter().getView(position, null, spinner)).getText().toString();
    }

    /**
     * Depth-first in child order: returns the first TextView whose whole text equals text, or null
     * when none does.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
