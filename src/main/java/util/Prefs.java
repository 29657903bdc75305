package util;

import android.content.Context;
import android.content.SharedPreferences;

import org.welbenix.android.SpkApplication;

/**
 * The host's preferences. They live in the "bsprefer" file, the one the add-on reads the
 * host's favourites from (SP_FAV_LIVE_CHANNEL); the add-on also writes SP_PLAYER and
 * SP_LANGUAGE here.
 */
public class Prefs {
    private static final String FILE = "bsprefer";

    static SharedPreferences prefs() {
        return SpkApplication.getContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
