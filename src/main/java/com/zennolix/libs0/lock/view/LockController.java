package com.zennolix.libs0.lock.view;

/**
 * Told when a screen of the app becomes visible or hidden, so it can lock the app again after
 * time spent in the background.
 */
public interface LockController {
    /**
     * BaseLockActivity calls this with true from onStart and with false from onStop.
     */
    void setVisible(boolean visible);
}
