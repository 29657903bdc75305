/*
 * Parses Madrid-time schedule strings and maps them, with the current time, to a display state.
 */
package ott.vlc;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Derives an announced event's visible lifecycle state. */
public final class GuideState {

    public static long instant(String date, String time) {
        try {
            // Malformed input returns -1 before parsing; only the first five time characters are
            // used, so seconds are ignored.
            if (!date.matches("\\d{4}-\\d{2}-\\d{2}") || time.length() < 5
                    || !time.substring(0, 5).matches("\\d{2}:\\d{2}")) {
                return -1;
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
            // Strict parsing rejects values such as hour 25, which then return -1 through the
            // catch.
            format.setLenient(false);
            return format.parse(date + " " + time.substring(0, 5)).getTime();
        } catch (Exception ignored) {
            return -1;
        }
    }

    public static String state(String date, String start, String end, long now) {
        long startMillis = instant(date, start);
        long endMillis = instant(date, end);
        if (startMillis > 0 && endMillis > 0 && endMillis <= startMillis) {
            // An end at or before the start means the event crosses Madrid midnight.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Madrid"));
            calendar.setTimeInMillis(endMillis);
            // Start 23:00 with end 01:00 moves the end to 01:00 on the following day.
            calendar.add(Calendar.DATE, 1);
            endMillis = calendar.getTimeInMillis();
        }
        // Checked in order: no valid start, not started, running, ended, and finally started
        // without a usable end.
        if (startMillis < 0) return "Horario pendiente";
        if (startMillis > now) return "Próximamente";
        if (endMillis > startMillis && now < endMillis) return "Ahora en directo";
        if (endMillis > startMillis) return "Finalizado";
        // Reached only with a valid start, so the time has at least five characters here.
        return "Inicio anunciado · " + start.substring(0, 5);
    }
}
