/*
 * Turns free sports text into comparable forms. clean strips accents and lower-cases, and the
 * other methods build on it. scene maps league, sport and event text to a scene name, and teamKey
 * reduces a team name to a compact key. scene consults extraScene first, then tests its own
 * categories in a fixed order, so the first category whose words appear decides the result.
 */
package ott.vlc;

import java.text.Normalizer;
import java.util.Locale;

public final class AssetRules {
    public static String clean(String value) {
        // NFD splits each accented letter into a base letter plus a combining mark, and removing
        // \p{M} keeps only the base, so "Fórmula" becomes "formula"; null becomes "".
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** Maps a league/sport/event to a scene name, or "" when none applies. */
    public static String scene(String league, String sport, String event) {
        String specific = extraScene(league, sport, event);
        if (!specific.isEmpty()) return specific;
        // league0 is tested with contains, which also matches inside longer words, while context
        // joins all three inputs and is tested with whole-word regexes.
        String league0 = clean(league), context = clean(league) + " " + clean(sport)
                + " " + clean(event);
        // Order settles overlaps: MMA words are checked before boxing, and boxing before handball,
        // motorsport and combat.
        if (context.matches("(?s).*\\b(ufc|mma|pfl|bellator|one championship)\\b.*")
                || context.contains("artes marciales mixtas")) return "ufc";
        if (league0.contains("box") || context.matches("(?s).*\\b(boxeo|boxing|boxe|wbc|wba|wbo|ibf|zuffa boxing)\\b.*"))
            return "boxing";
        if (league0.contains("balonmano") || league0.contains("handball") || league0.contains("andebol")
                || context.matches("(?s).*\\b(asobal|ehf|ihf)\\b.*")) return "handball";
        if (league0.contains("motor") || league0.contains("formula") || league0.contains("racing")
                || league0.contains("automovil") || league0.contains("motocicl")
                || context.matches("(?s).*\\b(f1|formula ?1|formula uno|formula one|moto ?gp|"
                + "moto ?2|moto ?3|wrc|nascar|indycar|wec|superbike|motocross|rally)\\b.*")) {
            // Within motorsport, the MotoGP classes are checked before F1, and any other series
            // gives "motorsport".
            if (context.matches("(?s).*\\b(moto ?gp|moto ?2|moto ?3)\\b.*")) return "motogp";
            if (context.matches("(?s).*\\b(f1|formula ?1|formula uno|formula one)\\b.*")) return "f1";
            return "motorsport";
        }
        if (league0.contains("combate") || league0.contains("lucha") || league0.contains("wrestling")
                || context.matches("(?s).*\\b(judo|karate|taekwondo|kickboxing|wrestling|wwe|aew|"
                + "grappling|jiu jitsu)\\b.*")) {
            // Wrestling words make this branch return "boxing" rather than "combat".
            return context.matches("(?s).*\\b(wwe|aew|wrestling)\\b.*") ? "boxing" : "combat";
        }
        return "";
    }

    /** Scenes checked before the general ones in {@link #scene}. */
    public static String extraScene(String league, String sport, String event) {
        // Here context is built from league and event text only.
        String league0 = clean(league), context = league0 + " " + clean(event);
        if (league0.matches("(?s).*\\b(?:futsal|futbol sala|futbol de salon|futebol de salao|futebol sala)\\b.*")) return "futsal";
        // Rowing is checked before sailing: a league with "regata" counts as rowing only when
        // rowing words also appear, e.g. "regata de traineras", while a plain "regata" falls to
        // the sailing rule below.
        if (league0.matches("(?s).*\\b(?:remo|rowing|aviron|traineras)\\b.*")
                || league0.contains("regata") && context.matches("(?s).*\\b(?:remo|rowing|traineras|banco fijo)\\b.*")) return "rowing";
        if (league0.matches("(?s).*\\b(?:vela|sailing|yachting|regatas?)\\b.*")) return "sailing";
        // Hockey alone is not enough; a skate, roller or rink marker is also needed, so other
        // hockey leagues get "" here.
        if ((league0.contains("hockey") || league0.contains("hoquei"))
                && (context.contains("patin") || context.contains("roller") || context.contains("rink")
                || context.matches("(?s).*\\bok[ -]?liga\\b.*"))) return "roller-hockey";
        if (league0.contains("triatlon") || league0.contains("triathlon") || league0.contains("triatlo")) {
            return "triathlon";
        }
        if (league0.contains("rugby")) return "rugby";
        if (league0.matches("(?s).*\\b(?:voleibol|volei|voley|volleyball|volley)\\b.*")) return "volleyball";
        return "";
    }

    /** Normalizes a team name, stripping women's, men's, olympic and age-category suffixes. */
    public static String teamKey(String raw) {
        String key = clean(raw).trim();
        // First strips one bracketed suffix at the very end, e.g. "Sevilla FC (W)" becomes
        // "sevilla fc".
        key = key.replaceAll("\\s*[\\[(](?:women|w|f|femenina|femenino|fem\\.?|u[ -]?\\d{2}|sub[ -]?\\d{2})[\\])]$", "");
        // Then strips any run of trailing suffix words after a space, comma, dot or dash, e.g.
        // "Spain U-21" becomes "spain" and "Real Madrid Femenino" becomes "real madrid".
        key = key.replaceAll("(?:[ ,.-]+(?:femenin[oa]s?|fem\\.?|women|womens|men|masculin[oa]s?|"
                + "olimpic[oa]s?|olympic|sub[ -]?\\d{2}|u[ -]?\\d{2}|\\(w\\)|\\(f\\)))+$", "");
        // Finally drops every non-alphanumeric character, so "sevilla fc" keys as "sevillafc".
        return key.replaceAll("[^a-z0-9]", "");
    }
}
