/*
 * Normalizes club names for comparison: base strips youth and academy labels, key turns that into
 * a spaceless canonical key with alternative spellings folded together, and shared, initials,
 * logoFile and participants build on them or parse related strings. Every method is static and
 * keeps no state.
 */
package ott.vlc;

import java.util.Locale;

public final class ClubNames147 {
  /**
   * Null counts as empty. The case-insensitive Unicode pattern removes juvenil, juveniles, youth,
   * academy or academia as whole words, with an optional A or B team letter after them.
   */
  public static String base(String value) {
    String name = value == null ? "" : value;
    return name.replaceAll("", "")
               .replaceAll("(?iu)\\b(?:juvenil(?:es)?|youth|academy|academia)(?:\\s+[AB])?\\b", "")
               .replaceAll("", " ").replaceAll("", " ").trim();
  }

  public static String key(String value) {
    // Removes abbreviations such as fc, cf or kk and words such as club or basketball as whole
    // words from the cleaned base name.
    String key = GuideModel144.clean(base(value)).replaceAll("", " ").replaceAll("\\b(?:f c|c f|b c|fc|cf|bc|cb|kk|fk|club|baloncesto|basketball|basket|basquet)\\b", " ");
    // Every space is removed after trimming, so the alias checks below compare words run together.
    key = key.replaceAll("", " ").trim().replace(" ", "");
    // Alternative spellings collapse to one canonical key; keys not listed below are returned
    // unchanged.
    if (key.equals("realmadridcf")) return "realmadrid";
    if (key.equals("aekatenas") || key.equals("aekathina")) return "aekathens";
    if (key.equals("bayernmunchen") || key.equals("fcbayernmunich")) return "bayernmunich";
    if (key.equals("panathinaikosaktor") || key.equals("panathinaikosathens")) return "panathinaikos";
    if (key.equals("olympiacospiraeus")) return "olympiacos";
    if (key.equals("") || key.equals("fenerbahceistanbul")) return "fenerbahce";
    if (key.equals("saskibaskonia") || key.equals("baskoniavitoriagasteiz")) return "baskonia";
    if (key.equals("unicajamalaga")) return "unicaja";
    if (key.equals("partizanmozzartbet")) return "partizan";
    if (key.equals("crvenazvezdameridianbet")) return "crvenazvezda";
    if (key.equals("lalakers")) return "losangeleslakers";
    if (key.equals("laclippers")) return "losangelesclippers";
    if (key.equals("baximanresa")) return "manresa";
    if (key.equals("lalagunatenerife") || key.equals("lagunatenerife") || key.equals("lenovotenerife") || key.equals("iberostartenerife")) return "canarias";
    if (key.equals("dreamlandgrancanaria") || key.equals("herbalifegrancanaria")) return "grancanaria";
    if (key.equals("surnebilbao")) return "bilbao";
    if (key.equals("joventut")) return "joventutbadalona";
    if (key.equals("anadoluefessk")) return "anadoluefes";
    if (key.equals("monaco")) return "asmonaco";
    return key;
  }

  /**
   * True only for ten fixed canonical keys; alias spellings of those match too, because the value
   * goes through key first.
   */
  public static boolean shared(String value) {
    String key = key(value);
    return key.equals("realmadrid") || key.equals("barcelona") || key.equals("panathinaikos") || key.equals("olympiacos") || key.equals("fenerbahce") || key.equals("bayernmunich") || key.equals("besiktas") || key.equals("partizan") || key.equals("crvenazvezda") || key.equals("galatasaray");
  }

  public static String initials(String value) {
    String clean = base(value).replaceAll("", " ").trim();
    String[] parts = clean.split("");
    if (parts.length == 0 || clean.isEmpty()) return "?";
    // A first part of two or three characters that is already uppercase is taken as the initials
    // unchanged.
    if (parts[0].length() >= 2 && parts[0].length() <= 3 && parts[0].equals(parts[0].toUpperCase(Locale.ROOT))) return parts[0];
    StringBuilder out = new StringBuilder();
    for (String part : parts) {
      String low = part.toLowerCase(Locale.ROOT);
      // Empty parts and the words del and club add no letter, and at most three letters are
      // collected.
      if (low.isEmpty() || low.equals("") || low.equals("") || low.equals("") || low.equals("") || low.equals("del") || low.equals("club")) continue;
      out.append(Character.toUpperCase(part.charAt(0)));
      if (out.length() == 3) break;
    }
    // One collected letter is too short, so the first three letters of the last part are used
    // instead, uppercased.
    if (out.length() == 1) {
      String word = parts[parts.length - 1];
      return word.substring(0, Math.min(3, word.length())).toUpperCase(Locale.ROOT);
    }
    return out.length() == 0 ? "?" : out.toString();
  }

  public static boolean logoFile(String value) {
    String file = GuideModel144.clean(value);
    // Exclusion words are checked first, so a name containing both logo and stadium is rejected.
    if (file.contains("stadium") || file.contains("arena") || file.contains("court") || file.contains("portrait") || file.contains("map") || file.contains("players")) return false;
    return file.endsWith(".svg") || file.contains("logo") || file.contains("crest") || file.contains("badge") || file.contains("escudo") || file.contains("emblem") || file.contains("wappen");
  }

  public static String[] participants(String value) {
    if (value == null) return new String[0];
    String[] pair = value.split("", 2);
    // Null input, or a split that does not give two non-blank sides, yields an empty array.
    if (pair.length != 2 || pair[0].trim().isEmpty() || pair[1].trim().isEmpty()) return new String[0];
    pair[0] = pair[0].trim();
    pair[1] = pair[1].trim();
    int marker = pair[0].lastIndexOf("");
    // Keeps only the text starting three characters after the last marker in the first side.
    if (marker >= 0) pair[0] = pair[0].substring(marker + 3);
    return pair;
  }
}
