package com.zennolix.memotto.core.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import app.prefs.PrefsStore;

import com.google.gson.JsonObject;
import com.zennolix.memotto.core.content.ContentRepository;
import com.zennolix.memotto.storage.diary.DiaryEntry;

import drivestub.LocalDriveServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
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

/** The convert job: ConvertService turns a year of entries into Memotto-<year>.zip and uploads it to Drive. */
@RunWith(RobolectricTestRunner.class)
public class ConvertServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LocalDriveServer drive;

    @Before
    public void startDrive() throws Exception {
        drive = new LocalDriveServer(tmp.newFolder("drive"));
        drive.start();
        System.setProperty("drive.root.url", drive.getRootUrl());
    }

    @After
    public void stopDrive() {
        System.clearProperty("drive.root.url");
        drive.stop();
    }

    @Test
    public void yearIsUploadedAsHtmlZipAndLocalZipDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new PrefsStore(app).setGoogleAccount("user@example.com", "User");
        ContentRepository repository = new ContentRepository(app);
        DiaryEntry diary = repository.createDiary();
        diary.setBody("Walked by the river");
        diary.setDirtyFlag(1);
        repository.saveDiary(null, diary, new ArrayList<String>());

        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(diary.getTime());
        int year = from.get(Calendar.YEAR);
        from.set(year, Calendar.JANUARY, 1, 0, 0, 0);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.YEAR, 1);
        // as ConvertActivity starts it
        Intent intent = new Intent(app, ConvertService.class);
        ConvertService.putConversionExtras(intent, year, from.getTimeInMillis(), to.getTimeInMillis());
        Robolectric.buildService(ConvertService.class, intent).create().startCommand(0, 1);

        String name = "Memotto-" + year + ".zip";
        File local = new File(app.getFilesDir(), name);
        JsonObject uploaded = null;
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (JsonObject f : drive.files()) {
                if (name.equals(f.get("name").getAsString()) && drive.content(f.get("id").getAsString()).length > 0) {
                    uploaded = f;
                }
            }
            if (uploaded != null && !local.exists()) {
                break;
            }
        }
        assertNotNull("zip on Drive", uploaded);
        assertTrue(uploaded.get("parents").toString().contains("root"));
        assertFalse("local zip deleted", local.exists());

        String html = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(drive.content(uploaded.get("id").getAsString())))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals("Memotto/" + year + ".html")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    zip.transferTo(out);
                    html = out.toString("UTF-8");
                }
            }
        }
        assertNotNull("html page in zip", html);
        assertTrue(html, html.contains("Walked by the river"));
    }
}
