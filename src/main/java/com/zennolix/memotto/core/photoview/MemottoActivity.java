/*
 * Base activity that skips building its screen while authentication is pending: onCreate is final
 * and calls the subclass's setupContent only when needsAuth is false. Every pause asks the app to
 * schedule a sync and every resume cancels the scheduled one.
 */
package com.zennolix.memotto.core.photoview;

import android.app.Application;
import android.os.Bundle;

import com.zennolix.libs0.lock.view.BaseLockActivity;
import com.zennolix.memotto.drawable.MemottoAppBase;

public abstract class MemottoActivity extends BaseLockActivity
{
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (needsAuth()) {
            return;
        }
        getMemottoApp();
        setupContent(savedInstanceState);
    }

    protected abstract void setupContent(Bundle savedInstanceState);

    @Override
    protected void onPause()
    {
        super.onPause();
        MemottoAppBase app = getMemottoApp();
        app.scheduleSync();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MemottoAppBase app = getMemottoApp();
        app.cancelScheduledSync();
    }

    @Override
    public boolean needsAuth() {
        return super.needsAuth();
    }

    protected MemottoAppBase getMemottoApp()
    {
        Application app = getApplication();
        return (MemottoAppBase)app;
    }
}
