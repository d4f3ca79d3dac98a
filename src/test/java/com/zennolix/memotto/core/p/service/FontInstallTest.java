/*
 * Drives the fonts screen end to end against a loopback HttpServer that serves bytes from the
 * files map by request path and answers 404 for any path not in it. Setup publishes two ZIP
 * archives and one LZH archive, a font list for two of them, and the list URL through the
 * "fontlist.url" property; AsyncTask work goes to a paused executor, so refresh has to run it
 * explicitly. Tests tap refresh, start an install from the row popup or onInstall, confirm the
 * dialog and run FontsTaskService in-process through runStartedService, which returns its last
 * broadcast message. Results are then checked on disk through FontManager, in AppPreferences, in
 * the list's checked row and in the typeface FontStyle applies.
 */
package com.zennolix.memotto.core.p.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.messaging.MessageIntents;

import com.sun.net.httpserver.HttpServer;
import com.zennolix.libs0.keys.entity.LabeledCount;
import com.zennolix.memotto.app.ui.picker.FontStyle;
import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.model.FontManager;
import com.zennolix.memotto.core.vc.etc.FontsActivity;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.model.FontInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Fonts: the refresh action downloads the font list, FontsActivity starts FontsTaskService, which downloads the archive (from a local HTTP server), installs the font for FontManager and FontStyle. */
@RunWith(RobolectricTestRunner.class)
public class FontInstallTest {
    /**
     * serveList gives archive i the id FONT_ID + i, so FONT_ID + 1 is the second listed archive.
     */
    private static final int FONT_ID = 7;
    /** The font bytes are stored, not parsed, on the install path. */
    private static final byte[] FONT = "font bytes standing in for a TrueType file".getBytes(StandardCharsets.US_ASCII);

    /**
     * Read by the server handler on every request, so serveList can replace the list while the
     * server is running.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Holds AsyncTask jobs until runAll is called, so downloads run only where refresh asks for
     * them.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private HttpServer server;
    private FontManager fonts;

    @Before
    public void serveArchives() throws IOException {
        // The downloads directory checked in the failure test lies in external storage, which must
        // read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port; base() reads the bound address back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends headers with no body, used for the 404 answer.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        files.put("/font.zip", zip("fonts/Test.ttf", FONT));
        // Its entry name differs from the "fonts/Test.ttf" path every list entry names, so
        // extracting from it fails.
        files.put("/other.zip", zip("fonts/Other.ttf", FONT));
        files.put("/font.lzh", lzh("fonts/Test.ttf", FONT));
        serveList("/font.zip", "/font.lzh");
        server.start();
        System.setProperty("fontlist.url", base() + "/fontlist.json");
        // Must be in place before any AsyncTask starts, or the refresh download would not wait for
        // runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
        fonts = new FontManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        System.clearProperty("fontlist.url");
        server.stop(0);
    }

    @Test
    public void fontWithoutAddressesPassesThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        fonts.getDefaultFont().writeToParcel(parcel, 0);
        // Rewinds the parcel so the font is read back from the start.
        parcel.setDataPosition(0);
        FontInfo font = FontInfo.CREATOR.createFromParcel(parcel);
        assertEquals(fonts.getDefaultFont().getFontName(), font.getFontName());
        assertEquals(null, font.getUri());
        parcel.recycle();
    }

    @Test
    public void refreshListsFontsThenInstallChooseAndUninstall() throws Exception {
        FontsActivity screen = Robolectric.buildActivity(FontsActivity.class).setup().get();
        refresh(screen);
        // Three rows: the default font in row 0 plus the two listed fonts.
        assertEquals(3, list(screen).getCount());
        assertEquals(screen.getString(StringIds.fmt_font_not_installed), fontRow(screen, IdResources.installed));
        pickFirstPopupItem(screen); // install
        assertEquals(screen.getString(StringIds.message_install_font_finished), runStartedService(screen));
        assertArrayEquals(FONT, Files.readAllBytes(fonts.getFontFile(FONT_ID).toPath()));
        FontInfo font = installed();
        assertTrue(font.hasOrder());
        assertEquals(FONT.length, font.getSize());
        assertEquals(screen.getString(StringIds.fmt_font_installed, fonts.formatSize(FONT.length)), fontRow(screen, IdResources.installed));
        assertEquals(FONT_ID, new AppPreferences(screen).getFontId());
        // Row 1, the installed font, is now the checked choice.
        assertEquals(1, list(screen).getCheckedItemPosition());
        assertNotEquals(Typeface.DEFAULT, styledTypeface());

        pickFirstPopupItem(screen); // uninstall
        // Uninstall asks for confirmation, and nothing changes before OK is pressed.
        clickOk();
        assertEquals(screen.getString(StringIds.fmt_font_not_installed), fontRow(screen, IdResources.installed));
        assertFalse(fonts.getFontFile(FONT_ID).exists());
        assertFalse(installed().hasOrder());
        assertEquals(0, new AppPreferences(screen).getFontId());
        // With the font gone, the choice falls back to the default font in row 0.
        assertEquals(0, list(screen).getCheckedItemPosition());
        assertEquals(Typeface.DEFAULT, styledTypeface());
    }

    @Test
    public void lzhArchiveIsExtractedAsLzh() throws Exception {
        FontsActivity screen = Robolectric.buildActivity(FontsActivity.class).setup().get();
        refresh(screen);
        // The second listed font points at the LZH archive, so its comptype is "lzh".
        screen.onInstall(FONT_ID + 1);
        assertEquals(screen.getString(StringIds.message_install_font_finished), runStartedService(screen));
        assertArrayEquals(FONT, Files.readAllBytes(fonts.getFontFile(FONT_ID + 1).toPath()));
    }

    @Test
    public void failedDownloadOrMissingEntryInstallsNothing() throws Exception {
        FontsActivity screen = Robolectric.buildActivity(FontsActivity.class).setup().get();
        // Replaces the list before refresh: the first font points at a path the server answers
        // with 404, the second at the archive with the wrong entry name.
        serveList("/missing.zip", "/other.zip");
        refresh(screen);
        screen.onInstall(FONT_ID);
        assertEquals(screen.getString(StringIds.message_download_font_failed), runStartedService(screen));

        screen.onInstall(FONT_ID + 1);
        assertEquals(screen.getString(StringIds.message_unzip_font_failed), runStartedService(screen));

        server.stop(0); // the list server is down: refresh reports it and keeps the stored list
        refresh(screen);
        assertEquals(screen.getString(StringIds.message_download_fontlist_failed), ShadowToast.getTextOfLatestToast());
        // The three rows from the first refresh are still shown.
        assertEquals(3, list(screen).getCount());

        assertFalse(installed().hasOrder());
        // No downloaded archive may be left behind under this name after the failures.
        assertFalse(new File(screen.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "font.arc").exists());
        assertEquals(0, new AppPreferences(screen).getFontId());
    }

    @Test
    public void sizesUseDecimalUnits() {
        // Units are steps of 1000: 2048 / 1000 = 2.048 shows as "2KB", and 1000 itself is still
        // shown in bytes with a grouping comma.
        assertEquals("1.5MB", fonts.formatSize(1500000));
        assertEquals("2KB", fonts.formatSize(2048));
        assertEquals("1,000B", fonts.formatSize(1000));
    }

    private String base() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** Serves /fontlist.json: one font per archive, ids from FONT_ID on, comptype from the archive's extension. */
    private void serveList(String... archives) {
        StringBuilder list = new StringBuilder("{\"size\":" + archives.length + ",\"fonts\":[");
        for (int i = 0; i < archives.length; i++) {
            // comptype is the last three characters of the path, for example "/font.lzh" gives
            // "lzh"; id 7 goes to the first archive and 8 to the second.
            list.append(i == 0 ? "" : ",").append("{\"id\":" + (FONT_ID + i) + ",\"title\":\"Test " + i + "\",\"publisher\":\"Tester\",\"url\":\"/\","
                    + "\"download\":\"" + base() + archives[i] + "\",\"comptype\":\"" + archives[i].substring(archives[i].length() - 3)
                    + "\",\"path\":\"fonts/Test.ttf\",\"ver\":3}");
        }
        // Replaces any list served before, so a later refresh sees the new fonts.
        files.put("/fontlist.json", list.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Taps the refresh action and lets its download finish. */
    private void refresh(FontsActivity screen) {
        assertTrue(shadowOf(screen).clickMenuItem(IdResources.action_refresh));
        // Runs the queued download, then idles the main looper so its result reaches the screen.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(FontsActivity screen) {
        // Idling first applies pending list updates; the ListView is the first child of the
        // content view.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private FontInfo installed() {
        // Reloads the stored list and marks the installed fonts, returning the first entry.
        ArrayList<FontInfo> list = fonts.loadFontList();
        fonts.markInstalledFonts(list);
        return list.get(0);
    }

    private static Typeface styledTypeface() {
        // A new view, so the typeface reflects the stored font choice at this moment.
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        new FontStyle(RuntimeEnvironment.getApplication()).applyTypeface(view);
        return view.getTypeface();
    }

    /** The font's row in the screen's list (row 0 is the default font); returns the text of one of its views. */
    private static String fontRow(FontsActivity screen, int viewId) {
        // Child 1 matches list position 1 only while the short list is unscrolled.
        return ((TextView) list(screen).getChildAt(1).findViewById(viewId)).getText().toString();
    }

    /** Opens the font row's popup with its button and picks the first item shown (install, or uninstall once installed). */
    private static void pickFirstPopupItem(FontsActivity screen) {
        list(screen).getChildAt(1).findViewById(IdResources.context_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content view is either the menu itself or a container whose first child is
        // the menu.
        ListView menu = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        menu.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the install dialog, runs the service it started and returns the message the service reported last. */
    private static String runStartedService(FontsActivity screen) {
        clickOk();
        Intent started = shadowOf(screen).getNextStartedService();
        assertEquals(FontsTaskService.class.getName(), started.getComponent().getClassName());
        // Clears earlier broadcasts; the null check skips broadcasts that carry no message.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        Robolectric.buildIntentService(FontsTaskService.class, started).create().handleIntent();
        String result = null;
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            LabeledCount message = broadcast.getParcelableExtra(MessageIntents.EXTRA_MESSAGE);
            if (message != null && message.getCount() > 0) {
                result = message.getLabel();
            }
        }
        return result;
    }

    private static byte[] zip(String name, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(data);
        }
        return bytes.toByteArray();
    }

    /** A level-0 LHA archive holding one stored (-lh0-) entry. */
    private static byte[] lzh(String name, byte[] data) {
        // Worked example: "fonts/Test.ttf" is 14 bytes and FONT is 42, so the buffer holds 24 + 14
        // + 42 + 1 = 81 bytes and its first byte is 22 + 14 = 36.
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        // Little-endian order applies to the putInt and putShort header fields that follow.
        ByteBuffer out = ByteBuffer.allocate(24 + n.length + data.length + 1).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) (22 + n.length)).put((byte) 0).put("-lh0-".getBytes(StandardCharsets.US_ASCII))
                .putInt(data.length).putInt(data.length).putInt(0).put((byte) 0x20).put((byte) 0)
                .put((byte) n.length).put(n).putShort((short) 0).put(data).put((byte) 0);
        return out.array();
    }
}
