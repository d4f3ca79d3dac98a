/*
 * Application object that keeps background polling going and holds app-wide flags and key helpers.
 * On creation it starts each registered service class that is not already running, schedules a
 * periodic poll, and listens for preference changes and local broadcasts. On Android O and later
 * the poll is a persisted JobScheduler job that runs PollingJobService, and that job's broadcast
 * comes back here to schedule one delayed job per class added through addJobClass. Below O it is
 * an inexact repeating alarm that starts PollingService. Service classes added after onCreate are
 * only started by a later startBackgroundServices call.
 */
package com.zennolix.libs.app;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import app.prefs.LocalProperties;
import app.prefs.PrefsStore;

import java.util.ArrayList;
import java.util.List;

public class BaseApplication extends MultiDexApplication implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * True once scheduleService has run and until cancelService runs, and rescheduleService reads
     * it to decide whether to cancel first. It starts false in each new process.
     */
    private boolean serviceScheduled = false;
    /**
     * Stored by setEditing and returned by isEditing. Nothing else in this class reads it.
     */
    private boolean editing = false;
    /**
     * Stored by setSyncing and returned by isSyncing. Nothing else in this class reads it.
     */
    private boolean syncing = false;
    /**
     * Classes that startBackgroundServices starts. Their order has no effect there.
     */
    private List<Class> serviceClasses = new ArrayList<>();
    /**
     * A class's position in this list sets its job id. If the same class is added twice, both
     * entries get the id of the first position, so the second schedule replaces the first.
     */
    private List<Class> jobClasses = new ArrayList<>();

    /**
     * Compares fully qualified class names against every service the ActivityManager reports. On
     * Android O and later that report covers only this app's own services.
     */
    private boolean isServiceRunning(Class serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Undoes scheduleService for whichever mechanism this API level uses.
     */
    private void cancelService() {
        Log.d("BaseApplication", "cancelService()");
        Context context = getBaseContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Job id 4145 must equal the id used in scheduleService or the periodic job would
            // survive cancellation.
            jobScheduler.cancel(4145);
        } else {
            // Same request code, intent and target as in scheduleService, so this PendingIntent
            // matches the registered one and the alarm is cancelled.
            PendingIntent pendingIntent = PendingIntent.getService(
                    context,
                    -1,
                    new Intent(context, PollingService.class),
                    PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
        serviceScheduled = false;
    }

    /**
     * The interval, and below O the wakeup type, are read from PrefsStore at call time. Changed
     * values only apply after a new call, which rescheduleService makes.
     */
    private void scheduleService() {
        Log.d("BaseApplication", "scheduleService()");
        Context context = getBaseContext();
        PrefsStore prefsStore = new PrefsStore(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            long SyncIntervalMillis = prefsStore.getSyncIntervalMillis();
            ComponentName componentName = new ComponentName(this, PollingJobService.class);
            // The job may run anywhere in the last 300000 ms of each period. For example, with a
            // 3600000 ms interval each run starts between minute 55 and minute 60.
            final long FLEX_TIME = 300000;
            // Job id 4145 is the one cancelService cancels. Scheduling again with the same id
            // replaces the pending job instead of adding a second one.
            JobInfo jobInfo = new JobInfo.Builder(4145, componentName)
                    .setPeriodic(SyncIntervalMillis, FLEX_TIME)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build();
            jobScheduler.schedule(jobInfo);
        } else {
            // Request code -1 with FLAG_UPDATE_CURRENT reuses the same PendingIntent each time, so
            // a new alarm replaces the old one.
            PendingIntent pendingIntent = PendingIntent.getService(
                    context,
                    -1,
                    new Intent(context, PollingService.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The first trigger is the current wall-clock time, and the alarm then repeats
            // inexactly at the stored interval.
            alarmManager.setInexactRepeating(
                    prefsStore.getSyncWakeupType(),
                    System.currentTimeMillis(),
                    prefsStore.getSyncIntervalMillis(),
                    pendingIntent);

            Log.d("BaseApplication", "SyncIntervalMillis: " + prefsStore.getSyncIntervalMillis());
        }

        serviceScheduled = true;
    }

    /**
     * On O and later, registers a local receiver that turns each JOB_POLLING broadcast from
     * PollingJobService into startPeriodicJobs. Below O it registers nothing and returns null.
     * onCreate does not keep the returned receiver.
     */
    private BroadcastReceiver registerJobReceiver() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.zennolix.libs.action.JOB_POLLING")) {
                    Log.d("BaseApplication", "received");
                    startPeriodicJobs();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zennolix.libs.action.JOB_POLLING");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);

        return broadcastReceiver;
    }

    /**
     * Can be called again: it starts only the registered services that are not currently running.
     */
    public void startBackgroundServices() {
        Log.d("BaseApplication", "startMyServices()");
        for (Class serviceClass : serviceClasses) {
            if (!isServiceRunning(serviceClass)) {
                startService(new Intent(this, serviceClass));
            }
        }
    }

    /**
     * Schedules a one-shot job for each registered class that is not running, with a delay of at
     * least 3000 ms and no other constraints. If a class's job is still pending, scheduling it
     * again under the same id replaces it and pushes its start back by the delay.
     */
    private void startPeriodicJobs() {
        Log.d("BaseApplication", "startPeriodicJobServices()");
        for (Class jobServiceClass : jobClasses) {
            if (!isServiceRunning(jobServiceClass)) {
                // Each job class gets its own id (1, 2, ... in the order added), so scheduling one
                // class does not replace another's pending job.
                final int JOB_ID = 1 + jobClasses.indexOf(jobServiceClass);

                ComponentName serviceComponent = new ComponentName(this, jobServiceClass);

                JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceComponent);

                final long JOB_DELAY_MS = 3000;
                builder.setMinimumLatency(JOB_DELAY_MS);

                final JobInfo jobInfo = builder.build();

                JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.schedule(jobInfo);

                Log.d("BaseApplication", "job scheduled: " + jobInfo.getService().flattenToShortString());
            }
        }
    }

    public void setSyncing(boolean syncing) {
        synchronized (this) {
            this.syncing = syncing;
        }
    }

    /**
     * Returns null when no password is saved. Otherwise it opens LocalProperties with the stored
     * key and checksum. If that fails verification, a new key and its normalized checksum replace
     * both the object in use and the values in PrefsStore, and the password is read from the new
     * LocalProperties.
     */
    protected String getAccessToken() {
        PrefsStore store = new PrefsStore(this);
        if (!store.isPasswordSaved()) {
            return null;
        }

        String key = store.getPassKey();
        String checksum = store.getPassKeyChecksum();

        LocalProperties props = new LocalProperties(this, key, checksum);
        if (!props.isVerified()) {
            key = LocalProperties.newEncodedKey();
            checksum = LocalProperties.normalize(key);

            props = new LocalProperties(this, key, checksum);

            store.setPassKey(key);
            store.setPassKeyChecksum(checksum);
        }

        return props.getPassword();
    }
    public boolean isEditing() {
        return editing;
    }
    public boolean isSyncing() {
        return syncing;
    }
    /**
     * Cancels first only if this process already scheduled, then schedules with the current
     * preferences.
     */
    public void rescheduleService() {
        if (serviceScheduled) {
            cancelService();
        }

        scheduleService();
    }

    /**
     * Services start first and the poll is scheduled next. The preference listener and job
     * receiver are registered last, so neither one fires during this first scheduling.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("BaseApplication", "onCreate()");

        startBackgroundServices();
        rescheduleService();

        PrefsStore prefs = new PrefsStore(this);
        prefs.registerListener(this);

        registerJobReceiver();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d("BaseApplication", "onSharedPreferenceChanged(): key "+key);
        // Only the interval and wakeup preferences change the schedule; other keys, and the null
        // key that clear() delivers, are ignored.
        if ("sync_interval".equals(key) || "wakeup_on_sync".equals(key)) {
            // Called for either key, and it reads both values again.
            rescheduleService();
        }
    }

    public void setEditing(boolean editing) {
        synchronized (this) {
            this.editing = editing;
        }
    }

    protected void addServiceClass(Class serviceClass) {
        serviceClasses.add(serviceClass);
    }

    protected void addJobClass(Class jobServiceClass) {
        jobClasses.add(jobServiceClass);
    }

    /**
     * Uses the same key check and renewal as getAccessToken, then saves rootFolderName as the
     * LocalProperties password, or an empty string when no password is saved. The check runs even
     * when nothing is saved, so a failed verification still replaces the stored key.
     */
    public void selectFolder(String rootFolderName) {
        PrefsStore store = new PrefsStore(this);
        String key = store.getPassKey();
        String checksum = store.getPassKeyChecksum();

        LocalProperties props = new LocalProperties(this, key, checksum);
        if (!props.isVerified()) {
            key = LocalProperties.newEncodedKey();
            checksum = LocalProperties.normalize(key);

            props = new LocalProperties(this, key, checksum);

            store.setPassKey(key);
            store.setPassKeyChecksum(checksum);
        }

        if (store.isPasswordSaved()) {
            props.setPassword(rootFolderName);
        } else {
            props.setPassword("");
        }

        props.save();
    }
}
