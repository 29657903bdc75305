/*
 * Pure helpers that turn raw event text into guide keys and labels. clean strips accents and case,
 * and group, country and flag compare through it, so their lookup strings are written unaccented
 * and lowercase. Other helpers map sport groups to photo slots, choose a starting category and
 * clamp a 30-item page index.
 */
package ott.vlc;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

public final class GuideModel144 {

    /**
     * Decomposes to NFD and drops combining marks, so "Fútbol" becomes "futbol"; null becomes the
     * empty string.
     */
    public static String clean(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Checks run in this order and the first hit wins; "nba" must be the whole key, while the
     * others only need to appear somewhere, so "Boxeo" gives "Combate".
     */
    public static String group(String category) {
        String key = clean(category);
        if (key.contains("futbol") || key.contains("football")
                || key.contains("soccer")) return "Fútbol";
        if (key.contains("balonc") || key.contains("basket")
                || key.equals("nba")) return "Baloncesto";
        if (key.contains("tenis") || key.contains("tennis")) return "Tenis";
        if (key.contains("motor") || key.contains("formula")
                || key.contains("automovil") || key.contains("motocicl")
                || key.contains("racing")) return "Motor";
        if (key.contains("box") || key.contains("ufc") || key.contains("mma")
                || key.contains("lucha") || key.contains("combate")
                || key.contains("wrestling")) return "Combate";
        // Unmatched categories keep their trimmed text as the group; null or blank ones become
        // "Otros".
        return category == null || category.trim().isEmpty() ? "Otros"
                : category.trim();
    }

    public static int photo(String category) {
        String group = group(category);
        // Slots 0 to 3 for the four groups with photos, -1 for any other group.
        return "Fútbol".equals(group) ? 0
                : "Baloncesto".equals(group) ? 1 : "Tenis".equals(group) ? 2
                        : "Motor".equals(group) ? 3 : -1;
    }

    /**
     * Prefers the live category, then the first unfinished one; if all are finished it returns 0,
     * and -1 for an empty list.
     */
    public static int featured(List<String> categories) {
        for (int index = 0; index < categories.size(); index++) {
            if ("Ahora en directo".equals(categories.get(index))) return index;
        }
        for (int index = 0; index < categories.size(); index++) {
            if (!"Finalizado".equals(categories.get(index))) return index;
        }
        return categories.isEmpty() ? -1 : 0;
    }

    public static int page(int requested, int total) {
        // Thirty items per page: with 61 items the last page is 60 / 30 = 2, so a request for 5
        // gives 2 and -3 gives 0.
        return total > 0 ? Math.max(0, Math.min(requested, (total - 1) / 30)) : 0;
    }

    public static String country(String eventName, String offeredCountry) {
        // A country supplied by the source wins over matching the event name.
        if (offeredCountry != null && !offeredCountry.trim().isEmpty()) {
            return offeredCountry.trim();
        }
        String nameKey = clean(eventName);
        String[][] venues = {
            {"Bahréin", "barein", "bahrain"}, {"Australia", "australia", "melbourne"},
            {"China", "china", "shanghai"}, {"Japón", "japon", "japan", "suzuka", "motegi"},
            {"Arabia Saudí", "arabia saudi", "saudi arabia", "jeddah", "yeda"},
            {"Estados Unidos", "estados unidos", "united states", "miami", "austin", "las vegas"},
            {"Italia", "italia", "italy", "imola", "monza", "mugello", "misano"},
            {"Mónaco", "monaco"}, {"España", "espana", "spain", "barcelona", "madrid", "jerez", "aragon", "catalunya", "valencia"},
            {"Canadá", "canada", "montreal"}, {"Austria", "austria", "spielberg"},
            {"Reino Unido", "gran bretana", "reino unido", "british", "silverstone"},
            {"Bélgica", "belgica", "belgium", "spa-francorchamps"}, {"Hungría", "hungria", "hungary", "hungaroring"},
            {"Países Bajos", "paises bajos", "netherlands", "holanda", "zandvoort", "assen"}, {"Azerbaiyán", "azerbai", "azerbai", "baku"},
            {"Singapur", "singapur", "singapore"}, {"México", "mexico"}, {"Brasil", "brasil", "brazil", "sao paulo", "interlagos"},
            {"Catar", "catar", "qatar", "lusail"}, {"Emiratos Árabes Unidos", "abu dabi", "abu dhabi", "emiratos"},
            {"Portugal", "portugal", "portimao"}, {"Francia", "francia", "france", "le mans"},
            {"Alemania", "alemania", "germany", "sachsenring", "hockenheim"}
        };
        // Venues are scanned in table order and the first alias found anywhere in the cleaned name
        // decides; index 0 is the display name, not an alias.
        for (String[] venue : venues) {
            for (int index = 1; index < venue.length; index++) {
                if (nameKey.contains(venue[index])) return venue[0];
            }
        }
        return "";
    }

    public static String flag(String country) {
        String[] countries = {
                "Bahréin", "Australia", "China", "Japón", "Arabia Saudí",
                "Estados Unidos", "Italia", "Mónaco", "España", "Canadá",
                "Austria", "Reino Unido", "Bélgica", "Hungría",
                "Países Bajos", "Azerbaiyán", "Singapur", "México", "Brasil",
                "Catar", "Emiratos Árabes Unidos", "Portugal", "Francia",
                "Alemania"
        };
        String[] iso = {
                "BH", "AU", "CN", "JP", "SA", "US", "IT", "MC", "ES", "CA",
                "AT", "GB", "BE", "HU", "NL", "AZ", "SG", "MX", "BR", "QA",
                "AE", "PT", "FR", "DE"
        };
        for (int index = 0; index < countries.length; index++) {
            // countries and iso are parallel arrays linked by index; comparing cleaned forms
            // ignores case and accents.
            if (clean(countries[index]).equals(clean(country))) {
                String code = iso[index];
                // Regional indicator symbols form the flag emoji.
                return new String(Character.toChars(0x1F1E6
                        + code.charAt(0) - 'A'))
                        + new String(Character.toChars(0x1F1E6
                        + code.charAt(1) - 'A'));
            }
        }
        return "";
    }
}
