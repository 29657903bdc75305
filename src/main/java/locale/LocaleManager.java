package locale;

import org.welbenix.android.SpkApplication;

/**
 * The app's language: settings keeps the chosen locale, updater applies a locale to the running
 * app. The add-on's Language.sync reaches both by reflection.
 */
public class LocaleManager {
    private static LocaleManager instance;

    public final LocaleSettings settings;
    public final LocaleUpdater updater;

    private LocaleManager() {
        settings = new LocaleSettings(SpkApplication.getContext());
        updater = new LocaleUpdater();
    }

    public static synchronized LocaleManager getInstance() {
        if (instance == null) instance = new LocaleManager();
        return instance;
    }
}
