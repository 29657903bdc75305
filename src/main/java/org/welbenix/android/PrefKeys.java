package org.welbenix.android;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * Preference keys, main page indices and the shared enums of the host.
 */
public class PrefKeys {
    /** Login state: 0 once the account is signed in, anything else sends focus to the user page. */
    public static final String stateKey = "SP_LOGIN_STATE";
    public static final String USERNAME = "SP_USERNAME";
    public static final String PASSWORD = "SP_PASSWORD";
    /** 1 = username/password login, 2 = device login. */
    public static final String LOGIN_MODE = "SP_LOGIN_MODE";
    /** Result code of the last login (0 ok; -1, -2, -10, -11, -12 errors shown by LoginFragment). */
    public static final String LOGIN_RESULT = "SP_LOGIN_RESULT";

    /*
     * Pages of the main ViewPager. Live TV is page 0 (MenuFocusListener); the others follow
     * the top bar's order: home, live, vod, user, history, setting, apps.
     */
    public static final int homeIndex = 1;
    public static final int vodIndex = 2;
    public static final int userIndex = 3;
    public static final int historyIndex = 4;
    public static final int settingIndex = 5;
    public static final int appsIndex = 6;

    /** Where the focus is inside a page (live: GROUP, CHANNEL, EPG; VOD: MENU, GROUPS, SEARCH; apps: appList). */
    public enum FocusTarget {
        MENU, GROUP, CHANNEL, EPG, GROUPS, SEARCH, appList
    }

    /**
     * Kind of a history list and of its entries (HistoryBean.type): live channels or VOD titles.
     * The add-on reads the current history item's type by name: "CHANNEL" is live, "VOD" is VOD.
     */
    public enum ListType {
        CHANNEL, VOD
    }

    /** Kind of what a play request (Bundle "type") plays: LIVE becomes a CHANNEL entry, VOD a VOD entry. */
    public enum SourceType {
        LIVE, VOD
    }

    /** Track language code (ISO 639-1 or 639-2) to the language's own name. */
    public static final Map<String, String> languageNames;

    static {
        Map<String, String> names = new HashMap<String, String>();
        for (String code : Locale.getISOLanguages()) {
            Locale locale = new Locale(code);
            String name = locale.getDisplayLanguage(locale);
            if (name.isEmpty() || name.equals(code)) continue;
            name = name.substring(0, 1).toUpperCase(locale) + name.substring(1);
            names.put(code, name);
            try {
                names.put(locale.getISO3Language(), name);
            } catch (MissingResourceException ignored) {
            }
        }
        languageNames = Collections.unmodifiableMap(names);
    }
}
