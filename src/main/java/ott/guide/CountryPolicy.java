/*
 * Decides whether a channel is blocked. It applies only when the normalized channel name contains
 * the service token, and then looks for a Portuguese marker in the channel or teams text. Both
 * inputs pass through the same normalization, so accents, case and punctuation don't affect
 * matching.
 */
package ott.guide;

import java.text.Normalizer;
import java.util.Locale;

public final class CountryPolicy {
    private CountryPolicy() {}
    /**
     * Removes diacritics by NFKD decomposition and then deletes the combining marks. It
     * lowercases, splits a letter followed by a digit ("abc2" becomes "abc 2"), turns every other
     * run of non-alphanumerics into one space and trims. Null yields an empty string.
     */
    private static String words(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFKD)
                .toLowerCase(Locale.ROOT).replaceAll("\\p{M}+", "")
                .replaceAll("([a-z])([0-9])", "$1 $2")
                .replaceAll("[^a-z0-9]+", " ").trim();
    }
    public static boolean blocked(String channel, String teams) {
        String c = words(channel);
        // The second pattern catches the token fused to a leading pt or por prefix, which the
        // word-boundary pattern can't split.
        boolean dazn = c.matches(".*\\bdazn\\b.*") || c.matches("^(pt|por)dazn(?: .*|$)");
        if (!dazn) return false;
        String all = c + " " + words(teams);
        boolean ptMarker = all.matches(".*\\b(portugal|portugues|portuguesa|pt|por)\\b.*")
                || c.matches("^(pt|por)dazn(?: .*|$)")
                || (channel != null && channel.contains("\uD83C\uDDF5\uD83C\uDDF9"))
                || (teams != null && teams.contains("\uD83C\uDDF5\uD83C\uDDF9"));
        return ptMarker;
    }
}
