/*
 * Chooses the featured sports event from guide entries, reading every clock time in Madrid time.
 * Entry turns raw feed fields into start and end milliseconds, with negative values meaning
 * unknown, plus an importance score and an assumed live span, both delegated to MotorTiming192.
 * The public select hands off to GuideFlow192. The legacy path filters entries with eligible and
 * keeps the best by tier, liveness, start time and importance. at parses either full timestamps or
 * a date plus clock text.
 */
package ott.vlc;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Picks the featured sports event from guide entries, using Europe/Madrid time.
 */
public final class Featured148 {

    static final TimeZone MADRID = TimeZone.getTimeZone("Europe/Madrid");
    /**
     * Finds the first H:MM or HH:MM clock between 0:00 and 23:59; "Inicio 20:45" yields 20 and 45,
     * while "24:00" gives no match.
     */
    static final Pattern CLOCK = Pattern.compile("\\b([01]?\\d|2[0-3]):([0-5]\\d)\\b");

    public static final class Entry {
        public final String title;
        public final String competition;
        public final String sport;
        public final String state;
        public final long start;
        public final long end;
        public final int importance;
        public final long window;

        public Entry(String title, String competition, String sport, int importance,
                     String dateMadrid, String startTime, String endTime, String state) {
            this.title = title;
            this.competition = competition;
            this.sport = sport;
            this.state = state == null ? "" : state;
            // start and end come from EventTiming177.parse, not from at below, and a negative
            // result is treated as unknown.
            this.start = EventTiming177.parse(dateMadrid, startTime);
            long parsedEnd = EventTiming177.parse(dateMadrid, endTime);
            if (parsedEnd >= 0 && start >= 0 && parsedEnd < start
                    && (endTime == null || !endTime.contains("T"))) {
                // A clock-only ending before the start belongs to the next day.
                Calendar c = Calendar.getInstance(MADRID);
                // Example: a start of 22:00 and an end of 00:30 on the same date parse to an end
                // 21.5 hours early; adding one calendar day in Madrid time gives 00:30 the next
                // day.
                c.setTimeInMillis(parsedEnd);
                c.add(Calendar.DATE, 1);
                parsedEnd = c.getTimeInMillis();
            }
            // An ending not after the start stays unknown.
            this.end = parsedEnd > start ? parsedEnd : -1;
            this.importance = importance(title, competition, sport, importance);
            this.window = window(title, sport);
        }
    }

    /**
     * Parses `YYYY-MM-DDThh:mm:ss±HH:MM`, or a Madrid date combined with an HH:MM clock.
     * Empty or invalid values give -1.
     */
    public static long at(String madridDate, String raw) {
        if (raw == null || raw.trim().isEmpty()) return -1;
        try {
            if (raw.contains("T")) {
                // The value is normalized first: …T20:45:00.250+01:00 becomes …T20:45:00+0100, and
                // a trailing Z becomes +0000.
                String value = raw.replaceFirst("Z$", "+0000")
                        .replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2")
                        // Drop fractional seconds before the offset.
                        .replaceFirst("\\.\\d{1,9}(?=[+-]\\d{4}$)", "");
                SimpleDateFormat format = new SimpleDateFormat(value.matches(".*[+-]\\d{4}$")
                        ? "yyyy-MM-dd'T'HH:mm:ssZ" : "yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
                format.setLenient(false);
                format.setTimeZone(MADRID);
                ParsePosition position = new ParsePosition(0);
                Date d = format.parse(value, position);
                // The whole string must be consumed, so any trailing text gives -1.
                if (d == null || position.getIndex() != value.length()) return -1;
                return d.getTime();
            }
            // Clock-only values need a yyyy-MM-dd Madrid date; the date parse is strict, so an
            // impossible day throws and yields -1.
            if (madridDate == null || !madridDate.matches("\\d{4}-\\d{2}-\\d{2}")) return -1;
            Matcher clock = CLOCK.matcher(raw);
            if (!clock.find()) return -1;
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            date.setTimeZone(MADRID);
            date.setLenient(false);
            Date d = date.parse(madridDate);
            Calendar c = Calendar.getInstance(MADRID);
            c.setTime(d);
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(clock.group(1)));
            c.set(Calendar.MINUTE, Integer.parseInt(clock.group(2)));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            return c.getTimeInMillis();
        } catch (Exception malformed) { return -1; }
    }

    public static int importance(String title, String competition, String sport, int provider) {
        return MotorTiming192.importance(title, competition, sport, provider);
    }

    static boolean has(String q, String... needles) {
        for (String needle : needles) if (q.contains(needle)) return true;
        return false;
    }

    /** Live span assumed when the feed lacks an ending. */
    static long window(String title, String sport) {
        return MotorTiming192.window(title, sport);
    }

    /**
     * Example: with a start of 18:00, no end and a 200-minute window, the entry stops being
     * eligible at 21:20.
     */
    static boolean eligibleLegacy177(Entry e, long now) {
        if ("Finalizado".equals(e.state)) return false;
        if (e.end >= 0 && now >= e.end) return false;
        if (e.start >= 0 && e.end < 0 && now - e.start >= e.window) return false;
        return true;
    }

    /**
     * The live state is accepted even with no start time; otherwise the entry must have started
     * and not yet reached its end, or start plus window when no end is known.
     */
    static boolean active(Entry e, long now) {
        boolean started = e.start >= 0 && e.start <= now;
        if ("Ahora en directo".equals(e.state)) return e.start < 0 || started;
        return started && now < (e.end >= 0 ? e.end : e.start + e.window);
    }

    /**
     * Importance of 75 or more counts as major: live gives 5, a start at or after now gives 4,
     * anything else 3. Minor entries get 2 when live and 1 otherwise, and an unknown start of -1
     * is never at or after now.
     */
    static int tier(Entry e, long now) {
        boolean major = e.importance >= 75;
        boolean current = active(e, now);
        if (major) return current ? 5 : (e.start >= now ? 4 : 3);
        return current ? 2 : 1;
    }

    /**
     * Returns true only when a strictly wins, so on a full tie the entry already chosen is kept.
     * Within one tier, when both are live, higher importance wins, then the later start. Otherwise
     * a future start beats a past or unknown one, the sooner of two future starts wins, and
     * importance decides the rest.
     */
    static boolean better(Entry a, Entry b, long now) {
        int tierA = tier(a, now), tierB = tier(b, now);
        if (tierA != tierB) return tierA > tierB;
        boolean aCurrent = active(a, now), bCurrent = active(b, now);
        if (aCurrent && bCurrent) {
            if (a.importance != b.importance) return a.importance > b.importance;
            return a.start != b.start && a.start > b.start;
        }
        boolean aFuture = a.start >= now, bFuture = b.start >= now;
        if (aFuture != bFuture) return aFuture;
        if (aFuture && a.start != b.start) return a.start < b.start;
        return a.importance != b.importance && a.importance > b.importance;
    }

    public static int select(List entries, long now) {
        return GuideFlow192.select(entries, now);
    }

    /** Legacy relevance scoring. */
    public static int importanceLegacy192(String title, String competition, String sport, int provider) {
        // The provider value is clamped to 0..100 and then raised to a sport floor; for example,
        // provider 40 on a football title containing "champions" scores 94, and 55 with no listed
        // competition. The caps below can only lower the score.
        String q = GuideModel144.clean((title == null ? "" : title) + " " + (competition == null ? "" : competition));
        String bucket = GuideModel144.group(sport);
        int score = Math.max(0, Math.min(100, provider));
        if (bucket.equals("Fútbol")) score = Math.max(score, has(q, "champions", "liga de campeones", "world cup", "copa del mundo", "mundial", "eurocopa", "european championship") ? 94
                : has(q, "laliga", "la liga", "primera division", "premier league", "serie a", "bundesliga", "ligue 1", "liga f", "copa del rey", "libertadores", "europa league", "nations league") ? 86 : 55);
        else if (bucket.equals("Baloncesto")) score = Math.max(score, has(q, "nba", "euroleague", "euroliga", "liga endesa", "acb", "wnba", "mundial", "eurobasket", "juegos olimpicos") ? 90
                : has(q, "eurocup", "basketball champions league") ? 80 : 60);
        else if (bucket.equals("Tenis")) score = Math.max(score, has(q, "grand slam", "wimbledon", "roland garros", "australian open", "us open", "open de australia") ? 96
                : has(q, "masters 1000", "atp finals", "wta finals", "atp 500", "wta 1000") ? 88 : has(q, "atp 250", "wta 500", "copa davis") ? 78 : 65);
        else if (bucket.equals("Motor")) score = Math.max(score, has(q, "formula 1", "formula1", "f1", "motogp") ? 95 : has(q, "moto2", "moto3", "indycar", "nascar", "wec") ? 83 : 65);
        else if (bucket.equals("Combate")) score = Math.max(score, has(q, "ufc", "mundial", "world title", "campeonato del mundo", "wrestlemania") ? 94 : 80);
        else score = Math.max(score, 45);
        // Youth and junior events are capped low.
        if (q.matches(".*\\b(?:sub|under|u)[\\s-]*(?:1[0-9]|2[0-3])\\b.*")
                || has(q, "youth", "juvenil", "premier league 2")
                || has(GuideModel144.clean(competition), "junior")) return Math.min(score, 15);
        // A friendly is capped at 45, so a football score of 94 drops to 45.
        if (has(q, "amistoso", "friendly")) score = Math.min(score, 45);
        if (bucket.equals("Tenis") && has(q, "challenger", "itf", "clasificacion previa", "qualifying round")) score = Math.min(score, 45);
        if (bucket.equals("Motor")) {
            // Practice sessions are checked first and capped at 45; only when none matches can
            // qualifying cap the score at 82.
            if (has(q, "warm up", "warm-up", "entrenamientos", "libres", "fp1", "fp2", "fp3", "practice")) score = Math.min(score, 45);
            else if (has(q, "clasificacion", "qualifying", "qualifica")) score = Math.min(score, 82);
        }
        return score;
    }

    /** Legacy live span per sport. */
    static long windowLegacy192(String title, String sport) {
        String q = GuideModel144.clean(title);
        String bucket = GuideModel144.group(sport);
        // Spans in minutes: football 200, basketball 210, tennis 360, motor 120 for practice or
        // qualifying and 300 otherwise, and 360 for any other sport.
        if (bucket.equals("Fútbol")) return 200L * 60000L;
        if (bucket.equals("Baloncesto")) return 210L * 60000L;
        if (bucket.equals("Tenis")) return 360L * 60000L;
        if (bucket.equals("Motor")) return has(q, "practice", "libres", "warm up", "clasificacion", "qualifying") ? 120L * 60000L : 300L * 60000L;
        return 360L * 60000L;
    }

    /** Legacy selection of the best eligible entry; -1 when none. */
    public static int selectLegacy192(List<Entry> entries, long now) {
        // Stays -1 when the list is empty or no entry is eligible; on ties the lowest index is
        // kept.
        int selected = -1;
        for (int i = 0; i < entries.size(); i++) {
            Entry candidate = entries.get(i);
            if (!eligible(candidate, now)) continue;
            if (selected < 0 || better(candidate, entries.get(selected), now)) selected = i;
        }
        return selected;
    }

    static boolean eligible(Entry e, long now) {
        // LiveGuide197 can admit an entry outright; otherwise the legacy time rule applies unless
        // EventTiming177 excludes the entry's state.
        if (LiveGuide197.eligible(e, now)) return true;
        if (!EventTiming177.excluded(e.state)) return eligibleLegacy177(e, now);
        return false;
    }
}
