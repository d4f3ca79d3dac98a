package com.zennolix.libs0.lock.view;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import app.sync.SyncApplication;

import com.zennolix.libs.app.BaseActivity;

/**
 * Screen that needs the passcode while the current key does not match the stored one. A screen
 * created in that state opens the passcode screen (CCBlindActivity) and is rebuilt once the
 * passcode was entered; later locks come from the app's LockController.
 */
public abstract class BaseLockActivity extends BaseActivity {
    /**
     * Whether the screen was built while the key was missing. Only such screens redirect or
     * rebuild in onResume.
     */
    private boolean createdLocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createdLocked = needsAuth();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getVisibilityTracker().setVisible(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getApp().link(this);
        if (createdLocked) {
            if (needsAuth()) {
                startActivity(new Intent(this, CCBlindActivity.class));
            } else {
                // The passcode was entered in the meantime, so the screen is rebuilt with the key.
                // The new instance records createdLocked as false.
                recreate();
            }
        }
    }

    @Override
    protected void onStop() {
        getVisibilityTracker().setVisible(false);
        super.onStop();
    }

    /**
     * True while createKeyManager returns null, which covers the time before the passcode is
     * entered and after LockTimer resets the key.
     */
    public boolean needsAuth() {
        return getApp().createKeyManager() == null;
    }

    public LockController getVisibilityTracker() {
        return getApp().getLockController();
    }

    public void showInfoRes(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showErrorRes(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    private SyncApplication getApp() {
        return (SyncApplication) getApplication();
    }
}
