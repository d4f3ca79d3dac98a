/*
 * IntentService that the repeating alarm starts on versions before Android O. Each start sends one
 * local broadcast with the POLLING action from the application context, on the service's worker
 * thread. Its context is wrapped to the saved language before resources load.
 */
package com.zennolix.libs.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.prefs.PrefsStore;

public class PollingService extends IntentService {
    public PollingService() {
        // The name labels the worker thread.
        super("PollingService");
    }

    private static void broadcastAction(Context context, String action) {
        Log.d("PollingService", "sendBroadcast(): " + action);
        Intent intent = new Intent();
        intent.setAction(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrapContext(base, new PrefsStore(base).getLanguageLocale()));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        broadcastAction(getApplicationContext(), "com.zennolix.libs.action.POLLING");
    }
}
