/*
 * Covers two start paths besides the plain launcher. The first is a JPEG shared into InitActivity,
 * followed through MainActivity to the editor. The second is the job scheduled when the
 * application is created. The share test checks the editor's extras against the photo table, so
 * the shared image must already be stored as a row by the time the editor is started.
 */
package com.zennolix.memotto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import com.zennolix.libs.app.PollingJobService;
import com.zennolix.memotto.core.content.DiaryStoreTest;
import com.zennolix.memotto.core.content.MemottoProvider.Table;
import com.zennolix.memotto.core.photoview.InitActivity;
import com.zennolix.memotto.core.vc.editor.EditDiaryActivity;
import com.zennolix.memotto.core.vc.list.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the start sets going besides the main screen: an image shared into the app, and the periodic polling job. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sharedImageOpensEditorOnIt() throws Exception {
        // A 32×24 JPEG in the cache directory, handed over as a file Uri.
        Uri picture = DiaryStoreTest.writeJpeg(app, 32, 24);
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture);
        InitActivity init = Robolectric.buildActivity(InitActivity.class, share).setup().get();
        Intent next = shadowOf(init).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Intent edit;
        // MainActivity may start other screens first, so started intents are taken one by one
        // until the editor's appears; a null means the list ran out and fails the test.
        do {
            edit = shadowOf(main).getNextStartedActivity();
            assertNotNull("the editor is opened", edit);
        } while (edit.getComponent() == null || !EditDiaryActivity.class.getName().equals(edit.getComponent().getClassName()));
        // The editor must open in mode 2; a missing extra would read as 0.
        assertEquals(2, edit.getIntExtra("mode", 0));
        // Exactly one PHOTO row carries the id sent in "photo_id".
        try (Cursor c = app.getContentResolver().query(Table.PHOTO.contentUri, null, "id=?", new String[] {edit.getStringExtra("photo_id")}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void startSchedulesPeriodicPolling() {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // No start step runs in this test: the application that Robolectric creates for it is
        // enough to have scheduled job 4145.
        assertNotNull(scheduler.getPendingJob(4145));
        assertEquals(PollingJobService.class.getName(), scheduler.getPendingJob(4145).getService().getClassName());
    }
}
