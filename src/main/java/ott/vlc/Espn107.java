package ott.vlc;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * ESPN channels are carried in foreign-tagged folders ("AR: ESPN 2"), which SportsNames treats
 * as never matching. Their key keeps them matchable.
 */
public final class Espn107 {
    static final Pattern PREFIX = Pattern.compile("^[\u2605\u2606|*\\s]*(?:\\d+\\s*[.:]\\s*)?(?:[a-z]{2,3}\\s*[:|]\\s*)?");
    static final Pattern QUALITY = Pattern.compile("\\b(full\\s*hd|fhd|hd|sd|uhd|hdr|4k|1080p|720p|hevc|h265|h264)\\b");

    private Espn107() {}

    /**
     * "espn", "espn2", "espnpremium"… for an ESPN channel, whatever its country tag or quality;
     * a bare number or variant inside an ESPN folder gets the ESPN key too. Null for any other
     * channel, so SportsNames' own rules apply.
     */
    public static String key(String name, String folder) {
        String value = QUALITY.matcher(PREFIX.matcher(clean(name)).replaceFirst("")).replaceAll("")
                .replaceAll("[^a-z0-9]", "");
        if (value.startsWith("espn")) return value;
        if (value.matches("\\d|premium|extra") && clean(folder).replaceAll("[^a-z0-9]", "").contains("espn")) {
            return "espn" + value;
        }
        return null;
    }

    static String clean(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }
}
