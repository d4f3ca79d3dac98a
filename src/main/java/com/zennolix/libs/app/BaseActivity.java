/*
 * Base activity that wraps its context so its resources use the language saved in PrefsStore
 * before any resource is loaded.
 */
package com.zennolix.libs.app;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import app.prefs.PrefsStore;

abstract public class BaseActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrapContext(base, new PrefsStore(base).getLanguageLocale()));
    }
}
