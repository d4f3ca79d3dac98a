/*
 * Turns status reports from sync, import, export, migration and page conversion work into Android
 * status-bar notifications. Each public report method maps a numeric state to title and message
 * string resources and passes them to one of three posting routines: a plain text notice, a
 * determinate percentage bar, or an indeterminate bar with a count. Each kind of work posts under
 * its own fixed notification ID (sync 1, convert 2, migration 3, export 4, import 5), so each
 * update replaces the previous notice of that kind. The sync path keeps a stored status code
 * between calls and a one-shot tap action that the next plain notice picks up.
 */
package com.zennolix.memotto.core.content;

import com.zennolix.memotto.R;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.zennolix.memotto.core.photoview.InitActivity;
import com.zennolix.memotto.core.vc.etc.SettingsActivity;
import com.zennolix.memotto.core.vc.etc.SyncSettingActivity;
import com.zennolix.memotto.drawable.DrawableRes;
import com.zennolix.memotto.drawable.StringIds;

public class NotificationHelper {
    /**
     * Used for string lookup, colors, intents and the notification manager; every posting path
     * goes through it.
     */
    private Context context;

    // Last sync status code; a pending failure is reported again when the sync finishes
    private int syncState;
    // Content intent for the next posted notification, consumed once
    private PendingIntent pendingIntent;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    // Negative codes are failures, 0..5 are progress steps of a sync run
    public void updateSyncStatus(int message, int progress, int remaining) {
        // Failure codes -1 to -9 post a locked-icon notice and store the code; -1 first sets a tap
        // action opening sync settings, -3 and -4 one opening settings, and -9 one opening the
        // init screen in a reset task.
        switch (message) {
            case -1:
                pendingIntent = createSyncSettingsIntent();
                notifyLocked(StringIds.ttl_sync_failed, StringIds.msg_sync_err_password_not_specified);
                syncState = message;
                break;
            case -2:
                notifyLocked(StringIds.ttl_sync_failed, StringIds.msg_sync_err_not_connected);
                syncState = message;
                break;
            case -3:
                pendingIntent = createSettingsIntent();
                notifyLocked(StringIds.ttl_sync_failed, StringIds.msg_sync_err_not_connected_via_wifi);
                syncState = message;
                break;
            case -4:
                pendingIntent = createSettingsIntent();
                notifyLocked(StringIds.ttl_sync_failed, StringIds.msg_sync_err_not_logged_in);
                syncState = message;
                break;
            case -5:
                notifyLocked(StringIds.ttl_sync_failed, StringIds.msg_sync_err_connection_failed);
                syncState = message;
                break;
            case -6:
                notifyLocked(StringIds.ttl_sync_failed, StringIds.msg_sync_err_another_lock_found);
                syncState = message;
                break;
            case -7:
                notifyLocked(StringIds.ttl_sync_failed, StringIds.msg_sync_err_sync_failed_at_beginning);
                syncState = message;
                break;
            case -8:
                notifyLocked(StringIds.ttl_sync_failed, StringIds.msg_sync_err_sync_failed_at_last);
                syncState = message;
                break;
            case -9:
                pendingIntent = createInitIntent();
                notifyLocked(StringIds.ttl_sync_failed, StringIds.msg_sync_err_auth_required);
                syncState = message;
                break;
            // Starting a run clears any stored failure, so the finish step (5) only reacts to a
            // code recorded during this run.
            case 0:
                notifyUnlocked(StringIds.ttl_syncing, StringIds.msg_sync_progress_started);
                syncState = 0;
                break;
            case 1:
                notifyUnlocked(StringIds.ttl_syncing, StringIds.msg_sync_progress_connected);
                break;
            // Step 2 posts nothing and leaves the stored code unchanged.
            case 2:
                break;
            case 3:
                // progress is measured against 1000, so 500 shows as 50.0%.
                updateSyncProgress(StringIds.ttl_syncing, progress);
                break;
            // Step 4 shows the count of remaining items with an indeterminate bar rather than a
            // percentage.
            case 4:
                updateSyncRemaining(StringIds.ttl_syncing, remaining);
                break;
            case 5:
                // A nonzero stored code at finish replaces the success notice: -10 posts the
                // invalid-password notice, while any other stored code posts nothing.
                if (syncState != 0) {
                    showPasswordError(syncState);
                } else {
                    notifyUnlocked(StringIds.ttl_synced, StringIds.msg_sync_progress_finished);
                }
                break;
            // Codes without a case, such as -10, are only recorded here; nothing is shown until
            // step 5 reads them back.
            default:
                syncState = message;
                break;
        }
    }

    /**
     * Only -10 produces output, with a tap action leading to sync settings.
     */
    private void showPasswordError(int message) {
        if (message == -10) {
            pendingIntent = createSyncSettingsIntent();
            notifyLocked(StringIds.ttl_sync_failed, StringIds.msg_sync_err_invalid_password);
        }
    }

    /**
     * All sync messages share notification ID 1, so a failure notice replaces any progress notice
     * already showing.
     */
    private void notifyLocked(int titleId, int messageId) {
        showLockedNotification(getString(titleId), getString(messageId), 1);
    }

    private void notifyUnlocked(int titleId, int messageId) {
        showUnlockedNotification(getString(titleId), getString(messageId), 1);
    }

    private String getString(int messageId) {
        return context.getString(messageId);
    }

    /**
     * With hasKeys, size is shown as a percentage of 100 under ID 5, so size 40 gives 40.0%;
     * otherwise size 0 posts the started notice and any other size the finished notice.
     */
    public void reportImport(boolean hasKeys, int finished, int size) {
        if (hasKeys) {
            updateImportProgress(StringIds.ttl_import, size, 100);
        } else {
            if (size == 0) {
                showUnlockedByResource(StringIds.ttl_import, StringIds.msg_import_progress_started, 5);
            } else {
                showUnlockedByResource(StringIds.ttl_import, StringIds.msg_import_progress_finished, 5);
            }
        }
    }

    public void reportExport(boolean hasKeys, int finished, int size) {
        if (hasKeys) {
            updateExportProgress(StringIds.ttl_export, size, 100);
        } else {
            if (size == 0) {
                showUnlockedByResource(StringIds.ttl_export, StringIds.msg_export_progress_started, 4);
            } else {
                showUnlockedByResource(StringIds.ttl_export, StringIds.msg_export_progress_finished, 4);
            }
        }
    }

    /**
     * The sum of finished and size is measured against 200, so finished 100 and size 50 show
     * 75.0%; the started notice appears only when both are 0.
     */
    public void reportMigration(boolean hasKeys, int finished, int size) {
        if (hasKeys) {
            updateMigrationProgress(StringIds.ttl_migration, finished + size, 200);
        } else {
            if (finished == 0 && size == 0) {
                showUnlockedByResource(StringIds.ttl_migration, StringIds.msg_migration_progress_started, 3);
            } else {
                showUnlockedByResource(StringIds.ttl_migration, StringIds.msg_migration_progress_finished, 3);
            }
        }
    }

    /**
     * State 3 always posts a remaining count of 1, and states outside 1 to 5 post nothing; failure
     * (5) pairs the failed title with the finished message.
     */
    public void updateConvertStatus(int state, long page, long maxPage) {
        switch (state) {
            case 1:
                showUnlockedByResource(StringIds.ttl_converting, StringIds.msg_convert_progress_started, 2);
                break;
            case 2:
                updateConvertProgress(StringIds.ttl_converting, page, maxPage);
                break;
            case 3:
                updateConvertRemaining(StringIds.ttl_converting, 1);
                break;
            case 4:
                showUnlockedByResource(StringIds.ttl_converted, StringIds.msg_convert_progress_finished, 2);
                break;
            case 5:
                showUnlockedByResource(StringIds.ttl_convert_failed, StringIds.msg_convert_progress_finished, 2);
                break;
        }
    }

    private void showUnlockedByResource(int titleId, int messageId, int notificationId) {
        showUnlockedNotification(getString(titleId), getString(messageId), notificationId);
    }

    /**
     * The locked icon is used only for sync failures; every other notice uses the unlocked icon.
     */
    private void showLockedNotification(String title, String text, int notificationId) {
        postNotification(title, text, notificationId, DrawableRes.ic_notification_locked);
    }

    private void showUnlockedNotification(String title, String text, int notificationId) {
        postNotification(title, text, notificationId, DrawableRes.ic_notification_unlocked);
    }

    private void updateSyncProgress(int titleId, int size) {
        postProgressNotification(1, titleId, StringIds.msg_sync_progress_progress, size, 1000);
    }

    private void updateSyncRemaining(int titleId, int size) {
        postCountNotification(1, titleId, StringIds.msg_sync_progress_remaining, size);
    }

    /**
     * params are applied as format arguments of the string resource.
     */
    private String formatString(int messageId, Object...params) {
        return context.getString(messageId, params);
    }

    /**
     * The tap action is attached and then cleared so it belongs to this one notice; progress and
     * count notices never read it.
     */
    private void postNotification(String title, String text, int notificationId, int iconId) {
        NotificationCompat.Builder builder = createNotificationBuilder();
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
            pendingIntent = null;
        }

        builder.setSmallIcon(iconId);
        builder.setColor(ContextCompat.getColor(context, R.color.cc_color_primary));
        builder.setContentTitle(title);
        builder.setContentText(text);

        // Big-text style lets the full message show when the notification is expanded instead of
        // being cut to one line.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(text);
        builder.setStyle(style);

        builder.setWhen(System.currentTimeMillis());
        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);

        getNotificationManager().notify(notificationId, builder.build());
    }

    private void postProgressNotification(int notificationId, int title, int format, long value, long max) {
        NotificationCompat.Builder builder = createNotificationBuilder();

        // Computed in double before narrowing: value 37 against max 200 gives 18.5, and the bar
        // below is then set to 1850 of 10000.
        float percentage = (float) (value * 100.0 / max);
        builder.setSmallIcon(DrawableRes.ic_notification_unlocked);
        builder.setColor(ContextCompat.getColor(context, R.color.cc_color_primary));
        builder.setContentTitle(getString(title));
        // The percentage goes in as a float format argument of the message resource.
        String text = formatString(format, percentage);
        builder.setContentText(text);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(text);
        builder.setStyle(style);

        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);

        // progress is shown in hundredths of a percent
        builder.setProgress(10000, (int) (percentage * 100.0F), false);

        getNotificationManager().notify(notificationId, builder.build());
    }

    private void postCountNotification(int notificationId, int title, int format, int remaining) {
        NotificationCompat.Builder builder = createNotificationBuilder();

        builder.setSmallIcon(DrawableRes.ic_notification_unlocked);
        builder.setColor(ContextCompat.getColor(context, R.color.cc_color_primary));
        builder.setContentTitle(getString(title));
        String text = formatString(format, remaining);
        builder.setContentText(text);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(text);
        builder.setStyle(style);

        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);

        // Indeterminate bar; the platform ignores the max and current values while it animates.
        builder.setProgress(1000, 0, true);

        getNotificationManager().notify(notificationId, builder.build());
    }

    private void updateExportProgress(int titleId, long size, long max) {
        postProgressNotification(4, titleId, StringIds.msg_export_progress, size, max);
    }

    private void updateConvertProgress(int titleId, long page, long maxPage) {
        postProgressNotification(2, titleId, StringIds.msg_convert_progress_progress, page, maxPage);
    }

    private void updateConvertRemaining(int titleId, int remaining) {
        postCountNotification(2, titleId, StringIds.msg_convert_progress_remaining, remaining);
    }

    private void updateImportProgress(int titleId, long size, long max) {
        postProgressNotification(5, titleId, StringIds.msg_import_progress, size, max);
    }

    private void updateMigrationProgress(int titleId, long size, long max) {
        postProgressNotification(3, titleId, StringIds.msg_migration_progress, size, max);
    }

    private PendingIntent createSyncSettingsIntent() {
        return createActivityIntent(SyncSettingActivity.class, false);
    }

    private PendingIntent createInitIntent() {
        return createActivityIntent(InitActivity.class, true);
    }

    private PendingIntent createSettingsIntent() {
        return createActivityIntent(SettingsActivity.class, false);
    }

    /**
     * Every activity shares request code 0 with FLAG_UPDATE_CURRENT; the pending intents stay
     * distinct because their target classes differ, and a repeat for the same class updates the
     * existing one. FLAG_IMMUTABLE keeps senders from filling in the intent, and Android 12 and
     * later require a mutability flag.
     */
    private PendingIntent createActivityIntent(Class<?> cls, boolean reset) {
        Intent notifyIntent = new Intent(context, cls);
        if (reset) {
            // Only the init screen clears activities above it and may start a new task, as a
            // launch from a notification without a calling activity needs.
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private NotificationManagerCompat getNotificationManager() {
        return NotificationManagerCompat.from(context);
    }

    public NotificationCompat.Builder createNotificationBuilder() {
        NotificationCompat.Builder builder;

        // From API 26 a channel ID is required; the platform does not show notices posted to a
        // channel that has not been created.
        if (hasNotificationChannels()) {
            builder = new NotificationCompat.Builder(context, "channel");
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        // Default title, which every posting routine overwrites.
        builder.setContentTitle(getString(StringIds.app_name));
        // Repeated updates under the same ID alert only the first time, which keeps frequent
        // progress posts quiet.
        builder.setOnlyAlertOnce(true);
        return builder;
    }

    private boolean hasNotificationChannels() {
        return Build.VERSION.SDK_INT >= 26;
    }
}
