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
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Fonts: FontsActivity starts FontsTaskService, which downloads the archive (from a local HTTP server), installs the font for FontManager and FontStyle. */
@RunWith(RobolectricTestRunner.class)
public class FontInstallTest {
    private static final int FONT_ID = 7;
    /** The font bytes are stored, not parsed, on the install path. */
    private static final byte[] FONT = "font bytes standing in for a TrueType file".getBytes(StandardCharsets.US_ASCII);

    private HttpServer server;
    private FontManager fonts;

    @Before
    public void serveArchives() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/font.zip", zip("fonts/Test.ttf", FONT));
        serve("/other.zip", zip("fonts/Other.ttf", FONT));
        serve("/font.lzh", lzh("fonts/Test.ttf", FONT));
        server.start();
        fonts = new FontManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void installFromZipThenUninstall() throws Exception {
        saveFontList("zip", "/font.zip");
        FontsActivity screen = Robolectric.buildActivity(FontsActivity.class).setup().get();

        assertEquals(screen.getString(StringIds.fmt_font_not_installed), fontRow(screen, IdResources.installed));
        pickFirstPopupItem(screen); // install
        assertEquals(screen.getString(StringIds.message_install_font_finished), runStartedService(screen));
        assertArrayEquals(FONT, Files.readAllBytes(fonts.getFontFile(FONT_ID).toPath()));
        FontInfo font = installed();
        assertTrue(font.hasOrder());
        assertEquals(FONT.length, font.getSize());
        assertEquals(screen.getString(StringIds.fmt_font_installed, fonts.formatSize(FONT.length)), fontRow(screen, IdResources.installed));
        assertEquals(FONT_ID, new AppPreferences(screen).getFontId());
        assertNotEquals(Typeface.DEFAULT, styledTypeface());

        pickFirstPopupItem(screen); // uninstall
        clickOk();
        assertEquals(screen.getString(StringIds.fmt_font_not_installed), fontRow(screen, IdResources.installed));
        assertFalse(fonts.getFontFile(FONT_ID).exists());
        assertFalse(installed().hasOrder());
        assertEquals(Typeface.DEFAULT, styledTypeface());
    }

    @Test
    public void lzhArchiveIsExtractedAsLzh() throws Exception {
        saveFontList("lzh", "/font.lzh");
        FontsActivity screen = Robolectric.buildActivity(FontsActivity.class).setup().get();
        screen.onInstall(FONT_ID);
        assertEquals(screen.getString(StringIds.message_install_font_finished), runStartedService(screen));
        assertArrayEquals(FONT, Files.readAllBytes(fonts.getFontFile(FONT_ID).toPath()));
    }

    @Test
    public void failedDownloadOrMissingEntryInstallsNothing() throws Exception {
        FontsActivity screen = Robolectric.buildActivity(FontsActivity.class).setup().get();
        saveFontList("zip", "/missing.zip");
        screen.onInstall(FONT_ID);
        assertEquals(screen.getString(StringIds.message_download_font_failed), runStartedService(screen));

        saveFontList("zip", "/other.zip");
        screen.onInstall(FONT_ID);
        assertEquals(screen.getString(StringIds.message_unzip_font_failed), runStartedService(screen));

        assertFalse(installed().hasOrder());
        assertFalse(new File(screen.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "font.arc").exists());
        assertEquals(0, new AppPreferences(screen).getFontId());
    }

    @Test
    public void sizesUseDecimalUnits() {
        assertEquals("1.5MB", fonts.formatSize(1500000));
        assertEquals("2KB", fonts.formatSize(2048));
        assertEquals("1,000B", fonts.formatSize(1000));
    }

    private void saveFontList(String comptype, String download) {
        String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        fonts.saveFontList("{\"size\":1,\"fonts\":[{\"id\":" + FONT_ID + ",\"title\":\"Test Sans\",\"publisher\":\"Tester\","
                + "\"url\":\"" + base + "/\",\"download\":\"" + base + download + "\",\"comptype\":\"" + comptype + "\","
                + "\"path\":\"fonts/Test.ttf\",\"ver\":3}]}");
    }

    private FontInfo installed() {
        ArrayList<FontInfo> list = fonts.loadFontList();
        fonts.markInstalledFonts(list);
        return list.get(0);
    }

    private static Typeface styledTypeface() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        new FontStyle(RuntimeEnvironment.getApplication()).applyTypeface(view);
        return view.getTypeface();
    }

    /** The font's row in the screen's list (row 0 is the default font); returns the text of one of its views. */
    private static String fontRow(FontsActivity screen, int viewId) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) list.getChildAt(1).findViewById(viewId)).getText().toString();
    }

    /** Opens the font row's popup with its button and picks the first item shown (install, or uninstall once installed). */
    private static void pickFirstPopupItem(FontsActivity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        list.getChildAt(1).findViewById(IdResources.context_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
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

    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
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
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer out = ByteBuffer.allocate(24 + n.length + data.length + 1).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) (22 + n.length)).put((byte) 0).put("-lh0-".getBytes(StandardCharsets.US_ASCII))
                .putInt(data.length).putInt(data.length).putInt(0).put((byte) 0x20).put((byte) 0)
                .put((byte) n.length).put(n).putShort((short) 0).put(data).put((byte) 0);
        return out.array();
    }
}
