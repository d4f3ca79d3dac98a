package com.zennolix.libs.app;

import android.app.Service;
import android.content.Context;

import app.prefs.PrefsStore;

abstract public class BaseService extends Service {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrapContext(base, new PrefsStore(base).getLanguageLocale()));
    }
}
