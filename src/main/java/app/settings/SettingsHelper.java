package app.settings;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.welbenix.android.SpkApplication;

import data.ChannelRegistry;

/**
 * Settings stored in the host's "bsprefer" prefs.
 */
public class SettingsHelper {

    /** Stores a copy of the set, so the set kept in memory is not shared with the prefs. */
    public static void saveSet(String key, Set<String> values) {
        SpkApplication.getContext().getSharedPreferences(ChannelRegistry.PREFS, Context.MODE_PRIVATE)
                .edit().putStringSet(key, new HashSet<String>(values)).apply();
    }
}
