package com.zennolix.libs0.lock.view;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.helper.KeyManager;
import app.sync.SyncApplication;

/**
 * Locks the app again when it comes back after at least the chosen delay in the background: the
 * default key replaces the passcode key and the passcode screen is opened.
 */
public class LockTimer implements LockController {
    private final Context context;
    private final Class<?> blindActivity;
    private final long delayMillis;

    // Visible screens; the app is in the background when it drops to 0.
    private int visible;
    private long hiddenAt;

    public LockTimer(Context context, Class<?> blindActivity, int seconds) {
        this.context = context;
        this.blindActivity = blindActivity;
        // Multiplying by a long avoids int overflow for large values. For example, 3,000,000
        // seconds is 3,000,000,000 ms, which exceeds the int range.
        this.delayMillis = seconds * 1000L;
    }

    @Override
    public void setVisible(boolean isVisible) {
        if (!isVisible) {
            // The check on visible > 0 keeps the count from going negative when a hide arrives
            // after the reset to 0 below.
            if (visible > 0 && --visible == 0) {
                hiddenAt = SystemClock.elapsedRealtime();
            }
            return;
        }
        // A hiddenAt of 0 means no background period was recorded, as on first start or after a
        // lock, so nothing is locked. elapsedRealtime keeps counting while the device sleeps.
        if (visible++ == 0 && hiddenAt != 0
                && SystemClock.elapsedRealtime() - hiddenAt >= delayMillis) {
            ((SyncApplication) context).setKeyManager(KeyManager.createDefault());
            // Until the passcode is entered the screens report to the no-lock controller.
            visible = 0;
            context.startActivity(new Intent(context, blindActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // Cleared on each show, so only the latest background period counts.
        hiddenAt = 0;
    }
}
