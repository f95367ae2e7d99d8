package com.oracle.android;

import android.app.Application;
import android.content.Context;

/**
 * The application; hands out its context to code that has none of its own.
 */
public class AndroidApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only in onCreate, so getAppContext returns null until the application has been
        // created.
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
