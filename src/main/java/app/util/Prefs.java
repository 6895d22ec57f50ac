/*
 * Keeps typed values in the private SharedPreferences file "game", opening it through prefs on
 * every call. Writes use apply, which updates the in-memory copy at once and saves to disk in the
 * background, so a read right after a write sees the new value. Several methods are aliases: put
 * with an int goes to saveInt, loadFloat to getFloat, and getColor reads a colour as a stored int.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The game's stored values, in one SharedPreferences file. A missing key reads as null or 0.
 */
public class Prefs {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("game", Context.MODE_PRIVATE);
    }

    /**
     * Throws ClassCastException when the key holds something other than a string.
     */
    public static String get(String key, Context context) {
        return prefs(context).getString(key, null);
    }

    public static void put(String key, Context context, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * An int stored here cannot later be read with get: SharedPreferences throws
     * ClassCastException on the type mismatch.
     */
    public static void put(String key, Context context, int value) {
        saveInt(key, context, value);
    }

    public static int getInt(String key, Context context) {
        return prefs(context).getInt(key, 0);
    }

    public static void saveInt(String key, Context context, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static float getFloat(String key, Context context) {
        return getFloat(key, context, 0);
    }

    /**
     * defaultValue is returned only when the key is absent; the two-argument form passes 0.
     */
    public static float getFloat(String key, Context context, float defaultValue) {
        return prefs(context).getFloat(key, defaultValue);
    }

    public static float loadFloat(String key, Context context) {
        return getFloat(key, context);
    }

    public static void saveFloat(String key, Context context, float value) {
        prefs(context).edit().putFloat(key, value).apply();
    }

    public static int getColor(String key, Context context) {
        return getInt(key, context);
    }
}
