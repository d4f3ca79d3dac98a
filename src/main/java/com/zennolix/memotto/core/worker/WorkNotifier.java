/*
 * Builds the export notices without posting them. createNotification sets the icon, the title and
 * the started text, and createProgressNotification starts from it, swapping in the progress text
 * and adding a bar. complete hands the result to NotificationHelper, while cancel and dismiss
 * remove the foreground notice and the result notice by their ids.
 */
package com.zennolix.memotto.core.worker;

import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zennolix.memotto.core.content.NotificationHelper;
import com.zennolix.memotto.drawable.DrawableRes;
import com.zennolix.memotto.drawable.StringIds;

// Notices of ExportWorker: the foreground notice (id 51) and the result notice in the export slot
// (id 4) of NotificationHelper.
public class WorkNotifier {
    private final Context context;
    private final NotificationHelper helper;

    public WorkNotifier(Context context) {
        this.context = context;
        this.helper = new NotificationHelper(context);
    }

    public NotificationCompat.Builder createNotification() {
        NotificationCompat.Builder builder = helper.createNotificationBuilder();
        builder.setSmallIcon(DrawableRes.ic_notification_unlocked);
        builder.setContentTitle(context.getString(StringIds.ttl_export));
        builder.setContentText(context.getString(StringIds.msg_export_progress_started));
        return builder;
    }

    public NotificationCompat.Builder createProgressNotification(int progress) {
        NotificationCompat.Builder builder = createNotification();
        builder.setContentText(context.getString(StringIds.msg_export_progress));
        // The maximum is 100 and the bar is not indeterminate, so progress is a percentage: 40
        // fills two fifths of the bar.
        builder.setProgress(100, progress, false);
        return builder;
    }

    public void complete() {
        // The same fixed arguments false, 0 and 1 are passed on each call.
        helper.reportExport(false, 0, 1);
    }

    public void cancel() {
        NotificationManagerCompat.from(context).cancel(51);
    }

    public void dismiss() {
        NotificationManagerCompat.from(context).cancel(4);
    }
}
