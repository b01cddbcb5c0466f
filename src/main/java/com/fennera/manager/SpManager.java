/*
 * Reads and writes the SDK's values in one private SharedPreferences file. Getters fall back to
 * "", 0, false or -1 when a key is unset. Setters save with apply, which updates memory at once
 * and writes the file in the background.
 */
package com.fennera.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored settings and caches, in one SharedPreferences file.
 */
public class SpManager {
    private static final String PREF_NAME = "fennera_sdk";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * "" when unset, so callers may call equals on the result.
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    public static void setLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * The interstitial's dim amount, negative when unset.
     */
    public static float getFloat(Context context) {
        // Reads a fixed key, unlike the other getters, which take their key from the caller.
        return prefs(context).getFloat("Key.INTERSTITIAL_DIM_AMOUNT", -1F);
    }
}
