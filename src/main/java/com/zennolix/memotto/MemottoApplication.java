/*
 * Concrete application class: its constructor stores itself in a static field that getInstance
 * returns, and it supplies the storage, provider setup and theme used at startup.
 */
package com.zennolix.memotto;

import app.helper.DropboxStorage;
import app.helper.ThemeManager;

import com.zennolix.memotto.core.model.DiaryContract;
import com.zennolix.memotto.core.model.DiaryProvider;
import com.zennolix.memotto.drawable.MemottoAppBase;
import com.google.android.gms.ads.MobileAds;

public class MemottoApplication extends MemottoAppBase
{
    /**
     * Set by the constructor, so it stays null until the platform constructs the application.
     */
    private static MemottoApplication instance;

    public MemottoApplication()
    {
        super();

        instance = this;
    }

    public static MemottoApplication getInstance()
    {
        return instance;
    }

    @Override
    protected DropboxStorage createStorage()
    {
        return new DropboxStorage(this, "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
    }

    @Override
    public void onCreate()
    {
        // The base onCreate runs first, so channels, keys, providers and storage (from
        // createStorage here) exist before ads and the theme are set.
        super.onCreate();

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        ThemeManager.setTheme(R.style.AppTheme);
    }

    @Override
    protected void registerProviders()
    {
        // Authority and provider URIs use the same string and must stay equal.
        DiaryContract.setAuthority("com.zennolix.memotto.provider");
        DiaryProvider.addUris("com.zennolix.memotto.provider");
    }
}
