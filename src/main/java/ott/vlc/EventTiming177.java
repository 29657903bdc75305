/*
 * Derives a display status string for an event row. state first asks LiveGuide197.state and uses
 * its answer unless it is null. Otherwise it checks explicit status text or flags through status.
 * Failing that, it parses start and end times from several candidate fields with parse, in Madrid
 * time, and compares them with now. excluded reports which resulting strings count as finished or
 * off.
 */
package ott.vlc;

import java.text.Normalizer;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class EventTiming177 {
    public static final String ESTIMATED_END =
            "Horario estimado superado";
    /**
     * Every time without an explicit offset is read as Madrid wall-clock time, and the announced
     * start is formatted in this zone as well.
     */
    static final TimeZone MADRID =
            TimeZone.getTimeZone("Europe/Madrid");

    // Strips accents, lowercases and turns dashes/underscores into spaces.
    static String clean(String raw) {
        // NFD splits accented letters into a base letter plus a mark, and the marks are then
        // dropped. For example, "Fútbol_Sala-Final" becomes "futbol sala final". A null input
        // gives "".
        return Normalizer.normalize(raw == null ? "" : raw,
                Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replaceAll("[-_]+", " ")
                .trim();
    }

    /**
     * Tries the names in order and returns the first trimmed value that is neither empty nor the
     * literal text "null". Returns "" when none qualifies.
     */
    static String first(JSONObject row, String... names) {
        for (String name : names) {
            String value = row.optString(name, "").trim();
            if (!value.isEmpty() && !"null".equals(value)) return value;
        }
        return "";
    }

    /**
     * Checks each field in order for cancelled, then postponed, then finished wording, and the
     * first match wins. Word boundaries keep words such as "ft" whole, and "final" counts only as
     * the entire value, so "final four" does not match. Boolean flags are consulted only after all
     * three text fields fail.
     */
    static String status(JSONObject row) {
        for (String name : new String[]{"status", "state", "eventStatus"}) {
            String value = clean(row.optString(name, ""));
            if (value.matches(
                    ".*\\b(?:cancelled|canceled|cancelado|cancelada)\\b.*")) {
                return "Cancelado";
            }
            if (value.matches(
                    ".*\\b(?:postponed|aplazado|aplazada)\\b.*")) {
                return "Aplazado";
            }
            if (value.matches(
                    ".*\\b(?:finalizado|finalizada|finished|ended|full time|ft)\\b.*")
                    || value.equals("final")) {
                return "Finalizado";
            }
        }
        if (row.optBoolean("cancelled", false)
                || row.optBoolean("canceled", false)) return "Cancelado";
        if (row.optBoolean("postponed", false)) return "Aplazado";
        if (row.optBoolean("finished", false)
                || row.optBoolean("isFinished", false)
                || row.optBoolean("ended", false)) return "Finalizado";
        return "";
    }

    public static boolean excluded(String status) {
        // True only for the three terminal statuses and ESTIMATED_END. An empty string and the
        // live or upcoming texts give false.
        return "Finalizado".equals(status) || "Cancelado".equals(status)
                || "Aplazado".equals(status) || ESTIMATED_END.equals(status);
    }

    // Parses epoch seconds/millis, ISO date-times, or a day plus a clock time in Madrid time.
    public static long parse(String day, String raw) {
        // Returns epoch milliseconds, or -1 for anything it cannot read.
        if (raw == null) return -1;
        String value = raw.trim();
        if (value.isEmpty()) return -1;
        try {
            // Exactly 10 digits are read as seconds and multiplied by 1000. Exactly 13 digits are
            // already milliseconds.
            if (value.matches("\\d{10}|\\d{13}")) {
                long numeric = Long.parseLong(value);
                return value.length() == 10 ? numeric * 1000L : numeric;
            }
            String pattern, input;
            if (value.contains("T")) {
                // Normalises the text for SimpleDateFormat: a trailing Z becomes +0000, an offset
                // such as +02:00 becomes +0200, and fractional seconds are dropped. So
                // ".123+02:00" ends as "+0200".
                input = value.replaceFirst("[Zz]$", "+0000")
                        .replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2")
                        .replaceFirst("\\.\\d{1,9}(?=[+-]\\d{4}$|$)", "");
                // Offset patterns are used when a four-digit offset ends the text. Otherwise the
                // local patterns are used and read in Madrid time. The seconds form is tried
                // before the minutes-only form.
                String[] patterns = input.matches(".*[+-]\\d{4}$")
                        ? new String[]{
                                "yyyy-MM-dd'T'HH:mm:ssZ",
                                "yyyy-MM-dd'T'HH:mmZ"}
                        : new String[]{
                                "yyyy-MM-dd'T'HH:mm:ss",
                                "yyyy-MM-dd'T'HH:mm"};
                for (String candidate : patterns) {
                    SimpleDateFormat format =
                            new SimpleDateFormat(candidate, Locale.ROOT);
                    format.setTimeZone(MADRID);
                    format.setLenient(false);
                    ParsePosition pos = new ParsePosition(0);
                    Date parsed = format.parse(input, pos);
                    // The whole input must be consumed, so trailing text makes that pattern fail.
                    // Strict mode also rejects out-of-range fields.
                    if (parsed != null && pos.getIndex() == input.length()) {
                        return parsed.getTime();
                    }
                }
            } else if (day != null && day.matches("\\d{4}-\\d{2}-\\d{2}")
                    && value.matches("\\d{1,2}:\\d{2}(?::\\d{2})?")) {
                input = day + " " + value;
                // Length tells whether seconds are present. A 10-character day plus a space plus
                // "21:05" is 16 characters, while "21:05:30" makes 19.
                pattern = input.length() > 16
                        ? "yyyy-MM-dd H:mm:ss" : "yyyy-MM-dd H:mm";
                SimpleDateFormat format =
                        new SimpleDateFormat(pattern, Locale.ROOT);
                format.setTimeZone(MADRID);
                format.setLenient(false);
                ParsePosition pos = new ParsePosition(0);
                Date parsed = format.parse(input, pos);
                if (parsed != null && pos.getIndex() == input.length()) {
                    return parsed.getTime();
                }
            }
        } catch (RuntimeException ignored) {}
        // Reached for blank day or time values, a date-time that fits no pattern, or any runtime
        // error.
        return -1;
    }

    static long durationLegacy192(JSONObject row) {
        String sport = clean(first(row, "sport", "deporte"));
        String competition = clean(row.optString("competition", ""));
        if (sport.isEmpty() && competition.matches(
                ".*(?:europa league|liga europa|champions|laliga|la liga|premier league|liga conferencia).*")) {
            sport = "futbol";
        }
        if (sport.contains("futbol") || sport.contains("football")
                || sport.contains("soccer")) {
            return competition.matches(
                    ".*\\b(?:copa|cup|eliminatoria|knockout)\\b.*")
                    || row.optBoolean("extraTime", false)
                    ? 9900000L : 8100000L;
        }
        if (sport.contains("baloncesto") || sport.contains("basket")) return 12600000L;
        if (sport.contains("tenis") || sport.contains("tennis")) return 21600000L;
        if (sport.contains("motor")) {
            String event = clean(row.optString("event", ""));
            return event.matches(
                    ".*(?:practice|libres|warm up|clasificacion|qualifying).*")
                    ? 7200000L : 18000000L;
        }
        return 21600000L;
    }

    public static String state(String day, JSONObject row, long now) {
        String canonical =
                LiveGuide197.state(day, row, now);
        if (canonical != null) return canonical;
        if (row == null) return "Horario pendiente";
        String terminalOrSpecial = status(row);
        if (!terminalOrSpecial.isEmpty()) return terminalOrSpecial;
        // Candidate field names in priority order. A missing value gives "", which parse turns
        // into -1.
        String rawStart = first(row, "time", "startTime", "start",
                "startsAt", "startAt", "start_at");
        String rawEnd = first(row, "endTime", "end", "endsAt",
                "endAt", "end_at");
        long start = parse(day, rawStart);
        long end = parse(day, rawEnd);
        // A plain clock end time before the start means the event ends the next day.
        if (start >= 0 && end >= 0 && end < start
                && !rawEnd.contains("T")
                && !rawEnd.matches("\\d{10}|\\d{13}")) {
            // Adds one calendar day in Madrid, not a fixed 24 hours, so the wall-clock end stays
            // the same across a daylight-saving change. For example, a 22:00 start with a 01:30
            // end becomes 01:30 on the next day.
            Calendar calendar = Calendar.getInstance(MADRID);
            calendar.setTimeInMillis(end);
            calendar.add(Calendar.DATE, 1);
            end = calendar.getTimeInMillis();
        }
        // Finished only when the end is known and falls after the start. An end that is missing or
        // not after the start falls through to the estimated path.
        if (end >= 0 && end > start && now >= end) return "Finalizado";
        if (start < 0) return "Horario pendiente";
        if (now < start) return "Próximamente";
        // Reached only with start <= now < end, so the event is live now.
        if (end > start) return "Ahora en directo";
        // Without a usable end, the event counts as over once duration(row) milliseconds have
        // passed since the start. Before that, the announced start time is shown, for example
        // "Inicio anunciado · 20:45".
        if (now - start >= duration(row)) return ESTIMATED_END;
        SimpleDateFormat format =
                new SimpleDateFormat("HH:mm", Locale.ROOT);
        format.setTimeZone(MADRID);
        return "Inicio anunciado · " + format.format(new Date(start));
    }

    static long duration(JSONObject row) {
        return MotorTiming192.duration(row);
    }
}
