/*
 * Runs ReminderService's handler once in-process and checks that notification 1 is posted on a
 * channel the NotificationManager knows and that tapping it opens the package's launcher activity.
 */
package com.zennolix.memotto.core.p.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reminder notification opens the launcher and is posted on the channel the application creates. */
@RunWith(RobolectricTestRunner.class)
public class ReminderServiceTest {
    @Test
    public void reminderOpensLauncherOnTheAppsChannel() {
        Application app = RuntimeEnvironment.getApplication();
        ReminderService service = Robolectric.buildService(ReminderService.class).create().get();
        // Called directly after create, so the handler runs synchronously on the test thread.
        service.onHandleIntent(new Intent(app, ReminderService.class));

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The test expects the notification under id 1; if none is posted there, the next line
        // fails with a null.
        Notification notification = shadowOf(manager).getNotification(1);
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));

        // Resolves the launcher activity the same way a launcher intent would, for comparison with
        // the activity the notification opens.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(launcher.activityInfo.name, opened.getComponent().getClassName());
    }
}
