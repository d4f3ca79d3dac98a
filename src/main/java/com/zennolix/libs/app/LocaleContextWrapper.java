/*
 * Makes resources follow a chosen locale. wrapContext compares the language of the context's
 * current primary locale with the requested one. If they match, it only wraps the context.
 * Otherwise it sets the JVM default locale, writes the locale into the configuration with the call
 * suited to the API level, and wraps a context built from that configuration. The static helpers
 * cover the Android N split between a single locale field and a locale list.
 */
package com.zennolix.libs.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper {
    public LocaleContextWrapper(Context base) {
        super(base);
    }

    /**
     * Only languages are compared, so a change of country alone, such as en-US to en-GB, counts as
     * no change and leaves the configuration untouched.
     */
    public static ContextWrapper wrapContext(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();

        // check if this is really different than the current
        Locale currentlyUsedLocale;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currentlyUsedLocale = getPrimaryLocale(configuration);
        } else {
            currentlyUsedLocale = getLocaleLegacy(configuration);
        }
        if(currentlyUsedLocale.getLanguage().equals(locale.getLanguage())) {
            return new LocaleContextWrapper(context);
        }

        // set as default
        Locale.setDefault(locale);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setPrimaryLocale(configuration, locale);
        } else {
            setLocaleLegacy(configuration, locale);
        }

        // older platforms cannot create a configuration context, so the resources are updated in place
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            context = context.createConfigurationContext(configuration);
        } else {
            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        }

        return new LocaleContextWrapper(context);
    }

    public static Locale getLocaleLegacy(Configuration configuration) {
        return configuration.locale;
    }
    public static void setLocaleLegacy(Configuration configuration, Locale locale) {
        configuration.locale = locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Locale getPrimaryLocale(Configuration configuration) {
        // Index 0 is the first and most preferred entry in the configuration's locale list.
        return configuration.getLocales().get(0);
    }
    @TargetApi(Build.VERSION_CODES.N)
    public static void setPrimaryLocale(Configuration configuration, Locale locale) {
        configuration.setLocale(locale);
    }
}
