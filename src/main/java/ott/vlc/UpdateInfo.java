/*
 * Parses a JSON release manifest. Missing or mistyped required keys throw from JSONObject, and any
 * failed check throws IllegalArgumentException, so a returned object has passed every check.
 */
package ott.vlc;

import java.net.URI;
import java.util.Locale;

import org.json.JSONObject;

/** Update manifest; rejects anything outside the expected download location and limits. */
public final class UpdateInfo {
    public int code;
    public String name;
    public String url;
    public String sha;
    public long size;
    public String notes;

    public static UpdateInfo parse(String text) throws Exception {
        JSONObject object = new JSONObject(text);
        UpdateInfo update = new UpdateInfo();
        update.code = object.getInt("versionCode");
        update.name = object.getString("versionName");
        update.url = object.getString("apkUrl");
        // Lowercased before the hex check, so an uppercase digest is accepted.
        update.sha = object.getString("sha256").toLowerCase(Locale.ROOT);
        update.size = object.getLong("size");
        update.notes = object.optString("notes", "");
        URI uri = new URI(update.url);
        // Requires versionCode of at least 1 and a name of at most 80 characters. The URL must be
        // https to the single expected host, with no user info or explicit port and a path under
        // /descargas/ ending in .apk. The digest must be 64 hex characters, and the size between
        // 1,000,000 bytes and 209,715,200 bytes (200 MiB).
        if (update.code < 1 || update.name.length() > 80
                || !"https".equals(uri.getScheme())
                || !"downloads.example".equals(uri.getHost())
                || uri.getUserInfo() != null || uri.getPort() != -1
                || !uri.getPath().startsWith("/descargas/")
                || !uri.getPath().endsWith(".apk")
                || !update.sha.matches("[0-9a-f]{64}")
                || update.size < 1_000_000L || update.size > 200L * 1024L * 1024L) {
            throw new IllegalArgumentException("Invalid release manifest");
        }
        return update;
    }
}
