/*
 * Reduces catalogue titles to comparison keys and decides whether a target item matches a
 * candidate. matches compares IDs exactly when the target has a usable ID, and only otherwise
 * compares titleKey results, so the key strips trailing quality tags and new-episode counts while
 * keeping the words.
 */
package ott.vlc;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

public final class NewsMatch122 {
    private static final Pattern EPISODES = Pattern.compile(
            "(?iu)\\s*[\\(\\[]\\s*(?:\\d+\\s+(?:nuevos?\\s+)?(?:episodios?|cap[ií]tulos?)|(?:episodios?|cap[ií]tulos?)\\s+nuevos?)\\s*[\\)\\]]\\s*$");
    private static final Pattern QUALITY = Pattern.compile(
            "(?iu)\\s+[\\(\\[]?(?:SD|HD|FHD|UHD|4K|1080P|720P)[\\)\\]]?\\s*$");

    /**
     * Example: "Serie Ñ (2 nuevos capítulos) HD" loses " HD" and then the bracketed count in the
     * first pass, the second pass changes nothing and breaks, and normalising gives "serie n". At
     * most four strip passes run; null gives an empty key.
     */
    public static String titleKey(String title) {
        if (title == null) {
            return "";
        }
        String value = title.trim();
        for (int i = 0; i < 4; i++) {
            String next = QUALITY.matcher(value).replaceFirst("");
            next = EPISODES.matcher(next).replaceFirst("").trim();
            if (next.equals(value)) {
                break;
            }
            value = next;
        }
        value = Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]+", " ")
                .trim();
        return value;
    }

    public static boolean matches(String targetId, String targetTitle,
                                  String candidateStreamId, String candidateSeriesId,
                                  String candidateTitle) {
        // A blank ID, or the text null in any letter case, counts as no ID; a usable ID decides
        // alone and titles are never consulted.
        String id = targetId == null ? "" : targetId.trim();
        if (!id.isEmpty() && !"null".equalsIgnoreCase(id)) {
            return id.equals(candidateStreamId) || id.equals(candidateSeriesId);
        }
        String targetKey = titleKey(targetTitle);
        String candidateKey = titleKey(candidateTitle);
        // An empty key never matches, so two titles made only of tags or punctuation are not
        // treated as equal.
        return !targetKey.isEmpty() && targetKey.equals(candidateKey);
    }
}
