/*
 * Runs the same sync as a sticky started Service driven by local broadcasts: onCreate registers a
 * receiver for the polling action, and each poll calls execute, which runs executeCore on a fresh
 * background thread. executeCore returns quietly unless the subclass allows it, the app is not
 * editing, the Drive preference is on and no run is in progress; then it starts a
 * SynchronizerAction whose callbacks forward to the abstract methods. Reports from the action are
 * broadcast with "SYNC_PROGRESS_ACTION", and a terminal result clears the busy flags so a later
 * poll can run.
 */
package com.zennolix.libs.app.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.prefs.PrefsStore;

import com.zennolix.libs.app.BaseApplication;
import com.zennolix.libs.app.BaseService;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyncServiceBase extends BaseService implements SynchronizerAction.ExecuteListener {

    /**
     * Set under the lock in executeCore and cleared by a terminal reportResult; while true, polls
     * are ignored.
     */
    private boolean processing = false;
    /**
     * Last reported values, resent together in every progress broadcast.
     */
    private int status;
    private int progress;
    private int remaining;

    /**
     * Kept so onDestroy can unregister the same receiver.
     */
    private BroadcastReceiver receiver;

    // abstract methods ----------------------------------------

    protected abstract  SyncAccount getSyncAccount();

    protected abstract  String getFolderTitle();

    protected abstract  String getRepoName();

    protected abstract void onReset();

    protected abstract void onEntry(final String entryType, final JSONObject json);

    protected abstract OutputStream openOutput(final String path) throws FileNotFoundException;

    protected abstract int applyTo(final State state) throws JSONException;

    protected abstract InputStream openStream(final String path);

    protected abstract void onFinished();

    protected abstract boolean isExecutable();

    // private methods -----------------------------------------

    private BroadcastReceiver registerReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the polling action starts a run; the filter below already limits delivery
                // to it.
                if (intent.getAction().equals("com.zennolix.libs.action.POLLING")) {
                    Log.d("SyncBaseService","received");
                    execute();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zennolix.libs.action.POLLING");
        // Registered with LocalBroadcastManager, so only broadcasts sent through it inside this
        // app trigger a poll, while progress goes out through the context's sendBroadcast.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);
        return receiver;
    }

    private void executeCore() {
        // Unlike the job variant, early exits return silently: there is no job to finish, and the
        // service keeps waiting for the next poll.
        if (!isExecutable()) {
            return;
        }

        BaseApplication app = (BaseApplication) getApplication();
        if (app.isEditing()) {
            return;
        }

        PrefsStore prefsHelper = new PrefsStore(this);
        if (!prefsHelper.isUsingGoogleDrive()) {
            return;
        }

        // Check and set share one lock, so overlapping polls cannot both start a run.
        synchronized (this) {
            if (this.processing) {
                return;
            }
            this.processing = true;
            app.setSyncing(true);
        }

        SyncAccount account = getSyncAccount();
        // Every callback forwards to this service's abstract methods, and the service itself
        // receives the reports.
        SynchronizerAction synchronizerAction = new SynchronizerAction(this, account) {
            @Override
            protected String getAppFolderTitle() {
                return SyncServiceBase.this.getFolderTitle();
            }

            @Override
            protected String getRepoName() {
                return SyncServiceBase.this.getRepoName();
            }

            @Override
            public void onReset() {
                SyncServiceBase.this.onReset();
            }

            @Override
            public int applyTo(State state) throws JSONException {
                return SyncServiceBase.this.applyTo(state);
            }

            @Override
            public void onEntry(String entryType, JSONObject json) {
                SyncServiceBase.this.onEntry(entryType, json);
            }

            @Override
            public OutputStream openOutput(String path) throws FileNotFoundException {
                return SyncServiceBase.this.openOutput(path);
            }

            @Override
            public InputStream openStream(String path) {
                return SyncServiceBase.this.openStream(path);
            }

            @Override
            public void onFinished() {
                SyncServiceBase.this.onFinished();
            }
        };
        synchronizerAction.execute(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    // public methods ------------------------------------------

    @Override
    public void reportResult(int result) {
        this.status = result;
        Log.i("SyncBaseService","onStatusChanged: " + result);

        Intent intent = new Intent();
        intent.putExtra("status", this.status);
        intent.putExtra("progress", this.progress);
        intent.putExtra("remaining", this.remaining);
        intent.setAction("SYNC_PROGRESS_ACTION");
        getBaseContext().sendBroadcast(intent);

        // 5 and negative results are terminal and open the service to the next poll; any other
        // result leaves processing set.
        if (result == 5 || result < 0) {
            this.processing = false;
            BaseApplication app = (BaseApplication) getApplication();
            app.setSyncing(false);
        }
    }

    @Override
    public void reportProgress(int progress) {
        this.progress = progress;
        Log.i("SyncBaseService","onProgress: " + progress);

        Intent intent = new Intent();
        // Progress broadcasts always carry status 3.
        intent.putExtra("status", 3);
        intent.putExtra("progress", this.progress);
        intent.putExtra("remaining", this.remaining);
        intent.setAction("SYNC_PROGRESS_ACTION");
        getBaseContext().sendBroadcast(intent);
    }

    @Override
    public void reportRemaining(int remaining) {
        this.remaining = remaining;
        Log.i("SyncBaseService","onRemaining: " + remaining);

        Intent intent = new Intent();
        // Remaining-count broadcasts always carry status 4.
        intent.putExtra("status", 4);
        intent.putExtra("progress", this.progress);
        intent.putExtra("remaining", this.remaining);
        intent.setAction("SYNC_PROGRESS_ACTION");
        getBaseContext().sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        Log.i("SyncBaseService","onCreate");

        // Registered once per service instance and released in onDestroy.
        this.receiver = registerReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Log.i("SyncBaseService","onStartCommand Received start id " + startId + ": " + intent);

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i("SyncBaseService","onDestroy");
        // Unregisters the receiver from onCreate, so polls stop reaching a destroyed service.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this.receiver);
    }

    void execute() {
        // Each poll starts a new thread; its looper quits once the posted run is done.
        HandlerThread thread = new HandlerThread("other");
        thread.start();
        // The handler runs on the new thread's looper, so executeCore never runs on the thread
        // that received the poll.
        Handler handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                executeCore();
            }
        });
        thread.quitSafely();
    }
}
