/*
 * Keeps the shuffle setting in the app's default shared preferences behind one lazily created
 * instance; from builds it on the first call and returns that same object afterwards, ignoring
 * later contexts.
 */
package com.zalririx.peekaboo.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LocalStorage {

    private static final String KEY_SHUFFLE = "KEY_SHUFFLE";

    private static LocalStorage instance;

    private final SharedPreferences mSharedPreferences;

    private LocalStorage(Context context) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static LocalStorage from(Context context) {
        if (null == instance) {
            instance = new LocalStorage(context);
        }
        return instance;
    }

    public void setShuffle(boolean shuffle) {
        // commit writes synchronously, so the value is stored when this returns.
        mSharedPreferences.edit().putBoolean(KEY_SHUFFLE, shuffle).commit();
    }

    public boolean isShuffleEnabled() {
        return mSharedPreferences.getBoolean(KEY_SHUFFLE, false);
    }

    public void clearAll() {
        mSharedPreferences.edit().clear().commit();
    }
}
