/*
 * Holds one resume record for VOD or STATIC items. update folds player ticks into position,
 * duration and completed; pending and resumeAt decide whether and where to resume; json and parse
 * convert to and from version 1 JSON. The key comes from keyFor, and parse rejects a record whose
 * stored key no longer matches the recomputed one.
 */
package ott.vlc;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/** Resume progress record for VOD items, stored as version 1 JSON. */
public final class Progress {
    public String scope = "";
    /**
     * Must equal keyFor(this), which parse enforces.
     */
    public String key = "";
    public int chid;
    public String subId = "";
    public String name = "";
    public String episode = "";
    public String address = "";
    public String type = "";
    /**
     * Position and duration are in milliseconds, as clock and the thresholds below treat them.
     */
    public long position;
    public long duration;
    public long updated;
    public boolean completed;
    public boolean hidden;

    public static String hash(String text) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder out = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, giving 64 characters.
            for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (Exception impossible) {
            // Java and Android mandate UTF-8 and SHA-256 support.
            throw new IllegalStateException(impossible);
        }
    }

    /** Hashes scope, type, channel id and sub-id into a fixed-length key. */
    public static String identity(String scope, String type, int chid, String subId) {
        // Newlines separate the parts, and a null subId counts as empty.
        return hash(scope + '\n' + type + '\n' + chid + '\n' + (subId == null ? "" : subId));
    }

    /** Uses the source-provided IDs first; otherwise the address without query and fragment, or the name. */
    public static String keyFor(Progress item) {
        String child = item.subId;
        // Falls back only when there is no positive channel id and no sub-id.
        if (item.chid <= 0 && child.length() == 0) {
            String address = item.address;
            int query = address.indexOf('?');
            if (query >= 0) address = address.substring(0, query);
            int fragment = address.indexOf('#');
            if (fragment >= 0) address = address.substring(0, fragment);
            child = address.length() == 0 ? "title:" + item.name : "address:" + address;
        }
        return identity(item.scope, item.type, item.chid, child);
    }

    public static boolean vod(String type) { return "VOD".equals(type) || "STATIC".equals(type); }

    public static boolean finished(long position, long duration, boolean stopped) {
        // Stopped always counts as finished. Otherwise the position must be in the last 2% and at
        // most 120000 from the end. For 3600000 the 2% margin of 72000 binds, so it is finished
        // from 3528000; for 10000000 the 120000 cap binds, so from 9880000.
        return stopped || duration > 0 && position >= duration - duration / 50
                && duration - position <= 120000;
    }

    /** Completed items, positions under 15 s and positions at or past the duration resume from zero. */
    public static long resumeAt(long position, long duration, boolean completed) {
        if (completed || position < 15000) return 0;
        // For example, 14999 resumes at 0, while 20000 with unknown duration 0 resumes at 20000.
        if (duration > 0 && position >= duration) return 0;
        return position;
    }

    public boolean pending() {
        // Completed is checked here, so resumeAt gets false and judges only position and duration.
        return vod(type) && !hidden && !completed && resumeAt(position, duration, false) > 0;
    }

    /** Ignores zero-position ticks unless stopped; a finished record resets its position to zero. */
    public void update(long current, long duration, boolean stopped, long now) {
        if (current < 0 || duration < 0 || !vod(type)) return;
        // A zero tick during playback would overwrite the stored position, so it is skipped; a
        // zero at stop is kept.
        if (!stopped && current == 0) return;
        // A zero duration keeps the previous one. The position is then clamped, so 6000000 against
        // a stored 5000000 becomes 5000000, counts as finished and resets to 0.
        this.duration = duration > 0 ? duration : this.duration;
        this.position = this.duration > 0 ? Math.min(current, this.duration) : current;
        completed = finished(this.position, this.duration, stopped);
        if (completed) this.position = 0;
        // Any accepted update unhides the record and stamps it with now.
        hidden = false;
        updated = now;
    }

    public String title() {
        return episode.length() == 0 ? name : name + " · " + episode;
    }

    public static String clock(long millis) {
        // Negative input shows 0:00; 65000 gives 1:05, and 3725000 gives 1:02:05.
        long seconds = Math.max(0, millis / 1000);
        if (seconds >= 3600)
            return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600,
                    seconds / 60 % 60, seconds % 60);
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    public JSONObject json() throws Exception {
        JSONObject out = new JSONObject();
        out.put("v", 1);
        out.put("scope", scope);
        out.put("key", key);
        out.put("chid", chid);
        out.put("subId", subId);
        out.put("name", name);
        out.put("episode", episode);
        out.put("address", address);
        out.put("type", type);
        out.put("position", position);
        out.put("duration", duration);
        out.put("updated", updated);
        out.put("completed", completed);
        out.put("hidden", hidden);
        return out;
    }

    public static Progress parse(String text) throws Exception {
        JSONObject in = new JSONObject(text);
        // A missing v reads as 0 and is rejected like any other version.
        if (in.optInt("v") != 1) throw new IllegalArgumentException("schema");
        Progress item = new Progress();
        // scope, key, chid and type are required and throw when absent; the other fields default
        // to empty, zero or false.
        item.scope = in.getString("scope");
        item.key = in.getString("key");
        item.chid = in.getInt("chid");
        item.subId = in.optString("subId", "");
        item.name = in.optString("name", "");
        item.episode = in.optString("episode", "");
        item.address = in.optString("address", "");
        item.type = in.getString("type");
        item.position = in.optLong("position", 0);
        item.duration = in.optLong("duration", 0);
        item.updated = in.optLong("updated", 0);
        item.completed = in.optBoolean("completed", false);
        item.hidden = in.optBoolean("hidden", false);
        // Negative times, non-VOD types or a key that differs from keyFor reject the record.
        if (item.position < 0 || item.duration < 0 || !vod(item.type)
                || !keyFor(item).equals(item.key)) throw new IllegalArgumentException("record");
        return item;
    }
}
