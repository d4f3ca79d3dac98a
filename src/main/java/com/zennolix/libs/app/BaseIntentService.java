package com.zennolix.libs.app;

import android.app.IntentService;
import android.content.Context;

import app.prefs.PrefsStore;

abstract public class BaseIntentService extends IntentService {
    public BaseIntentService(String name) {
        super(name);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrapContext(base, new PrefsStore(base).getLanguageLocale()));
    }
}
