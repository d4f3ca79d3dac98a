/*
 * On the boot-completed broadcast, runs the subclass's onBootCompleted on a new thread; other
 * actions are ignored.
 */
package app.startup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class BaseStartupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BaseStartupReceiver", "onReceive:");
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // onReceive returns without waiting for the thread, so the work runs off the
            // receiver's thread.
            new Thread(new Runnable() {
                public void run() {
                    onBootCompleted();
                }
            }).start();
        }
    }

    protected abstract void onBootCompleted();

}
