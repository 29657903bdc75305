/*
 * Builds the home carousel's slides by matching a curated catalogue against a novelties feed, and
 * fetches data and images with host, size and timeout limits. select indexes the novelties that
 * have an allowed HTTPS backdrop and landscape dimensions by kind plus id or normalized title. It
 * then walks the catalogue, skipping entries that are disabled, adult, not a movie or series,
 * expired, duplicated or titled differently from their novelty, and copies the novelty's artwork
 * fields onto a copy of each remaining entry. today supplies the date select compares expiry
 * against, and get accepts only allowed image URLs and two fixed JSON URLs.
 */
package ott.vlc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validates carousel catalogue data and fetches it over HTTPS from
 * allowed hosts only.
 */
public final class CarouselData {
    /**
     * Decomposes to NFD and removes combining marks, lowercases, then keeps only a-z and 0-9, e.g.
     * "Amélie 2!" becomes "amelie2"; null gives an empty string.
     */
    static String key(String value) {
        String n = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
        return n.replaceAll("[^a-z0-9]", "");
    }

    /**
     * Removes whole-word quality tags and a bracketed year from 1900 to 2099 before keying, e.g.
     * "Dune (2021) 4K" becomes "Dune " and then "dune".
     */
    static String titleKey(String value) {
        String n = value == null ? "" : value;
        n = n.replaceAll("(?i)\\b(?:FHD|UHD|HD|SD|4K|1080p|720p|HEVC)\\b", "");
        n = n.replaceAll("\\s*[\\[(](?:19|20)[0-9]{2}[\\])]\\s*", " ");
        return key(n);
    }

    /**
     * Gives "kind:id", or "kind:" plus the keyed title when id is empty, e.g. kind movie, no id
     * and title "Up!" give "movie:up"; select matches the two feeds on this key.
     */
    static String identity(JSONObject it) {
        String s = it.optString("kind") + ":"
            + (it.optString("id").isEmpty() ? key(it.optString("title")) : it.optString("id"));
        return s;
    }

    /**
     * Requires https, no user info, the default port or 443 and a host from the fixed list; a null
     * or malformed URL throws inside the try and is rejected.
     */
    static boolean validImage(String url) {
        try {
            URI u = new URI(url);
            String host = u.getHost();
            return "https".equals(u.getScheme()) && u.getUserInfo() == null
                && (u.getPort() == -1 || u.getPort() == 443)
                && Arrays.asList("image.tmdb.org", "media.themoviedb.org",
                "images.metahub.space", "carousel-host.example",
                "mirror-host.example").contains(host);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Requires at least 960x360 and a ratio of 1.5 to 2.7, e.g. 1920x1080 (1.78) passes and
     * 1000x360 (2.78) fails; a zero height fails before any division.
     */
    static boolean landscape(int width, int height) {
        return width >= 960 && height >= 360
            && (double) width / height >= 1.5d
            && (double) width / height <= 2.7d;
    }

    /**
     * Reads at most 200 novelties and 500 catalogue entries and returns up to 10 slides in
     * catalogue order; a later novelty with the same identity replaces an earlier one.
     */
    static ArrayList<JSONObject> select(JSONObject carousel, JSONObject latest, String today)
            throws JSONException {
        ArrayList<JSONObject> out = new ArrayList<>();
        HashMap<String, JSONObject> byId = new HashMap<>();
        JSONArray novelties = latest.optJSONArray("items");
        if (novelties != null) for (int i = 0; i < Math.min(200, novelties.length()); i++) {
            JSONObject o = novelties.optJSONObject(i);
            if (o != null && validImage(o.optString("backdrop"))
                    && landscape(o.optInt("width"), o.optInt("height"))) {
                byId.put(identity(o), o);
            }
        }
        JSONArray arr = carousel.optJSONArray("items");
        HashSet<String> seen = new HashSet<>();
        if (arr == null) return out;
        for (int i = 0; i < Math.min(500, arr.length()) && out.size() < 10; i++) {
            JSONObject source = arr.optJSONObject(i);
            if (source == null || !source.optBoolean("enabled") || source.optBoolean("adult")
                    || !Arrays.asList("movie", "series").contains(source.optString("kind"))) continue;
            String expires = source.optString("expiresAt");
            // A plain string comparison, which orders dates correctly only when expiresAt uses the
            // yyyy-MM-dd form of today(); an entry expiring today is kept.
            if (!expires.isEmpty() && expires.compareTo(today) < 0) continue;
            JSONObject n = byId.get(identity(source));
            // seen.add runs last, so an entry dropped for a missing novelty or a title mismatch
            // does not block a later entry with the same identity.
            if (n == null || !key(n.optString("title")).equals(key(source.optString("title")))
                    || !seen.add(identity(source))) continue;
            // Copies the source through its JSON text so adding the artwork fields leaves the
            // caller's catalogue object unchanged.
            JSONObject slide = new JSONObject(source.toString());
            for (String field : Arrays.asList("backdrop", "asset", "width", "height",
                    "imdbId", "artSource", "overview", "focusY")) {
                if (n.has(field)) slide.put(field, n.get(field));
            }
            out.add(slide);
        }
        return out;
    }

    /**
     * The date is taken in the Europe/Madrid zone, so expiry follows that zone's day boundary, not
     * the device's.
     */
    static String today() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
        return f.format(new Date());
    }

    /**
     * Throws as soon as the running total would pass max, so an oversized body is never fully
     * buffered; a body of exactly max bytes is accepted.
     */
    static byte[] read(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int read; (read = in.read(buffer)) != -1;) {
            if (out.size() + read > max) throw new IOException("size");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * The URL is checked before any connection is opened; any response code other than 200 raises
     * IOException, and the connection is disconnected on every path.
     */
    static byte[] get(String url, int max) throws IOException {
        if (!validImage(url) && !url.equals("https://carousel-host.example/guia-data/novedades.json")
                && !url.equals("https://carousel-host.example/guia-data/home-carrusel.json")) {
            throw new IOException("host");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 OTT-HomeCarousel-Trial/1");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("http");
            try (InputStream input = connection.getInputStream()) {
                return read(input, max);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes as lowercase hex, two digits per byte (64
     * characters), and wraps any lookup failure in IllegalStateException.
     */
    static String hash(String text) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            for (byte value : bytes) out.append(String.format(Locale.US, "%02x", value & 255));
            return out.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
