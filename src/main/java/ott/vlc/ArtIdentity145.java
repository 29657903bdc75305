/*
 * Matches candidate entity labels and descriptions against a requested sports name. A tennis alias
 * table is built once when the class loads. canonical uses that table and fixed club names to turn
 * a display string into a preferred label. identity compares that label with a candidate label,
 * domain checks a candidate description for sport words, and unique applies both across parallel
 * candidate lists to pick a single index. fresh and circuit are standalone helpers for entry age
 * and circuit-name resolution.
 */
package ott.vlc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ArtIdentity145 {
    /**
     * Keyed by key(alias), each value is the player's full name, or "" when two players share the
     * alias; the static block fills it and canonical reads it.
     */
    static final Map<String, String> tennis = new HashMap<>();
    static {
        String[] p = {"Carlos Alcaraz", "Novak Djokovic", "Rafael Nadal", "Jannik Sinner",
            "Alexander Zverev", "Daniil Medvedev", "Casper Ruud", "Taylor Fritz", "Stefanos Tsitsipas",
            "Andrey Rublev", "Holger Rune", "Ben Shelton", "Alex de Minaur", "Jack Draper", "Frances Tiafoe",
            "Hubert Hurkacz", "Lorenzo Musetti", "Grigor Dimitrov", "Tommy Paul", "Sebastian Korda",
            "Jakub Mensik", "Joao Fonseca", "Jessica Pegula", "Aryna Sabalenka", "Iga Swiatek", "Coco Gauff",
            "Elena Rybakina", "Mirra Andreeva", "Jasmine Paolini", "Qinwen Zheng", "Emma Raducanu",
            "Naomi Osaka", "Paula Badosa", "Marketa Vondrousova", "Karolina Muchova", "Amanda Anisimova",
            "Elina Svitolina", "Beatriz Haddad Maia", "Emma Navarro", "Madison Keys", "Danielle Collins",
            "Ons Jabeur", "Victoria Azarenka", "Maria Sakkari", "Serena Williams", "Venus Williams", "Mischa Zverev"};
        // Each name registers three aliases: itself, its last word, and its first initial plus
        // last word, e.g. "Jannik Sinner", "Sinner" and "J Sinner"; both Zverevs and both Williams
        // share a last word, so those surname aliases end up "".
        for (String f : p) {
            String[] t = f.split(" ");
            alias(f, f);
            alias(t[t.length - 1], f);
            alias(t[0].charAt(0) + " " + t[t.length - 1], f);
        }
    }
    // An alias shared by two different players maps to "" so it is treated as ambiguous.
    static void alias(String k, String f) {
        // Once a key holds "", any later player with that alias keeps it "", because "" never
        // equals a full name.
        String key = key(k), old = tennis.get(key);
        tennis.put(key, old == null || old.equals(f) ? f : "");
    }
    public static String key(String raw) {
        String s = GuideModel144.clean(raw);
        // Drops parenthesised text, turns every character outside a-z, 0-9 and space into a space,
        // then collapses whitespace runs and trims.
        return s.replaceAll("\\([^)]*\\)", "").replaceAll("[^a-z0-9 ]", " ")
            .replaceAll("\\s+", " ").trim();
    }
    public static String name(String display) {
        // A null display gives "".
        String s = display == null ? "" : display.trim();
        int star = s.lastIndexOf(" · ");
        // Keeps only the text after the last " · " separator (three characters long), then strips
        // parenthesised text and bracketed numbers; e.g. "ATP · Alcaraz, Carlos (ESP) [1]" ends as
        // "Carlos Alcaraz".
        if (star >= 0) s = s.substring(star + 3);
        s = s.replaceAll("\\([^)]*\\)", "").replaceAll("\\[\\d+\\]", "").trim();
        // The split limit of 2 swaps only at the first comma, moving "Last, First" to "First
        // Last".
        if (s.contains(",")) { String[] x = s.split(",", 2); s = x[1].trim() + " " + x[0].trim(); }
        return s;
    }
    public static String canonical(String sport, String display) {
        String label = name(display), k = key(label);
        if (sport.equals("tennis")) {
            String f = tennis.get(k);
            // The table is used only when the key has a space, so a bare surname such as "Alcaraz"
            // is never expanded, and an ambiguous alias ("") falls through to the label.
            if (k.contains(" ") && f != null && !f.isEmpty()) return f;
        }
        // The same key can map differently per sport, e.g. "real madrid" gives a football club
        // here and "Real Madrid Baloncesto" under basketball.
        if (sport.equals("football")) {
            if (k.equals("real madrid") || k.equals("real madrid cf")) return "Real Madrid CF";
            if (k.equals("barcelona") || k.equals("fc barcelona")) return "FC Barcelona";
            if (k.equals("atletico madrid") || k.equals("atletico de madrid")) return "Atletico Madrid";
            if (k.equals("manchester united")) return "Manchester United F.C.";
            if (k.equals("manchester city")) return "Manchester City F.C.";
            if (k.equals("psg")) return "Paris Saint-Germain F.C.";
        }
        if (sport.equals("basketball")) {
            if (k.equals("real madrid")) return "Real Madrid Baloncesto";
            if (k.equals("barcelona") || k.equals("fc barcelona")) return "FC Barcelona Basquet";
            if (k.equals("lakers")) return "Los Angeles Lakers";
            if (k.equals("celtics")) return "Boston Celtics";
            if (k.equals("warriors")) return "Golden State Warriors";
        }
        // Other sports, or keys with no match, return the parsed label unchanged.
        return label;
    }
    public static boolean identity(String sport, String requested, String returned) {
        String expect = key(canonical(sport, requested)), actual = key(returned);
        // Empty keys never match, so a blank request or blank candidate is rejected rather than
        // equal to another blank.
        if (expect.isEmpty() || actual.isEmpty()) return false;
        if (expect.equals(actual)) return true;
        // Only tennis and combat get loose matching: a one-word expectation must equal the
        // candidate's last word; otherwise the word counts must agree and each word must match,
        // except that a one-letter first word may be the initial of the candidate's first word,
        // e.g. "j smith" matches "john smith" but not "john paul smith".
        if (!sport.equals("tennis") && !sport.equals("combat")) return false;
        String[] e = expect.split(" "), a = actual.split(" ");
        if (e.length == 1) return a[a.length - 1].equals(e[0]);
        if (e.length != a.length) return false;
        for (int i = 0; i < e.length; i++)
            if (!e[i].equals(a[i]) && !(i == 0 && e[i].length() == 1 && a[i].startsWith(e[i]))) return false;
        return true;
    }
    public static boolean domain(String sport, String description) {
        String text = GuideModel144.clean(description);
        // Sports without a branch here return false, so unique can never select a candidate for
        // them.
        if (sport.equals("tennis")) return text.contains("tennis player") || text.contains("tenista");
        if (sport.equals("football")) return text.contains("football club") || text.contains("football team")
            || text.contains("soccer club") || text.contains("soccer team") || text.contains("club de futbol")
            || text.contains("equipo de futbol");
        if (sport.equals("basketball")) return text.contains("basketball") || text.contains("baloncesto");
        if (sport.equals("combat")) return text.contains("boxer") || text.contains("mixed martial artist")
            || text.contains("wrestler") || text.contains("boxeador") || text.contains("artista marcial");
        if (sport.equals("circuit")) return text.contains("circuit") || text.contains("race track")
            || text.contains("racetrack") || text.contains("motorsport") || text.contains("racing track");
        if (sport.equals("country")) return text.contains("country") || text.contains("pais ")
            || text.startsWith("pais") || text.contains("sovereign state");
        return false;
    }
    public static int unique(String sport, String query, List<String> labels, List<String> descriptions) {
        int best = -1; String bestKey = "";
        // labels and descriptions are read by the same index, so descriptions must be at least as
        // long as labels.
        for (int i = 0; i < labels.size(); i++) if (identity(sport, query, labels.get(i)) && domain(sport, descriptions.get(i))) {
            String k = key(labels.get(i));
            // A second match with a different key returns -1 at once; matches sharing a key are
            // tolerated and the later index wins; no match leaves -1.
            if (best >= 0 && !bestKey.equals(k)) return -1; best = i; bestKey = k;
        }
        return best;
    }
    // Entries stay fresh for 7 days when the flag is set, otherwise for 6 hours.
    public static boolean fresh(long saved, long now, boolean country) {
        // A saved time of 0 or less, or one after now, counts as stale; e.g. saved 1000 and now
        // 21601000 is exactly 6 hours, which is not fresh when country is false.
        return saved > 0 && now >= saved && now - saved < (country ? 604800000L : 21600000L);
    }
    public static String circuit(String query, String fallback) {
        // A non-blank fallback wins, trimmed, without looking at the query.
        if (fallback != null && !fallback.trim().isEmpty()) return fallback.trim();
        String q = key(query);
        String[][] aliases = {{"Suzuka International Racing Course", "suzuka"}, {"Monza Circuit", "monza"}, {"Imola Circuit", "imola"},
            {"Silverstone Circuit", "silverstone"}, {"Hungaroring", "hungaroring"}, {"Interlagos", "interlagos"},
            {"Circuit de Spa-Francorchamps", "spa francorchamps"}, {"Lusail International Circuit", "lusail"},
            {"Yas Marina Circuit", "yas marina", "abu dhabi", "abu dabi"}, {"Albert Park Circuit", "albert park"},
            {"Red Bull Ring", "red bull ring", "spielberg"}, {"Phillip Island Grand Prix Circuit", "phillip island"},
            {"Circuito de Jerez", "jerez"}, {"TT Circuit Assen", "assen"}, {"Circuit de la Sarthe", "le mans"},
            {"Sepang International Circuit", "sepang"}, {"Algarve International Circuit", "portimao"},
            {"Mugello Circuit", "mugello"}, {"Circuit Ricardo Tormo", "ricardo tormo"}, {"MotorLand Aragon", "motorland", "aragon"},
            {"Sachsenring", "sachsenring"}, {"Misano World Circuit Marco Simoncelli", "misano"}, {"Mobility Resort Motegi", "motegi"},
            {"Circuit of the Americas", "austin", "circuit of the americas"}, {"Miami International Autodrome", "miami"},
            {"Las Vegas Strip Circuit", "las vegas"}, {"Autodromo Hermanos Rodriguez", "hermanos rodriguez"},
            {"Shanghai International Circuit", "shanghai"}, {"Circuit Zandvoort", "zandvoort"}};
        // Aliases are matched as substrings of the query key in table order, and the first hit
        // returns that row's first cell; e.g. a query whose key contains "abu dhabi" yields "Yas
        // Marina Circuit"; no hit returns "".
        for (String[] row : aliases) for (int i = 1; i < row.length; i++) if (q.contains(row[i])) return row[0];
        return "";
    }
}
