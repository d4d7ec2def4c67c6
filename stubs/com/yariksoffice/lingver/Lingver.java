package com.yariksoffice.lingver;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Stand-in for the Lingver library (not served): applies a locale to the process default and to
 * the resources of the given context and of the application.
 */
public class Lingver {
    private static final Lingver INSTANCE = new Lingver();

    public static Lingver getInstance() {
        return INSTANCE;
    }

    public void setLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        for (Context target : new Context[]{context, context.getApplicationContext()}) {
            Resources resources = target.getResources();
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }
}
