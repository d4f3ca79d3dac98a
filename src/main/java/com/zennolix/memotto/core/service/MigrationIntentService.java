/*
 * Runs a MigrationExecutor migration as a foreground service and publishes its state through local
 * broadcasts and the notification. onHandleIntent reads two extras and calls startMigration, which
 * decides whether to run; runMigrationInBackground then executes runMigrationCore on a new
 * HandlerThread and waits for it. runMigrationCore keeps the shared processing, progress and
 * secondaryProgress fields current through the executor's listener. A receiver registered in
 * onCreate answers status and progress requests from those same fields on the main thread.
 */
package com.zennolix.memotto.core.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennolix.libs.app.BaseIntentService;
import com.zennolix.memotto.core.content.MigrationExecutor;
import com.zennolix.memotto.core.content.NotificationHelper;
import com.zennolix.memotto.drawable.MemottoAppBase;
import com.zennolix.memotto.storage.StorageSettings;

public class MigrationIntentService extends BaseIntentService {

    private static final String TAG = "MigrationIntentService";

    private NotificationHelper notifier;
    /**
     * Kept so onDestroy unregisters the same instance that onCreate registered.
     */
    private BroadcastReceiver receiver;

    /**
     * processing blocks a second run while one is active and is what status replies report;
     * progress and secondaryProgress hold the last listener values.
     */
    private boolean processing = false;
    private int progress = 0;
    private int secondaryProgress = 0;

    public MigrationIntentService() {
        super("MigrationIntentService");
    }

    /**
     * Answers status and progress requests from the UI with the current fields, until onDestroy
     * unregisters the receiver.
     */
    private BroadcastReceiver registerStatusReceiver() {

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "received: " + intent.getAction());
                if (intent.getAction().equals("com.zennolix.memotto.core.action.REQUEST_STATUS")) {
                    sendStatusBroadcast();
                } else if (intent.getAction().equals("com.zennolix.memotto.core.action.REQUEST_PROGRESS")) {
                    sendProgressBroadcast();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zennolix.memotto.core.action.REQUEST_STATUS"); //$NON-NLS-1$
        intentFilter.addAction("com.zennolix.memotto.core.action.REQUEST_PROGRESS"); //$NON-NLS-1$
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(receiver, intentFilter);
        return receiver;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        receiver = registerStatusReceiver();

        notifier = new NotificationHelper(this);
        Notification notification = notifier.createNotificationBuilder().build();
        startForeground(3, notification);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d(TAG, "onHandleIntent");

        if (intent == null)
            return;

        // Shows the last known state before anything runs.
        notifier.reportMigration(processing, progress, secondaryProgress);

        Bundle bundle = intent.getExtras();
        // Without extras, the run is a normal migration with no access token.
        boolean clear_and_redo = false;
        String dbx_access_token = null;

        if (bundle != null) {
            clear_and_redo = bundle.getBoolean("clear_and_redo", false); //$NON-NLS-1$
            dbx_access_token = bundle.getString("dbx_access_token"); //$NON-NLS-1$
        }

        // The migration runs on its own thread; onHandleIntent waits for it to finish.
        startMigration(clear_and_redo, dbx_access_token);
    }

    /**
     * Returns without migrating when the app cannot unlock, or when there are no diaries and
     * clear_and_redo is not set. processing is tested and set under the service's lock so only one
     * caller gets through. migrate blocks until the executor finishes; the flags are then reset,
     * the notification shows the end state and the service stops.
     */
    private void runMigrationCore(boolean clear_and_redo, String dbx_access_token) {

        // Only whether a token is present is logged, never its value.
        Log.i(TAG, "execMigrationCore(): " + clear_and_redo + " : " + (dbx_access_token != null ? "***" : "null")); //$NON-NLS-1$ //$NON-NLS-2$

        MemottoAppBase app = (MemottoAppBase) getApplication();
        if (!app.canUnlock()) {
            Log.i(TAG, "execMigration(): need auth."); //$NON-NLS-1$
            return;
        }

        if (!clear_and_redo && !app.hasDiaries()) {
            Log.i(TAG, "execMigration(): skip migration."); //$NON-NLS-1$
            return;
        }

        synchronized (this) {
            if (processing) {
                Log.i(TAG, "execMigration(): already processing."); //$NON-NLS-1$
                return;
            }

            app.setActive(true);
            processing = true;
        }

        Log.i(TAG, "execMigration(): exec migration."); //$NON-NLS-1$

        // do exec migration
        final MigrationExecutor executor = new MigrationExecutor(dbx_access_token);

        // Each callback stores its value in the field before broadcasting, so a later
        // REQUEST_PROGRESS gets the same figures.
        executor.migrate(this, clear_and_redo, new MigrationExecutor.ProgressListener() {
            @Override
            public void onProgress(int progress) {
                MigrationIntentService.this.progress = progress;
                sendProgressBroadcast();
            }

            @Override
            public void onDownloadProgress(int secondaryProgress) {
                MigrationIntentService.this.secondaryProgress = secondaryProgress;
                sendProgressBroadcast();
            }

            @Override
            public void onError(String reason) {
                // Errors are only broadcast; once migrate returns, the flags are still reset
                // below.
                sendFailedBroadcast(reason);
            }
        });

        Log.i(TAG, "execMigration(): finished."); //$NON-NLS-1$
        app.setActive(false);
        processing = false;

        notifier.reportMigration(processing, progress, secondaryProgress);

        stopSelf();
    }

    /**
     * True when any running service entry has this class's name.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MigrationIntentService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * quitSafely lets the already posted runnable finish before the looper stops, and join holds
     * the caller until then, so onHandleIntent returns only after the migration. When interrupted,
     * the interrupt flag is restored and the call returns without waiting further.
     */
    private void runMigrationInBackground(final boolean clear_and_redo, final String dbx_access_token) {

        // Each run starts a new thread, whose looper quits once the migration has run.
        HandlerThread handlerThread = new HandlerThread("migration service");
        handlerThread.start();

        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            public void run() {
                runMigrationCore(clear_and_redo, dbx_access_token);
            }
        });
        handlerThread.quitSafely();
        try {
            handlerThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A clear_and_redo request always runs. Otherwise the run happens only when isSwitchToOldData
     * is true, and the service stops itself when it is not.
     */
    private void startMigration(boolean clear_and_redo, String dbx_access_token) {
        Log.i(TAG, "execMigration(): " + clear_and_redo + " : " + (dbx_access_token != null ? "***" : "null")); //$NON-NLS-1$ //$NON-NLS-2$

        StorageSettings settings = new StorageSettings(getApplicationContext());
        if (clear_and_redo) {
            runMigrationInBackground(true, dbx_access_token);

        } else if (!settings.isSwitchToOldData()) {
            Log.i(TAG, "execMigration(): skipped"); //$NON-NLS-1$
            stopSelf();

        } else {
            runMigrationInBackground(false, dbx_access_token);
        }
    }

    /**
     * Sends both progress values to local listeners and shows them in the notification.
     */
    private void sendProgressBroadcast() {
        Log.d(TAG, "sendProgressBroadcast(): " + progress); //$NON-NLS-1$
        Intent intent = new Intent();
        intent.putExtra("progress", progress); //$NON-NLS-1$
        intent.putExtra("secondary_progress", secondaryProgress); //$NON-NLS-1$
        intent.setAction("com.zennolix.memotto.core.action.PROGRESS"); //$NON-NLS-1$
        LocalBroadcastManager.getInstance(MigrationIntentService.this).sendBroadcast(intent);

        notifier.reportMigration(processing, progress, secondaryProgress);
    }

    private void sendFailedBroadcast(String reason) {
        Log.d(TAG, "sendFailedBroadcast(): " + reason); //$NON-NLS-1$
        Intent intent = new Intent();
        intent.putExtra("reason", reason); //$NON-NLS-1$
        intent.setAction("com.zennolix.memotto.core.action.FAILED"); //$NON-NLS-1$
        LocalBroadcastManager.getInstance(MigrationIntentService.this).sendBroadcast(intent);
    }

    /**
     * processing_now tells whether a run is active at the moment of the request.
     */
    private void sendStatusBroadcast() {
        Log.d(TAG, "sendStatusBroadcast(): " + processing); //$NON-NLS-1$
        Intent intent = new Intent();
        intent.putExtra("processing_now", processing); //$NON-NLS-1$
        intent.setAction("com.zennolix.memotto.core.action.STATUS"); //$NON-NLS-1$
        LocalBroadcastManager.getInstance(MigrationIntentService.this).sendBroadcast(intent);

        notifier.reportMigration(processing, progress, secondaryProgress);
    }

}
