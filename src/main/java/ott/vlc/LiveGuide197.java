/*
 * Keeps a process-wide cache of live status and event artwork, fetched in batches from a remote
 * service. Each state() call registers its event through touch() into the bounded wanted queue,
 * which schedules at most one background refresh() on a single-thread worker. refresh() posts the
 * queued events, merges the reply into answers and visuals, and saves the artwork through
 * saveArt(). prepare() must run first for saving to work, since it captures the application
 * Context and restores saved art once. art() and credit() read those caches to overlay images,
 * while liveProof lets eligible() recheck a live state that state() confirmed.
 */
package ott.vlc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LiveGuide197 {
    static final String URL = "https://sports-feed.example/descargas/deportes-api/batch";
    /**
     * Has one thread, so scheduled refreshes run one after another and never concurrently.
     */
    static final ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(1);
    /**
     * Insertion-ordered, so the oldest request is evicted first once more than 256 are queued;
     * keys include the date.
     */
    static final LinkedHashMap<String, JSONObject> wanted = new LinkedHashMap<>();
    /**
     * Batch replies keyed like wanted, each carrying the identity it answered; trimmed to 256
     * entries from the oldest insertion.
     */
    static final LinkedHashMap<String, JSONObject> answers = new LinkedHashMap<>();
    /**
     * Holds the same replies keyed by the date-less identity, for events with no date; guarded by
     * the answers lock.
     */
    static final HashMap<String, JSONObject> visuals = new HashMap<>();
    /**
     * Maps title, sport and start, joined by newlines, to the checkedAt time of the reply that
     * reported the event as live.
     */
    static final HashMap<String, Long> liveProof = new HashMap<>();
    /**
     * Weak keys let event objects be collected without an explicit removal.
     */
    static final WeakHashMap<JSONObject, String> dates = new WeakHashMap<>();
    static Context app;
    /**
     * True while a refresh is scheduled or running; read and written under the class lock.
     */
    static boolean pending;
    static boolean restored;
    /**
     * Starting offset for refresh(), advanced on each call so a different queued event leads each
     * batch.
     */
    static int rotation;
    /**
     * Counts consecutive quick retries while the service reports art as still pending; capped at
     * 3.
     */
    static int fastRetries;
    /**
     * elapsedRealtime of the last refresh start; the initial -30000 lets the first touch() pass
     * the 30 s gate at once.
     */
    static long attempt = -30000;

    // Recuerda la fecha del evento sin modificar el objeto de origen.
    public static void prepare(Context context, JSONObject event, String day) {
        // Only well-formed yyyy-MM-dd days are remembered; other days are ignored, but restoration
        // still runs.
        if (event != null && day != null && day.matches("\\d{4}-\\d{2}-\\d{2}")) {
            synchronized(dates) { dates.put(event, day); }
        }
        // The application context is stored instead of the caller's, so a static field does not
        // hold an activity.
        if (app == null) app = context.getApplicationContext();
        // Restoration happens once per process, even if it then fails.
        if (restored) return; restored = true;
        try {
            SharedPreferences prefs = app.getSharedPreferences("guide-art217", 0);
            JSONArray saved = new JSONArray(prefs.getString("art", "[]"));
            long now = System.currentTimeMillis();
            synchronized(answers) {
                // Reads at most 48 entries, the same cap that saveArt() writes.
                for (int index = 0; index < Math.min(48, saved.length()); index++) {
                    JSONObject item = saved.optJSONObject(index);
                    // Keeps entries whose until lies between now and now + 7 h; saveArt() stamps
                    // now + 6 h.
                    if (item == null || item.optLong("until") < now || item.optLong("until") > now + 7L * 3600000L) continue;
                    JSONObject identity = item.optJSONObject("identity");
                    JSONObject art = item.optJSONObject("art");
                    String savedDay = item.optString("date");
                    if (identity == null || art == null || !savedDay.matches("\\d{4}-\\d{2}-\\d{2}") || !LiveIdentity197.image(art.optString("hero"))) continue;
                    // Restored entries have art and identity but no state or checkedAt, so state()
                    // reports nothing for them until a batch answers.
                    answers.put(LiveIdentity197.key(savedDay, identity), new JSONObject().put("art", art).put("identity", identity));
                }
            }
        } catch (Exception ignored) {}
    }
    /**
     * Walks answers from newest to oldest, so the 48 most recent entries that have art are saved,
     * each valid for 6 h.
     */
    static void saveArt() {
        if (app == null) return;
        try {
            JSONArray saved = new JSONArray();
            synchronized(answers) {
                List<Map.Entry<String, JSONObject>> entries = new ArrayList<>(answers.entrySet());
                for (int index = entries.size() - 1; index >= 0 && saved.length() < 48; index--) {
                    JSONObject art = entries.get(index).getValue().optJSONObject("art");
                    JSONObject identity = entries.get(index).getValue().optJSONObject("identity");
                    if (art == null || identity == null) continue;
                    // A dated key begins with the day, followed by a newline, so splitting
                    // recovers the day.
                    String day = entries.get(index).getKey().split("\\n", 2)[0];
                    saved.put(new JSONObject().put("date", day).put("identity", identity).put("art", art).put("until", System.currentTimeMillis() + 6L * 3600000L));
                }
            }
            String encoded = saved.toString();
            // Payloads of 190000 characters or more are not written, which leaves the previously
            // saved list in place.
            if (encoded.length() < 190000) app.getSharedPreferences("guide-art217", 0).edit().putString("art", encoded).apply();
        } catch (Exception ignored) {}
    }
    /**
     * Tries eventStartDate, then _artDate217, then a day passed to prepare(); returns an empty
     * string unless the result is yyyy-MM-dd.
     */
    static String date(JSONObject event) {
        String day = event.optString("eventStartDate"); if (day.isEmpty()) day = event.optString("_artDate217");
        if (day.isEmpty()) synchronized(dates) { String known = dates.get(event); if (known != null) day = known; }
        return day.matches("\\d{4}-\\d{2}-\\d{2}") ? day : "";
    }
    /**
     * Queues a trimmed copy of the event for the next batch and schedules a batch if none is
     * pending.
     */
    static void touch(String day, JSONObject event) {
        if (day == null || !day.matches("\\d{4}-\\d{2}-\\d{2}") || event == null) return;
        try {
            String key = LiveIdentity197.key(day, event);
            JSONObject minimal = new JSONObject();
            // Copies only the identity fields, with missing ones as empty strings, so a key
            // computed later from this copy matches the original.
            for (String field : LiveIdentity197.FIELDS) minimal.put(field, event.optString(field, ""));
            // Solo se conservan logos https sin parámetros alojados en ESPN o Wikimedia.
            String[] logoFields = {"homeTeamImage", "homeLogo", "home_team_logo", "awayTeamImage", "awayLogo", "away_team_logo"};
            for (String field : logoFields) {
                String value = event.optString(field, "");
                try {
                    URI logo = new URI(value);
                    String host = logo.getHost();
                    if (LiveIdentity197.image(value) && logo.getQuery() == null && (host.equals("a.espncdn.com") || host.equals("upload.wikimedia.org") || host.equals("thumb.wikimedia.org"))) minimal.put(field, value);
                } catch (Exception ignored) {}
            }
            JSONObject entry = new JSONObject().put("date", day).put("event", minimal);
            synchronized(wanted) {
                // Re-adding an existing key keeps its first position in the LinkedHashMap, so
                // eviction follows the first request.
                wanted.put(key, entry);
                while (wanted.size() > 256) wanted.remove(wanted.keySet().iterator().next());
            }
            // Un único lote en segundo plano, como mucho cada 30 s, para todos
            // los eventos pedidos.
            synchronized(LiveGuide197.class) {
                // Example: with attempt at 10000 ms, a call at 35000 ms is refused, and one at
                // 40000 ms schedules a run 400 ms later.
                if (!pending && SystemClock.elapsedRealtime() - attempt >= 30000) {
                    pending = true;
                    worker.schedule(new Runnable() { public void run() { refresh(); } }, 400, TimeUnit.MILLISECONDS);
                }
            }
        } catch (Exception ignored) {}
    }
    /**
     * Looks up by the dated key; returns null when no batch or restore produced an entry.
     */
    static JSONObject answer(String day, JSONObject event) {
        synchronized(answers) { return answers.get(LiveIdentity197.key(day, event)); }
    }
    /**
     * Returns a display label for the event's cached state, or null; each call also queues the
     * event through touch().
     */
    public static String state(String day, JSONObject event, long now) {
        if (event == null) return null;
        touch(day, event);
        JSONObject answer = answer(day, event);
        if (answer == null) return null;
        String stored = answer.optString("state"); long checked = answer.optLong("checkedAt", 0);
        // status() gives an empty string once checkedAt is older than 120 s; for example, a final
        // state checked 3 h ago is empty here, and the 48 h rule below turns it back into
        // Finalizado.
        String text = LiveIdentity197.status(stored, checked, now);
        // Un estado final o cancelado comprobado en las últimas 48 h se mantiene
        // aunque la comprobación ya no sea reciente.
        if (text.isEmpty() && (stored.equals("final") || stored.equals("cancelled")) && checked <= now + 30000 && checked > 0 && now - checked < 172800000L)
            text = stored.equals("final") ? "Finalizado" : "Cancelado";
        // Registra cuándo se confirmó el directo para eligible().
        if (text.equals("Ahora en directo")) {
            // The proof joins title, sport and the parsed start so it lines up with entry.title,
            // entry.sport and entry.start in eligible().
            long start = EventTiming177.parse(day, event.optString("time"));
            String proof = event.optString("event") + '\n' + event.optString("sport") + '\n' + start;
            synchronized(liveProof) {
                liveProof.put(proof, checked);
                // Past 256 entries, only stale ones are dropped, so the map stays above 256 while
                // many checks are recent.
                if (liveProof.size() > 256) {
                    Iterator<Map.Entry<String, Long>> old = liveProof.entrySet().iterator();
                    while (old.hasNext()) if (!LiveIdentity197.fresh(old.next().getValue(), now)) old.remove();
                }
            }
        }
        return text.isEmpty() ? null : text;
    }

    // Un evento es elegible si el lote confirmó recientemente su directo.
    public static boolean eligible(Featured148.Entry entry, long now) {
        // Requires the live label on the entry and a matching proof whose check time is still
        // within fresh()'s 120 s window.
        if (entry == null || !"Ahora en directo".equals(entry.state)) return false;
        String proof = entry.title + '\n' + entry.sport + '\n' + entry.start;
        synchronized(liveProof) {
            Long checked = liveProof.get(proof);
            return checked != null && LiveIdentity197.fresh(checked, now);
        }
    }

    /**
     * Returns a copy of the event with the cached image set, or the same event object when no art
     * applies; credit() detects that case by reference.
     */
    public static JSONObject art(JSONObject event, boolean hero) {
        // Una imagen fijada manualmente tiene prioridad.
        JSONObject manual = GuideArt304.override(event, hero);
        if (manual != null) return manual;
        // With no override, a null event is returned as null.
        if (event == null) return event;
        String day = date(event); JSONObject answer = day.isEmpty() ? null : answer(day, event);
        // Sin fecha, se busca por la identidad visual del evento.
        if (answer == null && day.isEmpty()) synchronized(answers) { answer = visuals.get(LiveIdentity197.key("", event)); }
        if (answer == null) return event;
        JSONObject art = answer.optJSONObject("art");
        // Art smaller than 1280x720 in either dimension is ignored.
        if (art == null || art.optInt("width") < 1280 || art.optInt("height") < 720) return event;
        // Falls back to the hero URL when no card URL is present.
        String url = art.optString(hero ? "hero" : "card", art.optString("hero"));
        if (!LiveIdentity197.image(url)) return event;
        // Copying through toString leaves the caller's object unchanged; the marker fields feed
        // custom() and credit().
        try { return new JSONObject(event.toString()).put("image", url).put("_eventArt197", true)
                .put("_artCredit197", art.optString("credit")).put("_artKind197", art.optString("kind")); }
        catch (Exception ignored) { return event; }
    }
    /**
     * Returns fallback when art() gave back the same object; otherwise labels the art kind and
     * appends its stored credit.
     */
    public static String credit(JSONObject event, String fallback) {
        JSONObject artEvent = art(event, true);
        if (artEvent == event) return fallback;
        String role = "venue".equals(artEvent.optString("_artKind197"))
                ? "Imagen del estadio/pabellón (ilustrativa)" : "Imagen asociada al evento (ilustrativa)";
        return role + " · " + artEvent.optString("_artCredit197");
    }
    /**
     * True only for events produced by art() whose image URL image() accepts.
     */
    public static boolean custom(JSONObject event) {
        return event != null && event.optBoolean("_eventArt197") && LiveIdentity197.image(event.optString("image"));
    }
    static void refresh() { refresh(null); }
    /**
     * Sends one batch of the queued events, or only those whose date-less key is in only, and
     * merges the reply into the caches.
     */
    static void refresh(HashSet<String> only) {
     // Recorded before the request, so the 30 s and 1.4 s gates count from this attempt even if it
     // fails.
     synchronized(LiveGuide197.class) { attempt = SystemClock.elapsedRealtime(); }
     try {
         JSONArray events = new JSONArray();
         HashMap<String, JSONObject> requested = new HashMap<>();
         synchronized(wanted) {
             List<Map.Entry<String, JSONObject>> candidates = new ArrayList<>(wanted.entrySet());
             // Example: with 5 queued events and rotation at 7, the batch starts at index 2 and
             // wraps as 2, 3, 4, 0, 1.
             if (!candidates.isEmpty()) for (int offset = 0, start = (rotation++) % candidates.size(); offset < candidates.size(); offset++) {
                String visibleKey = LiveIdentity197.key("", candidates.get((start + offset) % candidates.size()).getValue().getJSONObject("event"));
                if (only == null || only.contains(visibleKey)) {
                    events.put(candidates.get((start + offset) % candidates.size()).getValue());
                    requested.put(candidates.get((start + offset) % candidates.size()).getKey(), candidates.get((start + offset) % candidates.size()).getValue().getJSONObject("event"));
                }
            }
         }
         // With nothing matched, returns early; the finally block still clears pending.
         if (events.length() == 0) return;
         JSONObject response = request(new JSONObject().put("events", events).put("visualVersion", 3).toString());
         // A reply with any version other than 1, or with more than 256 items, is dropped without
         // touching the caches.
         if (response.optInt("version") != 1) return;
         JSONArray items = response.optJSONArray("items");
         if (items == null || items.length() > 256) return;
         // Collects the date-less keys of items that report art as pending but carry no art, for a
         // quick follow-up.
         HashSet<String> waitingForArt = new HashSet<>();
         for (int index = 0; index < items.length(); index++) {
             JSONObject item = items.optJSONObject(index);
             if (item != null && item.optBoolean("artPending") && !item.has("art")) {
                 JSONObject identity = requested.get(item.optString("key")); if (identity != null) waitingForArt.add(LiveIdentity197.key("", identity));
             }
         }
         synchronized(answers) {
             for (int index = 0; index < items.length(); index++) {
                 JSONObject item = items.optJSONObject(index); if (item == null) continue;
                 // Items whose key was not part of this batch are ignored.
                 String key = item.optString("key"); JSONObject identity = requested.get(key); if (identity == null) continue;
                 JSONObject previous = answers.get(key); String nextState = item.optString("state");
                 // A stored final or cancelled state is not overwritten by a reply with no state;
                 // only new art is taken from that reply.
                 if (previous != null && (previous.optString("state").equals("final") || previous.optString("state").equals("cancelled")) && nextState.isEmpty()) {
                     JSONObject art = item.optJSONObject("art"); if (art != null) previous.put("art", art); continue;
                 }
                 // A reply without art keeps the art already cached for that key.
                 if (previous != null && !item.has("art") && previous.has("art")) item.put("art", previous.optJSONObject("art"));
                 // The item itself becomes the stored answer, with the requested identity attached
                 // for saveArt() and for rebuilding visuals.
                 item.put("identity", identity); answers.put(key, item); visuals.put(LiveIdentity197.key("", identity), item);
             }
             while (answers.size() > 256) answers.remove(answers.keySet().iterator().next());
             // Reconstruye los visuales a partir de las respuestas conservadas.
             if (visuals.size() > 256) { visuals.clear(); for (JSONObject visual : answers.values()) { JSONObject visualIdentity = visual.optJSONObject("identity"); if (visualIdentity != null) visuals.put(LiveIdentity197.key("", visualIdentity), visual); } }
         }
         // Runs after each accepted reply, outside the answers lock.
         saveArt();
         // Allows up to 3 quick retries, 900 ms apart, for items still waiting on art. The finally
         // block clears pending before the retry fires, and the retry skips itself if another
         // refresh has claimed pending in the meantime.
         if (!waitingForArt.isEmpty() && fastRetries < 3) { final HashSet<String> retry = waitingForArt; fastRetries++; synchronized(LiveGuide197.class) { pending = true; } worker.schedule(new Runnable() { public void run() { synchronized(LiveGuide197.class) { if (pending) return; pending = true; } refresh(retry); } }, 900, TimeUnit.MILLISECONDS); return; }
         // Resets the retry count once no art is pending or the 3 retries are used.
         fastRetries = 0;
     } catch (Exception ignored) {
     } finally {
     // Runs on every path, including early returns and failed requests, so pending is cleared
     // after each run.
     synchronized(LiveGuide197.class) { pending = false; }
     // Called after each attempt, whether it succeeded or not.
     EventStyle204.updated();
     } }
    // Pide antes los eventos visibles, como mucho cada 1,4 s.
    static void visible(final HashSet<String> keys) {
        if (keys == null || keys.isEmpty()) return;
        synchronized(LiveGuide197.class) {
            // Example: an attempt at 50000 ms blocks visible requests until 51400 ms.
            if (pending || SystemClock.elapsedRealtime() - attempt < 1400) return;
            pending = true;
            worker.schedule(new Runnable() { public void run() { refresh(keys); } }, 100, TimeUnit.MILLISECONDS);
        }
    }
    /**
     * Posts the JSON body and parses the reply; redirects are not followed, and a non-200 code, a
     * reply over 1048576 bytes or invalid JSON throws.
     */
    static JSONObject request(String body) throws Exception {
        byte[] data = body.getBytes("UTF-8"); HttpURLConnection connection = (HttpURLConnection) new URL(URL).openConnection();
        connection.setConnectTimeout(3000); connection.setReadTimeout(8000);
        connection.setInstanceFollowRedirects(false); connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8"); connection.setFixedLengthStreamingMode(data.length);
        try {
            OutputStream stream = connection.getOutputStream(); try { stream.write(data); } finally { stream.close(); }
            if (connection.getResponseCode() != 200) throw new IOException("Guide overlay unavailable");
            InputStream input = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream();
            try { byte[] buffer = new byte[4096]; int read; while ((read = input.read(buffer)) != -1) { if (out.size() + read > 1048576) throw new IOException("Too large"); out.write(buffer, 0, read); } }
            finally { input.close(); }
            // The connection is disconnected on every path, after its streams are closed.
            return new JSONObject(out.toString("UTF-8")); } finally { connection.disconnect(); }
    }
}
