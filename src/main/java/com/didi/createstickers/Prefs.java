/*
 * Static wrapper around the app's default SharedPreferences so any class can read and write
 * settings without holding a Context.
 */
package com.didi.createstickers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {

    /**
     * Set only by init; every other method dereferences it, so init must run before any read or
     * write or a NullPointerException follows.
     */
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The Integer and Float defaults are unboxed when passed on, so passing null throws.
     */
    public static Integer getInt(String key, Integer defValue) {
        return preferences.getInt(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static Float getFloat(String key, Float defValue) {
        return preferences.getFloat(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    /**
     * Each put commits through apply, which updates memory at once and writes to disk in the
     * background.
     */
    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static void putInt(String key, Integer value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void putFloat(String key, Float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public static void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
