/*
 * Runs a sync as an Android JobService: onStartJob keeps the job parameters and hands work to a
 * background thread, where executeCore checks that syncing is allowed and not already running,
 * then builds a SynchronizerAction whose callbacks forward to the abstract methods a subclass
 * implements. Reports from that action come back through the ExecuteListener methods, which
 * broadcast them with the action "SYNC_PROGRESS_ACTION". The processing flag and the application's
 * syncing flag are set before the action starts and cleared when a terminal result arrives, which
 * also finishes the job.
 */
package com.zennolix.libs.app.sync;

import android.app.job.JobParameters;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.prefs.PrefsStore;

import com.zennolix.libs.app.BaseApplication;
import com.zennolix.libs.app.BaseJobService;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyncJobServiceBase extends BaseJobService implements SynchronizerAction.ExecuteListener {

    /**
     * Last reported values, resent together in every broadcast so a receiver sees status, progress
     * and remaining side by side.
     */
    private int status;
    private int progress;
    private int remaining;

    /**
     * Prevents overlapping runs; set under the lock in executeCore and cleared by a terminal
     * reportResult.
     */
    private boolean processing = false;
    /**
     * Stored by onStartJob and handed to jobFinished.
     */
    private JobParameters jobParameters;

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

    private void executeCore() {
        Log.i("SyncBaseJobService","executeCore()");

        // Each early exit calls finishJob, because onStartJob returned true and the job stays open
        // until jobFinished is called.
        if (!isExecutable()) {
            Log.i("SyncBaseJobService","finish: not isExecutable()");
            finishJob();
            return;
        }

        BaseApplication app = (BaseApplication) getApplication();
        // The job ends early when app.isEditing() is true.
        if (app.isEditing()) {
            Log.i("SyncBaseJobService","finish: app.isEditingNow()");
            finishJob();
            return;
        }

        PrefsStore prefsHelper = new PrefsStore(this);
        if (!prefsHelper.isUsingGoogleDrive()) {
            Log.i("SyncBaseJobService","finish: not prefsHelper.useGoogleDrive()");
            finishJob();
            return;
        }

        // Check and set happen under one lock, so two runs started together cannot both pass.
        synchronized (this) {
            if (this.processing) {
                Log.i("SyncBaseJobService","finish: mProcessingNow: " + this.processing);
                finishJob();
                return;
            }
            this.processing = true;
            app.setSyncing(true);
        }

        SyncAccount account = getSyncAccount();
        // Every callback forwards to this service's abstract methods; the service itself is passed
        // as the ExecuteListener that receives reports.
        SynchronizerAction synchronizerAction = new SynchronizerAction(this, account) {

            @Override
            protected String getAppFolderTitle() {
                return SyncJobServiceBase.this.getFolderTitle();
            }

            @Override
            protected String getRepoName() {
                return SyncJobServiceBase.this.getRepoName();
            }

            @Override
            public void onReset() {
                SyncJobServiceBase.this.onReset();
            }

            @Override
            public int applyTo(State state) throws JSONException {
                return SyncJobServiceBase.this.applyTo(state);
            }

            @Override
            public void onEntry(String entryType, JSONObject json) {
                SyncJobServiceBase.this.onEntry(entryType, json);
            }

            @Override
            public OutputStream openOutput(String path) throws FileNotFoundException {
                return SyncJobServiceBase.this.openOutput(path);
            }

            @Override
            public InputStream openStream(String path) {
                return SyncJobServiceBase.this.openStream(path);
            }

            @Override
            public void onFinished() {
                SyncJobServiceBase.this.onFinished();
            }
        };
        // From here the job is finished only by a terminal reportResult.
        synchronizerAction.execute(this);
    }

    private void finishJob() {
        // jobFinished is there on every level that runs jobs (21 and up).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            jobFinished(this.jobParameters, false);
        }
    }

    // public methods ------------------------------------------

    @Override
    public void reportResult(int result) {
        this.status = result;
        Log.i("SyncBaseJobService","onStatusChanged: " + result);

        Intent intent = new Intent();
        intent.putExtra("status", this.status);
        intent.putExtra("progress", this.progress);
        intent.putExtra("remaining", this.remaining);
        intent.setAction("SYNC_PROGRESS_ACTION");
        getBaseContext().sendBroadcast(intent);

        // 5 and any negative value are terminal: 5 or -1 clear both flags and finish the job,
        // while 3 only broadcasts.
        if (result == 5 || result < 0) {
            this.processing = false;
            BaseApplication app = (BaseApplication) getApplication();
            app.setSyncing(false);

            finishJob();
            Log.i("SyncBaseJobService","job finished");
        }
    }

    @Override
    public void reportProgress(int progress) {
        this.progress = progress;
        Log.i("SyncBaseJobService","onProgress: " + progress);

        Intent intent = new Intent();
        // Progress broadcasts always carry status 3, whatever result was last reported.
        intent.putExtra("status", 3);
        intent.putExtra("progress", this.progress);
        intent.putExtra("remaining", this.remaining);
        intent.setAction("SYNC_PROGRESS_ACTION");
        getBaseContext().sendBroadcast(intent);
    }

    @Override
    public void reportRemaining(int remaining) {
        this.remaining = remaining;
        Log.i("SyncBaseJobService","onRemaining: " + remaining);

        Intent intent = new Intent();
        // Remaining-count broadcasts always carry status 4.
        intent.putExtra("status", 4);
        intent.putExtra("progress", this.progress);
        intent.putExtra("remaining", this.remaining);
        intent.setAction("SYNC_PROGRESS_ACTION");
        getBaseContext().sendBroadcast(intent);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i("SyncBaseJobService","onStartJob");
        this.jobParameters = params;
        execute();
        // true tells the system the work goes on in another thread until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i("SyncBaseJobService","onStopJob");
        finishJob();
        // false asks the system not to reschedule the stopped job.
        return false;
    }

    void execute() {
        Log.i("SyncBaseJobService","execute()");
        // Each call starts a new thread; its looper quits once the posted run is done.
        HandlerThread thread = new HandlerThread("other");
        thread.start();
        // The handler is bound to the new thread's looper, so executeCore runs off the calling
        // thread.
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
