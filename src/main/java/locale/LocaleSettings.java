package locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The chosen locale, kept in prefs locale_settings. While the app follows the system locale, or
 * before any locale is chosen, getLocale gives the system's.
 */
public class LocaleSettings {
    private final SharedPreferences prefs;

    LocaleSettings(Context context) {
        prefs = context.getSharedPreferences("locale_settings", Context.MODE_PRIVATE);
    }

    public Locale getLocale() {
        String language = prefs.getString("language", null);
        if (prefs.getBoolean("follow_system", true) || language == null)
            return Resources.getSystem().getConfiguration().locale;
        return new Locale(language, prefs.getString("country", ""), prefs.getString("variant", ""));
    }

    public void setLocale(Locale locale) {
        prefs.edit().putString("language", locale.getLanguage()).putString("country", locale.getCountry())
            .putString("variant", locale.getVariant()).apply();
    }

    public void setFollowSystemLocale(boolean follow) {
        prefs.edit().putBoolean("follow_system", follow).apply();
    }
}
