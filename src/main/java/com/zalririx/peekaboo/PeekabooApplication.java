/*
 * Holds the application context in a static field so that code without a context of its own can
 * reach it through getContext. The field is set in onCreate, so getContext returns null until the
 * application has been created.
 */
package com.zalririx.peekaboo;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the classes that have none of their own (Database, Logger,
 * the utils).
 */
public class PeekabooApplication extends Application {

    /**
     * Set once the interstitial ad has been shown, so it shows at most once per run.
     */
    public static boolean isInterstitialAlreadyShowed = false;

    private static Context context;

    /**
     * Returns whatever onCreate stored, which is null before the application's onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Keeps the application context rather than the Application itself, so the value lives as
        // long as the process and holds no screen.
        context = getApplicationContext();
    }
}
