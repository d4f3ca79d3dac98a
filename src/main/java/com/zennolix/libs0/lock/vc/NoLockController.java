package com.zennolix.libs0.lock.vc;

import com.zennolix.libs0.lock.view.LockController;

/**
 * Used while no custom passcode is in use: nothing is ever locked.
 */
public class NoLockController implements LockController {
    /**
     * Does nothing, so visibility changes never lead to a lock.
     */
    @Override
    public void setVisible(boolean visible) {
    }
}
