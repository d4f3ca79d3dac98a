package com.zennolix.libs.app;

import android.app.job.JobService;
import android.content.Context;

import app.prefs.PrefsStore;

abstract public class BaseJobService  extends JobService {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrapContext(base, new PrefsStore(base).getLanguageLocale()));
    }
}
