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

    /*
     * The settings rows' keys are hidden (blank), so one key can hold another row's value of
     * another type: a getter then reads it as unset rather than failing the page.
     */
    public static int getInt(String key, int defValue) {
        try {
            return prefs().getInt(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        try {
            return prefs().getBoolean(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        try {
            return prefs().getString(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
