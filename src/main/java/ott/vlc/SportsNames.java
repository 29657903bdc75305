/*
 * Reduces channel names to comparison keys, so names from different sources compare equal.
 * normalize lowercases the name, strips accents, numbering and a Spanish prefix, and drops quality
 * tags. It then rewrites broadcaster and competition aliases and removes every non-alphanumeric
 * character. A name with another country's prefix becomes the empty key, which matches rejects.
 * Results are memoised in a bounded access-ordered map, and an Espn107 key, when present, replaces
 * the whole pipeline.
 */
package ott.vlc;

import java.text.Normalizer;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class SportsNames {
  private static final Pattern NUMBER_PREFIX = Pattern.compile("^[\u2605\u2606|*\\s]*\\d+\\s*[.:]\\s*");
  private static final Pattern SPAIN_PREFIX = Pattern.compile("^[\u2605\u2606|*\\s]*(es|esp|espana)\\s*[:|]\\s*");
  private static final Pattern QUALITY_TAGS = Pattern.compile("\\b(full\\s*hd|fhd|hd|sd|uhd|hdr|4k|1080p|720p|hevc|h265|h264)\\b");
  private static final Pattern MOVISTAR_PLUS = Pattern.compile("movistar\\s*(plus\\s*\\+?|\\+)");
  private static final Pattern M_PLUS = Pattern.compile("m\\+\\s*plus\\s*\\+?");
  private static final Pattern CHAMPIONS_LEAGUE = Pattern.compile("liga de campeones|liga campeones");
  private static final Pattern LA_LIGA = Pattern.compile("la\\s+liga");
  private static final Pattern NON_ALPHANUMERIC = Pattern.compile("[^a-z0-9]");
  private static final Pattern COUNTRY_PREFIX = Pattern.compile("^[\u2605\u2606|*\\s]*(pt|uk|us|fr|de|it|br|ar|mx|por|lat)\\s*[:|].*");
  private static final Pattern LALIGA_TV = Pattern.compile("mlaligatv[0-9]*");
  private static final Pattern BALONCESTO_PORM = Pattern.compile("baloncestoporm[1-5]?");
  private static final Pattern MARK = Pattern.compile("\\p{M}");
  private static final Pattern FORMULA = Pattern.compile("formula\\s*1");
  /**
   * This is an access-ordered LinkedHashMap capped at 4096 entries, so the least recently used
   * name is evicted. The map isn't thread-safe, hence every access locks it.
   */
  private static final Map<String, String> cache = new LinkedHashMap<String, String>(256, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
      return size() > 4096;
    }
  };

  /**
   * The lock is released while normalizing, so two threads may compute the same name, and the
   * later put overwrites the earlier.
   */
  public static String key(String name) {
    String source = name == null ? "" : name;
    synchronized (cache) {
      String cached = cache.get(source);
      if (cached != null) return cached;
    }
    String normalized = normalize(source);
    synchronized (cache) {
      cache.put(source, normalized);
    }
    return normalized;
  }

  /**
   * Example: "ES: M+ LaLiga TV 2" loses its es: prefix, has m+ shortened to m, becomes mlaligatv2
   * once punctuation goes, and ends as mlaliga2.
   */
  private static String normalize(String name) {
    String endurance = Espn107.key(name, "");
    if (endurance != null) return endurance;
    String value = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    // NFD splits accents into combining marks that MARK removes, so España becomes espana and
    // matches the Spanish prefix.
    value = Normalizer.normalize(value, Normalizer.Form.NFD);
    value = MARK.matcher(value).replaceAll("");
    value = NUMBER_PREFIX.matcher(value).replaceFirst("");
    // Channels explicitly tagged with a foreign country prefix never match.
    if (COUNTRY_PREFIX.matcher(value).matches()) return "";
    value = SPAIN_PREFIX.matcher(value).replaceFirst("");
    value = QUALITY_TAGS.matcher(value).replaceAll("");
    // Movistar+ must become mplus here; left to the later movistar and m+ replacements, it would
    // shrink to m.
    value = MOVISTAR_PLUS.matcher(value).replaceAll("mplus");
    value = M_PLUS.matcher(value).replaceAll("mplus");
    value = value.replace("movistar", "m").replace("m+", "m");
    value = CHAMPIONS_LEAGUE.matcher(value).replaceAll("campeones");
    value = LA_LIGA.matcher(value).replaceAll("laliga");
    value = FORMULA.matcher(value).replaceAll("f1");
    value = NON_ALPHANUMERIC.matcher(value).replaceAll("");
    if (value.equals("mplus") || value.equals("mplusplus")) return "mplus";
    if (LALIGA_TV.matcher(value).matches()) value = value.replace("laligatv", "laliga");
    // baloncestoporm2 becomes mbaloncesto2, and mbaloncesto1 is then folded to plain mbaloncesto.
    if (BALONCESTO_PORM.matcher(value).matches()) value = "mbaloncesto" + value.substring("baloncestoporm".length());
    if (value.equals("mbaloncesto1")) value = "mbaloncesto";
    if (value.equals("tdp")) return "teledeporte";
    return value;
  }

  /**
   * The folder-aware Espn107 key wins; otherwise the cached name-only key is used.
   */
  public static String keyInFolder(String name, String folder) {
    String endurance = Espn107.key(name, folder);
    return endurance == null ? key(name) : endurance;
  }

  /**
   * An empty key, from an empty name or a foreign prefix, never matches, not even another empty
   * key.
   */
  public static boolean matches(String channelName, String eventChannel) {
    String channel = key(channelName);
    return !channel.isEmpty() && channel.equals(key(eventChannel));
  }

  /**
   * Only lowercases, strips accents and keeps a-z0-9, with no channel aliases; null gives an empty
   * string.
   */
  public static String teamKey(String value) {
    value = Normalizer.normalize(value == null ? "" : value.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
    value = value.replaceAll("\\p{M}", "");
    return value.replaceAll("[^a-z0-9]", "");
  }
}
