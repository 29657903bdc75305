/*
 * Stores and reads poster URLs in private shared preferences under a SHA-256 key built from the
 * resume scope and channel id. remember gathers both values from Resume and Cinema139 and writes
 * the URL; url reads it back.
 */
package ott.vlc;

import android.content.Context;
import android.content.SharedPreferences;

/** Remembers poster URLs for resume entries, keyed by a hash of scope and channel id. */
public final class Poster141 {
    static final String PREFS = "ott141_resume_art";

    static String key(String scope, int chid) {
        // No key for a null or empty scope or a negative id, which makes callers skip storage; id
        // 0 still gets a key.
        return scope == null || scope.isEmpty() || chid < 0 ? null
                : Progress.hash(scope + '\n' + chid);
    }

    public static void remember(Object series) {
        try {
            String key = key(Resume.scope(), Cinema139.number(Cinema139.call(series, "getChid")));
            String url = Cinema139.poster(series);
            // Only http or https URLs of at most 4096 characters are kept. A null URL throws here
            // and is swallowed by the catch.
            if (key == null || url.length() > 4096
                    || !url.startsWith("https://") && !url.startsWith("http://")) return;
            Class<?> application = Class.forName("org.welbenix.android.SpkApplication");
            Context context = (Context) application.getMethod("getContext").invoke(null);
            if (context == null) return;
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Writes only when the stored value differs.
            if (!url.equals(prefs.getString(key, ""))) prefs.edit().putString(key, url).apply();
        } catch (Exception ignored) {}
    }

    static String url(Context context, String scope, int chid) {
        String key = key(scope, chid);
        // Returns an empty string when no key can be built or nothing is stored.
        return key == null ? ""
                : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }
}
