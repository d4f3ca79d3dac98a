/*
 * Runs diary migration in the background when asked over the app's local broadcast bus, and
 * reports its status and progress the same way. The receiver made in onCreate handles four
 * actions: polling or a migrate request leads through startMigration and scheduleMigration to
 * runMigration on a new HandlerThread, while status and progress requests are answered at once
 * from the fields. runMigration passes its guards, marks the application active, sets the shared
 * processing flag and runs a MigrationExecutor whose listener updates progress and rebroadcasts
 * it. The receiver is registered in onCreate and unregistered in onDestroy, so requests are heard
 * only while the service exists.
 */
package com.zennolix.memotto.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennolix.libs.app.BaseService;
import com.zennolix.memotto.drawable.MemottoAppBase;
import com.zennolix.memotto.storage.StorageSettings;
import com.zennolix.memotto.core.content.MigrationExecutor;

public class MigrationService extends BaseService {

    private static final String TAG = "MigrationService";

    /**
     * Kept so that onDestroy unregisters the same instance that onCreate registered.
     */
    private BroadcastReceiver receiver = null;


    /**
     * Set under the lock on this in runMigration and sent as "processing_now" by broadcastStatus;
     * while it is true, a second runMigration returns at once.
     */
    private boolean processing = false;
    /**
     * Latest values from the executor's onProgress and onDownloadProgress; both start at 0 and go
     * out together in every progress broadcast.
     */
    private int progress = 0;
    private int secondaryProgress = 0;


    public MigrationService() {
    }


    /**
     * Builds the receiver, registers it with LocalBroadcastManager and returns it so the caller
     * can keep it for unregistering.
     */
    private BroadcastReceiver createReceiver() {
        BroadcastReceiver _ret = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                Log.d(TAG, "received: " + intent.getAction());
                // Polling and an explicit migrate request are handled the same way; with no
                // extras, clearAndRedo is false and the token is null.
                if (intent.getAction().equals("com.zennolix.libs.action.POLLING")
                        || intent.getAction().equals("com.zennolix.memotto.core.action.REQUEST_MIGRATE")) {
                    boolean _clearAndRedo = false;
                    String _accessToken = null;
                    Bundle _extra = intent.getExtras();
                    if (_extra != null) {
                        _clearAndRedo = _extra.getBoolean("clear_and_redo", false);
                        _accessToken = _extra.getString("dbx_access_token");
                    }
                    startMigration(_clearAndRedo, _accessToken);

                }
                else if (intent.getAction().equals("com.zennolix.memotto.core.action.REQUEST_STATUS")) {
                    broadcastStatus();

                }
                else if (intent.getAction().equals("com.zennolix.memotto.core.action.REQUEST_PROGRESS")) {
                    broadcastProgress();

                }
            }
        };
        // Only actions added to this filter reach onReceive, so a new action needs an entry both
        // here and in the checks above.
        IntentFilter _filter = new IntentFilter();
        _filter.addAction("com.zennolix.libs.action.POLLING");
        _filter.addAction("com.zennolix.memotto.core.action.REQUEST_MIGRATE");
        _filter.addAction("com.zennolix.memotto.core.action.REQUEST_STATUS");
        _filter.addAction("com.zennolix.memotto.core.action.REQUEST_PROGRESS");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(_ret, _filter);
        return _ret;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients talk to the service only through local broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        receiver = createReceiver();

    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand Received start id " + startId + ": " + intent);
        // START_STICKY asks the system to recreate the service if it is killed; the intent itself
        // is ignored.
        return START_STICKY;
    }


    /**
     * Runs on the thread made by scheduleMigration. The checks go in order: the app must be able
     * to unlock, then diaries must exist unless clearAndRedo is set, then no other run may be in
     * progress.
     */
    private void runMigration(boolean clearAndRedo, String accessToken) {
        // the access token is a secret, so only its presence is logged
        Log.i(TAG, "execMigrationCore(): " + clearAndRedo + " : " + (accessToken == null ? "null" : "********"));
        MemottoAppBase _app = (MemottoAppBase) getApplication();
        if (!_app.canUnlock()) {
            Log.i(TAG, "execMigration(): need auth.");
            return;
        }
        // For example, clearAndRedo false with no diaries returns here without touching the active
        // or processing flags.
        if (!clearAndRedo && !_app.hasDiaries()) {
            Log.i(TAG, "execMigration(): skip migration.");
            return;
        }

        // The check and the set happen in one synchronized block, so two threads cannot both see
        // false and both start.
        synchronized (this) {
            if (processing) {
                Log.i(TAG, "execMigration(): already processing.");
                return;
            }
            // While the app is active, both sync services' isExecutable return false, so sync
            // stays off during migration.
            _app.setActive(true);
            processing = true;
        }
        Log.i(TAG, "execMigration(): exec migration.");

        MigrationExecutor _executor = new MigrationExecutor(accessToken);
        _executor.migrate(this, clearAndRedo, new MigrationExecutor.ProgressListener() {

            @Override
            public void onProgress(int progress) {
                MigrationService.this.progress = progress;
                broadcastProgress();
            }

            @Override
            public void onDownloadProgress(int progress) {
                MigrationService.this.secondaryProgress = progress;
                broadcastProgress();
            }

            @Override
            public void onError(String reason) {
                broadcastFailure(reason);
            }
        });


        Log.i(TAG, "execMigration(): finished.");
        // Cleared once migrate returns, which lets sync run again and makes status report false.
        _app.setActive(false);
        processing =false;
    }


    /**
     * Called from the receiver. A clear-and-redo request is always scheduled; a plain request is
     * scheduled only when StorageSettings.isSwitchToOldData() is true.
     */
    private void startMigration(boolean clearAndRedo, String accessToken) {
        // the access token is a secret, so only its presence is logged
        Log.i(TAG, "execMigration(): " + clearAndRedo + " : " + (accessToken == null ? "null" : "********"));
        StorageSettings _s = new StorageSettings(getApplicationContext());
        if (clearAndRedo) {
            scheduleMigration(true, accessToken);
        }
        else {
            if (!_s.isSwitchToOldData()) {
                // migration skip.
                Log.i(TAG, "execMigration(): skipped");
                return;
            }
            scheduleMigration(false, accessToken);
        }

    }


    /**
     * Each request starts a new HandlerThread, whose looper quits once the posted migration has
     * run.
     */
    private void scheduleMigration(final boolean clearAndRedo, final String accessToken) {
        final HandlerThread _ht = new HandlerThread("migration service");
        _ht.start();

        // The handler is tied to the new thread's looper, so runMigration runs off the thread that
        // delivered the broadcast.
        final Handler _h = new Handler(_ht.getLooper());
        _h.post(new Runnable() {
            @Override
            public void run() {
                runMigration(clearAndRedo, accessToken);
            }
        });
        _ht.quitSafely();
    }

    /**
     * Sends both progress values in every broadcast, so a listener always gets a matching pair.
     */
    private void broadcastProgress() {
        Log.d(TAG, "sendProgressBroadcast(): " + progress);
        Intent _intent = new Intent();
        _intent.putExtra("progress", progress);
        _intent.putExtra("secondary_progress", secondaryProgress);
        _intent.setAction("com.zennolix.memotto.core.action.PROGRESS");
        LocalBroadcastManager.getInstance(this).sendBroadcast(_intent);
    }

    /**
     * Only reports the reason; it does not stop or reset the migration.
     */
    private void broadcastFailure(String reason) {
        Log.d(TAG, "sendFailedBroadcast(): " + reason);
        Intent _intent = new Intent();
        _intent.putExtra("reason", reason);
        _intent.setAction("com.zennolix.memotto.core.action.FAILED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(_intent);
    }


    /**
     * Reports the processing flag as it is when the request arrives.
     */
    private void broadcastStatus() {
        Log.d(TAG, "sendStatusBroadcast(): " + processing);
        Intent _intent = new Intent();
        _intent.putExtra("processing_now", processing);
        _intent.setAction("com.zennolix.memotto.core.action.STATUS");
        LocalBroadcastManager.getInstance(this).sendBroadcast(_intent);
    }

}
