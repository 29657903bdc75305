package ott.vlc;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Rules for the news items published from the panel: which items are listed today, which catalogue
 * entry an item names, and the key that compares folder and group names.
 */
public final class ManualNews113 {
    /**
     * An item is listed while enabled, of the wanted kind (movie or series) and not expired.
     * expiresAt and today are yyyy-MM-dd (today is the Madrid date), so a plain string comparison
     * orders them; an item that expires today is still listed, and an empty expiresAt never expires.
     */
    public static boolean visible(String kind, boolean enabled, String expiresAt, String today, String wanted) {
        if (!enabled || kind == null || !kind.equals(wanted)) return false;
        if (!"movie".equals(kind) && !"series".equals(kind)) return false;
        String expires = expiresAt == null ? "" : expiresAt.trim();
        return expires.isEmpty() || expires.compareTo(today) >= 0;
    }

    /**
     * The catalogue id decides when the item has one, otherwise the title key; the rule is
     * NewsMatch122's.
     */
    public static boolean matches(String catalogId, String title, String id, String chid, String nameInit) {
        return NewsMatch122.matches(catalogId, title, id, chid, nameInit);
    }

    /**
     * Accent-free, lower-case, with each run of other characters turned into one space; for
     * example " Películas - Estrenos " becomes "peliculas estrenos". Null becomes "".
     */
    public static String key(String value) {
        if (value == null) return "";
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]+", " ")
                .trim();
    }
}
