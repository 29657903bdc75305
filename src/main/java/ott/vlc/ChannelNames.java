/*
 * Builds a comparison key from a channel name. It drops a leading number, returns empty for the
 * listed foreign country prefixes, strips a Spanish prefix and quality tags, removes accents,
 * turns + into "plus" and keeps only a-z and 0-9; for example "3. ES: Cine+ HD" becomes
 * "cineplus".
 */
package ott.vlc;

import java.text.Normalizer;
import java.util.Locale;

final class ChannelNames { static String key(String name) { String s = (name==null?"":name.trim().toLowerCase(Locale.ROOT)).replaceFirst("^\\d+\\s*[.:]\\s*", ""); if (s.matches("^(pt|uk|us|fr|de|it|br|ar|mx)\\s*[:|].*")) return ""; s = s.replaceFirst("^(es|esp|espana|españa)\\s*[:|]\\s*", "").replaceAll("(?i)\\b(full\\s*hd|fhd|hd|sd|uhd|hdr|4k|1080p|720p)\\b", ""); return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replace("+", "plus").replaceAll("[^a-z0-9]", ""); } }
