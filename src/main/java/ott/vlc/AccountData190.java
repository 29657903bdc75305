/*
 * Builds a display summary of the subscription from an authentication payload that is read by
 * reflection. current() fetches the static session object, and from() validates it and derives the
 * user name, expiry date, status and reminder text. Any reflective, cast or lookup failure falls
 * back to the unknown() placeholder. The time used is the device clock plus an optional configured
 * offset.
 */
package ott.vlc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class AccountData190 {
    public static final String PLAN = "Premium";

    /**
     * Immutable result. valid is false only in the placeholder, and expired is true only when a
     * positive end time has already passed.
     */
    public static final class Info {
        public final String user;
        public final String expiry;
        public final String status;
        public final String reminder;
        public final boolean valid;
        public final boolean expired;

        Info(String user, String expiry, String status,
             String reminder, boolean valid, boolean expired) {
            this.user = user;
            this.expiry = expiry;
            this.status = status;
            this.reminder = reminder;
            this.valid = valid;
            this.expired = expired;
        }
    }

    /**
     * Reads a public field reflectively. It throws if the field doesn't exist, and a null object
     * throws NullPointerException.
     */
    static Object get(Object object, String field) throws Exception {
        return object.getClass().getField(field).get(object);
    }

    /**
     * Yields the placeholder when the session class or field can't be read, or when the payload is
     * null.
     */
    public static Info current() {
        try {
            Object info = Class.forName("app.data.AuthSession").getField("authInfo").get(null);
            return from(info, now());
        } catch (Exception ignored) {
            return unknown();
        }
    }

    /**
     * Adds the long read from AppConfig.timeOffset when that field can be read; otherwise the device clock alone
     * is used.
     */
    static long now() {
        long now = System.currentTimeMillis();
        try {
            now += Class.forName("org.welbenix.android.AppConfig").getField("timeOffset").getLong(null);
        } catch (Exception ignored) {}
        return now;
    }

    /**
     * valid=false here is what makes the home label hide itself.
     */
    static Info unknown() {
        return new Info("No disponible", "No disponible",
                "No disponible", "Caducidad no disponible", false, false);
    }

    /**
     * Requires a Number code equal to 0 and a non-null user; anything else, including a missing
     * field, gives the placeholder.
     */
    public static Info from(Object payload, long now) {
        try {
            if (payload == null || ((Number) get(payload, "code")).intValue()
                    != 0) return unknown();
            Object user = get(payload, "user");
            if (user == null) return unknown();
            // String.valueOf turns a null user_name into the text "null", which is why the next
            // check tests for it.
            String name = String.valueOf(get(user, "user_name"));
            if (name.equals("null") || name.trim().isEmpty()) {
                name = "No disponible";
            }
            try {
                String brand = String.valueOf(Class.forName(
                        "org.welbenix.android.AppConfig").getField("DOMAIN_SUFFIX").get(null));
                if (!brand.isEmpty() && !brand.equals("null")) {
                    // Removes every occurrence of the suffix. For example, the suffix "@x" turns
                    // "ana@x" into "ana".
                    name = name.replace(brand, "");
                }
            } catch (Exception ignored) {}
            // Positive values below 1e11 are taken as seconds, so 1700000000 becomes
            // 1700000000000; values from 1e11 upward are taken as milliseconds already.
            long end = ((Number) get(user, "EndTime")).longValue();
            // Values given in seconds are converted to milliseconds.
            if (end > 0L && end < 100000000000L) end *= 1000L;
            int origin = ((Number) get(user, "user_status")).intValue();
            boolean expired = end > 0L && end <= now;
            // Expiry takes priority over user_status; otherwise 0 means inactive, a negative value
            // pending and a positive value active.
            String status = expired ? "CADUCADA"
                    : origin == 0 ? "INACTIVA"
                    : origin < 0 ? "PENDIENTE" : "ACTIVA";
            // A zero or negative end time means no expiry, so the result is valid and never
            // expired.
            if (end <= 0L) {
                return new Info(name, "Sin fecha de caducidad", status,
                        "Suscripción sin fecha de caducidad", true, false);
            }
            // A new formatter is made on each call, and its fixed zone makes the date independent
            // of the device's time zone.
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", 
                    new Locale("es", "ES"));
            df.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
            String date = df.format(new Date(end));
            return new Info(name, date, status,
                    (expired ? "Caducó el " : "Caduca el ") + date,
                    true, expired);
        } catch (Exception ignored) {
            return unknown();
        }
    }
}
