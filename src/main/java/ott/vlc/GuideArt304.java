/*
 * Chooses stock artwork for guide programmes by classifying each JSON programme from its sport and
 * competition fields. It then returns an annotated copy that points at the hero or card image for
 * that category.
 */
package ott.vlc;

import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONObject;

public final class GuideArt304 {
    /**
     * Strips accents through NFD, lowercases, and collapses each run of non-alphanumerics to one
     * space, so "Primera División · RFEF" becomes "primera division rfef".
     */
    static String clean(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ").trim();
    }

    static String category(JSONObject program) {
        String sport = clean(program.optString("sport"));
        String competition = clean(program.optString("competition"));
        if (sport.equals("tenis") || sport.equals("tennis")) return "tennis";
        if (sport.equals("atletismo") || sport.equals("athletics") || sport.equals("track and field")) return "athletics";
        boolean football = sport.isEmpty() || sport.equals("futbol") || sport.equals("football") || sport.equals("soccer");
        // Football is assumed when sport is blank. Women's and second-tier competitions get no
        // artwork, because this check runs before the primera patterns.
        if (!football || competition.contains("femenin") || competition.contains("women") || competition.contains("segunda")) return "";
        if (competition.matches(".*\\bprimera (?:division )?(?:federacion|rfef)\\b.*")
                || competition.matches(".*\\b1 ?a? ?(?:federacion|rfef)\\b.*")) return "primera";
        return "";
    }

    public static boolean applies(JSONObject program) { return program != null && !category(program).isEmpty(); }

    public static JSONObject override(JSONObject program, boolean hero) {
        if (program == null) return null;
        try {
            String category = category(program);
            if (category.isEmpty()) return null;
            // Round-tripping through toString gives an independent copy, so the caller's object is
            // not modified; any JSON failure yields null, as an unmatched programme does.
            JSONObject copy = new JSONObject(program.toString());
            copy.put("image", "https://media-host.example/descargas/guide-clean304/" + category + (hero ? "-hero.jpg" : "-card.jpg"));
            copy.put("_eventArt197", true);
            copy.put("_artKind197", "eventboard");
            copy.put("_artCredit197", category.equals("primera")
                    ? "Logo de Primera Federación · RFEF. Fondo ilustrativo."
                    : "Ilustración deportiva creada para la guía. No representa el recinto ni los participantes del evento.");
            return copy;
        } catch (Exception unsupported) { return null; }
    }
}
