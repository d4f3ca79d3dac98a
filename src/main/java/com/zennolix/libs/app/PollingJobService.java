/*
 * Job that the periodic schedule runs on Android O and later. It sends only a local JOB_POLLING
 * broadcast from the application context, and the application's receiver turns that broadcast into
 * one-shot jobs for its job classes. Its context is wrapped to the saved language like the other
 * base components.
 */
package com.zennolix.libs.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.prefs.PrefsStore;

public class PollingJobService extends JobService {
    private static void broadcastAction(Context context, String action) {
        Log.d("PollingJobService", "sendBroadcast(): " + action);
        Intent intent = new Intent();
        intent.setAction(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrapContext(base, new PrefsStore(base).getLanguageLocale()));
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        broadcastAction(getApplicationContext(), "com.zennolix.libs.action.JOB_POLLING");
        // The broadcast only has the app schedule its sync jobs, so this job has nothing left
        // to do.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the system not to retry, since nothing is pending when the job is
        // stopped.
        return false;
    }
}
