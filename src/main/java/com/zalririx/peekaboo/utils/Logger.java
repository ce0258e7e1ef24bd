/*
 * Wraps android.util.Log so that every message uses the package name as its tag and starts with
 * the calling class's simple name, as in "MainActivity : text". The short overloads pass a null
 * throwable to the full ones.
 */
package com.zalririx.peekaboo.utils;

import android.util.Log;

import com.zalririx.peekaboo.PeekabooApplication;

public class Logger {

    /**
     * Read once when the class loads, so the application context must exist before any logging
     * call.
     */
    private static final String APP_TAG = PeekabooApplication.getContext().getPackageName();

    public static void w(Class<?> cls, String msg) {
        w(cls, msg, null);
    }

    public static void e(Class<?> cls, String msg) {
        e(cls, msg, null);
    }

    /**
     * A throwable without a message is logged as "Name : null".
     */
    public static void e(Class<?> cls, Throwable tr) {
        e(cls, tr.getMessage(), tr);
    }

    public static void e(Class<?> cls, String msg, Throwable tr) {
        if (isLoggable()) {
            msg = cls.getSimpleName() + " : " + msg;
            Log.e(APP_TAG, msg, tr);
        }
    }

    public static void w(Class<?> cls, String msg, Throwable tr) {
        if (isLoggable()) {
            msg = cls.getSimpleName() + " : " + msg;
            Log.w(APP_TAG, msg, tr);
        }
    }

    public static void i(Class<?> cls, String msg) {
        if (isLoggable()) {
            msg = cls.getSimpleName() + " : " + msg;
            Log.i(APP_TAG, msg);
        }
    }

    public static void d(Class<?> cls, String msg) {
        if (isLoggable()) {
            msg = cls.getSimpleName() + " : " + msg;
            Log.d(APP_TAG, msg);
        }
    }

    /**
     * Unlike the other methods, this skips the isLoggable check and always logs at info level.
     */
    public static void log(Class<?> cls, String msg, Throwable tr) {
        msg = cls.getSimpleName() + " : " + msg;
        Log.i(APP_TAG, msg, tr);
    }

    public static boolean isLoggable() {
        return true;
    }
}
