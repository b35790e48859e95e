/*
 * Keeps the running Application in a static field set in onCreate. It builds the database helper
 * lazily on the first database() call.
 */
package com.cylerex.skradio;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

/**
 * The application: holds the one database of the app. Java callers reach it through COMPANION.
 */
public class MyApplication extends Application {

    @NonNull
    public static final Companion COMPANION = new Companion();

    private static MyApplication instance;
    private AppDatabase database;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @NonNull
    public static Context getAppContext() {
        // Like database(), this needs onCreate to have run first; before that, instance is null.
        return instance.getApplicationContext();
    }

    public static final class Companion {

        private Companion() {
        }

        @NonNull
        public synchronized AppDatabase database() {
            if (instance.database == null) {
                instance.database = new AppDatabase(instance);
            }
            return instance.database;
        }
    }
}
