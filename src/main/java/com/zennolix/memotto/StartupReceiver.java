/*
 * On boot completion, fetches the application singleton and asks it to start its background
 * services.
 */
package com.zennolix.memotto;

import app.startup.BaseStartupReceiver;

public class StartupReceiver extends BaseStartupReceiver
{
    @Override
    protected void onBootCompleted()
    {
        MemottoApplication memottoApp = MemottoApplication.getInstance();
        memottoApp.startBackgroundServices();
    }
}
