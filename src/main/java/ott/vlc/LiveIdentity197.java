/*
 * Builds the identity keys and checks the image URLs and timestamps that LiveGuide197 relies on.
 */
package ott.vlc;

import java.net.URI;

import org.json.JSONObject;

public final class LiveIdentity197 {
    static final String[] FIELDS = {"id", "event", "time", "sport", "competition", "scoreLeague"};

    /**
     * Joins the date and the six FIELDS values with newlines, using empty strings for missing
     * ones; an empty date gives a day-independent key.
     */
    public static String key(String eventDate, JSONObject event) {
        StringBuilder identity = new StringBuilder(eventDate == null ? "" : eventDate);
        for (String name : FIELDS) identity.append('\n').append(event.optString(name, ""));
        return identity.toString();
    }
    public static boolean image(String value) {
        if (value == null || value.length() > 2048) return false;
        try {
            URI uri = new URI(value); String host = uri.getHost();
            // Requires https, a host, no user info and no fragment; rejects hosts made only of
            // digits and dots, localhost, and hosts containing a colon.
            return "https".equalsIgnoreCase(uri.getScheme()) && host != null && uri.getUserInfo() == null && uri.getFragment() == null
                    && !host.matches("[0-9.]+") && !host.equalsIgnoreCase("localhost") && !host.contains(":");
        } catch (Exception ignored) { return false; }
    }
    /**
     * Example: with now at 200000, a checkedAt of 90000 is fresh, 70000 is stale, and 240000 is
     * too far ahead.
     */
    public static boolean fresh(long checkedAt, long now) {
        return checkedAt > 0 && checkedAt <= now + 30000L && now - checkedAt <= 120000L;
    }
    public static String status(String state, long checkedAt, long now) {
        if (!fresh(checkedAt, now)) return "";
        if (state.equals("live")) return "Ahora en directo";
        if (state.equals("final")) return "Finalizado";
        if (state.equals("cancelled")) return "Cancelado";
        if (state.equals("postponed")) return "Aplazado";
        if (state.equals("delayed")) return "Retrasado · pendiente de confirmación";
        if (state.equals("scheduled")) return "Próximamente";
        // An unknown state gives an empty label.
        return "";
    }
}
