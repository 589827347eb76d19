/*
 * Reads and writes single long, boolean and String values by key in one private SharedPreferences
 * file that belongs to the application. Each call fetches the file again through
 * Application.getInstance(), so the application instance must exist before any call. The get
 * methods return the given default when the key is absent.
 */
package com.jallafen.android.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jallafen.android.common.app.Application;

/**
 * Static access to the app's one SharedPreferences file.
 */
public class StaticPrefs {

    private static final String PREFS_NAME = "static_prefs";

    private static SharedPreferences getPrefs() {
        return Application.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static long getLong(String key, long defValue) {
        return getPrefs().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after sees the new value; the put methods below work the same way.
        getPrefs().edit().putLong(key, value).apply();
    }

    public static boolean getBool(String key, boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }
}
