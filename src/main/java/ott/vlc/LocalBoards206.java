/*
 * Turns an event's "home - away" title into a full-size scoreboard-style view with two team
 * crests. bind loads a bundled JSON catalog once into an index from normalized alias to crest
 * records. It resolves each team name with find, which filters those records by a sport scope
 * derived from the event. It then adds a Board view and has decode load each crest. decode works
 * off the UI thread through a small pool, shares one LRU bitmap cache, and merges requests for the
 * same file. Each finished bitmap goes to every Board still alive.
 */
package ott.vlc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocalBoards206 {
    static final String ROOT = "local-boards/";
    static boolean loaded;
    static final HashMap<String, ArrayList<Record>> index = new HashMap<>();
    /**
     * Access-ordered, so the first key in iteration is the least recently used one, which decode
     * evicts first.
     */
    static final LinkedHashMap<String, Bitmap> cache = new LinkedHashMap<>(32, .75f, true);
    /**
     * Boards waiting on a crest file that is already being decoded; a key exists only while a
     * decode for that file is queued or running.
     */
    static final HashMap<String, ArrayList<WeakReference<Board>>> waiting = new HashMap<>();
    /**
     * Two worker threads and at most 64 queued decodes; a task beyond that is rejected, and decode
     * handles the rejection.
     */
    static final ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(64));
    static final class Record { String scope, file; Record(String s, String f) { scope = s; file = f; } }
    static final class Board extends View {
        final Record left, right;
        final String title;
        final boolean soccer, hero, nfl;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final RectF rect = new RectF();
        volatile Bitmap homeCrest, awayCrest;
        Board(Context c, Record l, Record r, String t, boolean s, boolean h, boolean f) { super(c); left = l; right = r; title = t; soccer = s; hero = h; nfl = f; }
        /**
         * Runs on a pool thread, hence postInvalidate; if both teams share one file, both crests
         * are set.
         */
        void accept(String file, Bitmap b) { if (left.file.equals(file)) homeCrest = b; if (right.file.equals(file)) awayCrest = b; postInvalidate(); }
        void text(Canvas c, String value, float x, float y, float width, float size, int color) {
            paint.setShader(null); paint.setColor(color); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(size);
            // Shrinks one point at a time until the text fits or the size reaches 7: a 30-point
            // label too wide at 30 and 29 but fitting at 28 is drawn at 28.
            while (paint.measureText(value) > width && size > 7) { size--; paint.setTextSize(size); }
            paint.setTextAlign(Paint.Align.CENTER); c.drawText(value, x, y, paint);
        }
        void crest(Canvas c, Bitmap b, float cx, float cy, float maxSize) {
            if (b == null) return;
            // Scales to fit a maxSize square while keeping the aspect ratio: a 200x100 bitmap with
            // maxSize 86 gets ratio 0.43 and is drawn 86x43.
            float ratio = Math.min(maxSize / b.getWidth(), maxSize / b.getHeight());
            float w = b.getWidth() * ratio, h = b.getHeight() * ratio;
            rect.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
            paint.setShader(null); paint.setColor(0xFFFFFFFF); paint.setStyle(Paint.Style.FILL);
            c.drawBitmap(b, null, rect, paint);
        }
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c); float w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return;
            c.drawColor(0xFF090E18); paint.setStyle(Paint.Style.FILL); paint.setShader(null);
            // Nine bands of 7.7% height starting at 31%; the last ends at 100.3%, so the stripes
            // reach the bottom edge. Soccer and NFL share one alternating color pair, and
            // basketball uses the other.
            for (int r = 0; r < 9; r++) {
                paint.setColor(soccer || nfl ? (r % 2 == 0 ? 0xFF103C2E : 0xFF124633) : (r % 2 == 0 ? 0xFF4C3021 : 0xFF573827));
                c.drawRect(0, h * (.31f + r * .077f), w, h * (.31f + (r + 1) * .077f), paint);
            }
            if (nfl) {
                paint.setColor(0xFFB3CEAE);
                paint.setStrokeWidth(Math.max(1f, w / 500f));
                paint.setStyle(Paint.Style.STROKE);
                // Nine yard lines spaced 7.5% apart from 32% down, each with short hash marks at
                // 37% and 63% of the width.
                for (int line = 0; line <= 8; line++) {
                    float y = h * (.32f + line * .075f);
                    c.drawLine(w * .06f, y, w * .94f, y, paint);
                    for (float x : new float[] { .37f, .63f }) c.drawLine(w * x, y + h * .012f, w * x, y + h * .026f, paint);
                }
            } else { paint.setColor(soccer ? 0xFF587969 : 0xFF957B54); paint.setStrokeWidth(Math.max(1f, w / 500f)); paint.setStyle(Paint.Style.STROKE);
            // Otherwise a court in perspective: two side lines spread from the far baseline at 34%
            // past the view edges, plus a midline at 64% and a center oval.
            c.drawLine(w * .25f, h * .34f, -w * .08f, h, paint); c.drawLine(w * .75f, h * .34f, w * 1.08f, h, paint);
            c.drawLine(w * .25f, h * .34f, w * .75f, h * .34f, paint); c.drawLine(w * .10f, h * .64f, w * .90f, h * .64f, paint);
            rect.set(w * .40f, h * .575f, w * .60f, h * .705f); c.drawOval(rect, paint); }
            // In hero mode the title box, crests and VS move into the right part, starting at 55%
            // of the width. The left 55% then gets a gradient that fades out to the right.
            float left = w * (hero ? .55f : .035f), right = w * .965f, top = h * .025f;
            rect.set(left, top, right, top + h * .115f);
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF0B0F17); c.drawRoundRect(rect, 6, 6, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setColor(0xFF857042); paint.setStrokeWidth(Math.max(1f, w / 700f));
            c.drawRoundRect(rect, 6, 6, paint);
            text(c, title, (left + right) / 2f, top + h * .082f, right - left - w * .025f, h * .060f, 0xFFEDCD7D);
            float crestSize = hero ? h * .49f : h * .43f;
            crest(c, homeCrest, w * (hero ? .64f : .255f), h * (hero ? .50f : .40f), crestSize);
            crest(c, awayCrest, w * (hero ? .86f : .745f), h * (hero ? .50f : .40f), crestSize);
            text(c, "VS", w * (hero ? .75f : .50f), h * .410f, w * .10f, h * .062f, 0xFFEDCD7D);
            // Fades in over the lower 37% of the height, on top of the field lines.
            paint.setStyle(Paint.Style.FILL); paint.setShader(new LinearGradient(0, h * .63f, 0, h, 0x0004080E, 0xEB04080E, Shader.TileMode.CLAMP)); c.drawRect(0, h * .63f, w, h, paint);
            if (hero) { paint.setShader(new LinearGradient(0, 0, w * .55f, 0, 0xF604080E, 0x0004080E, Shader.TileMode.CLAMP)); c.drawRect(0, 0, w * .55f, h, paint); }
            paint.setShader(null);
        }
    }
    static String norm(String s) {
        // A leading "previa ·" style prefix goes first, then youth and women's tags. Diacritics
        // are stripped after lowercasing, and club abbreviations are removed while spaces still
        // mark word bounds. Last, everything but ASCII letters and digits is dropped: "Previa ·
        // Real Madrid CF" becomes "realmadrid".
        s = s.replaceFirst("(?i)^(?:previa|pospartido|postpartido|resumen|en directo)\\s*[·:|]\\s*", "").replaceAll("(?i)\\b(?:sub[ -]?\\d{2}|u[ -]?\\d{2}|femenin[oa]s?|women|fem)\\b", "").toLowerCase(Locale.ROOT);
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replaceAll("\\b(?:fc|cf|afc|sc|cd|ud|sd|rcd|rc)\\b", "").replaceAll("[^a-z0-9]", "");
    }
    /**
     * Synchronized, so concurrent binds parse the catalog once. The index is replaced only after
     * every entry parses. On any failure loaded stays false and the old index is kept, so the next
     * bind tries again.
     */
    static synchronized void load(Context c) throws Exception {
        if (loaded) return;
        InputStream in = c.getAssets().open(ROOT + "catalog.json"); ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int n;
        // Stops with an error once the catalog would pass 300000 bytes.
        try { while ((n = in.read(buffer)) != -1) { if (out.size() + n > 300000) throw new IOException("catalog size"); out.write(buffer, 0, n); } } finally { in.close(); }
        JSONArray array = new JSONObject(out.toString("UTF-8")).getJSONArray("entries"); HashMap<String, ArrayList<Record>> next = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i); String file = object.getString("file");
            // Each crest file must be 24 lowercase hex characters plus .webp, so later asset paths
            // stay inside ROOT.
            if (!file.matches("[a-f0-9]{24}\\.webp")) throw new IOException("crest path");
            Record record = new Record(object.getString("scope"), file); JSONArray aliases = object.getJSONArray("aliases");
            // One alias key can hold records of several scopes; find picks among them.
            for (int j = 0; j < aliases.length(); j++) { String key = norm(aliases.getString(j)); ArrayList<Record> list = next.get(key); if (list == null) { list = new ArrayList<>(); next.put(key, list); } list.add(record); }
        }
        index.clear(); index.putAll(next); loaded = true;
    }
    static String scope(JSONObject event) {
        String c = norm(event.optString("competition"));
        // norm drops the women's tags, so the women's checks read the competition cleaned with them kept.
        String competition = CinemaOrder6.clean(event.optString("competition"));
        // Order matters: NFL is tested first, and "wnba" before "nba", since "wnba" contains
        // "nba".
        if (nfl(event)) return "gridiron:nfl";
        if (c.contains("wnba")) return "basket:wnba";
        if (c.contains("nba")) return "basket:nba";
        if (c.contains("challenge")) return "basket:lf-challenge";
        // Exact matches, so other competitions that merely contain these letters don't land in
        // liga-u.
        if (c.equals("ligau") || c.equals("ligau22") || c.equals("ligauuniversitaria")) return "basket:liga-u";
        if (c.contains("primerafeb") || c.contains("leboro")) return "basket:primera-feb";
        if (c.contains("lfendesa") || competition.contains("ligafemenina") || c.contains("copadelareina")) return "basket:lf-endesa";
        // A women's competition not matched above gets its own scope. find then accepts only
        // records of that exact scope, instead of any basket: scope as for basket:unknown.
        if (competition.contains("women") || competition.contains("femenin")) return "basket:unsupported";
        if (c.contains("euroleague") || c.contains("euroliga")) return "basket:euroleague";
        if (c.contains("eurocup") || c.contains("eurocopa")) return "basket:eurocup";
        if (c.contains("acb") || c.contains("ligaendesa") || c.contains("supercopaendesa") || c.contains("copadelrey")) return "basket:acb";
        return "basket:unknown";
    }
    static boolean nfl(JSONObject event) {
        String competition = norm(event.optString("competition"));
        String sport = norm(event.optString("sport"));
        // The sport alone marks American football as NFL only when no competition is given.
        return competition.contains("nfl") || competition.contains("nationalfootballleague") ||
                sport.equals("nfl") ||
                (competition.isEmpty() && (sport.equals("futbolamericano") || sport.equals("americanfootball")));
    }
    static boolean football(JSONObject event) {
        String sport = norm(event.optString("sport"));
        return sport.equals("futbol") || sport.equals("soccer") || sport.equals("football");
    }
    static boolean basketball(JSONObject event) {
        String sport = norm(event.optString("sport"));
        return sport.equals("baloncesto") || sport.equals("basketball") ||
                sport.equals("basket") || sport.equals("basquet");
    }
    static Record find(String name, JSONObject event) {
        // Three modes: NFL events accept only gridiron:nfl. Soccer events accept football: scopes
        // other than football:legacy. Others accept the exact basketball scope, or any basket:
        // scope when the scope is unknown. Several matches are fine while they share one file.
        ArrayList<Record> matches = index.get(norm(name)); if (matches == null) return null;
        String want = scope(event);
        boolean wantNfl = nfl(event);
        boolean legacyFootball = football(event) && !wantNfl;
        Record best = null;
        for (Record r : matches) {
            boolean compatible = wantNfl ? r.scope.equals("gridiron:nfl") :
                    legacyFootball ? r.scope.startsWith("football:") && !r.scope.equals("football:legacy") :
                            want.equals(r.scope) || (want.equals("basket:unknown") && r.scope.startsWith("basket:"));
            if (!compatible) continue;
            // A name matching compatible records with different crests is
            // ambiguous, so no crest is returned.
            if (best != null && !best.file.equals(r.file)) return null;
            best = r;
        }
        // football:legacy records are tried only when no other football scope matched, and with
        // the same ambiguity rule.
        if (best == null && legacyFootball) {
            for (Record r : matches) {
                if (!r.scope.equals("football:legacy")) continue;
                if (best != null && !best.file.equals(r.file)) return null;
                best = r;
            }
        }
        return best;
    }
    static String competition(JSONObject event) {
        // An empty competition falls back to the sport. If the event title has an under-19 tag the
        // competition lacks, one is appended: competition "Liga" with title "A vs B sub-19" gives
        // "LIGA · SUB-19".
        String c = event.optString("competition").trim(); if (c.isEmpty()) c = event.optString("sport");
        if (event.optString("event").matches("(?is).*\\b(?:sub[ -]?19|u[ -]?19)\\b.*") && !c.matches("(?is).*\\b(?:sub[ -]?19|u[ -]?19)\\b.*")) c += " · SUB-19";
        return c.toUpperCase(new Locale("es", "ES"));
    }
    public static boolean bind(FrameLayout target, JSONObject event, boolean hero) {
        // Events handled by GuideArt304 go to EventStyle204 before any null or sport checks.
        if (GuideArt304.applies(event)) { EventStyle204.apply(target, event, hero); return true; }
        if (target == null || event == null || !(football(event) || basketball(event) || nfl(event))) return false;
        try {
            load(target.getContext());
            // Splits on a dash between spaces or on "vs"/"vs.": "Betis - Sevilla" gives two parts,
            // while a title with a second separator gives three and is rejected.
            String[] parts = event.optString("event").split("(?i)\\s+[—–-]\\s+|\\s+vs\\.?\\s+"); if (parts.length != 2) return false;
            // Both crests must resolve before anything is added to the target. Any exception from
            // loading or parsing returns false with the target unchanged.
            Record left = find(parts[0], event), right = find(parts[1], event); if (left == null || right == null) return false;
            Board board = new Board(target.getContext(), left, right, competition(event), football(event) && !nfl(event), hero, nfl(event));
            // Fills the target and takes no focus, clicks or accessibility focus, so the target's
            // other children keep them.
            target.addView(board, new FrameLayout.LayoutParams(-1, -1)); board.setFocusable(false); board.setFocusableInTouchMode(false);
            board.setClickable(false);
            board.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            decode(board, left); decode(board, right); return true;
        } catch (Exception ignored) { return false; }
    }
    static void decode(Board board, Record record) {
        Context app = board.getContext().getApplicationContext();
        // Under the cache lock, a cached bitmap is handed over at once on the calling thread. A
        // file already being decoded just gains another waiter. Only the first request for a file
        // submits a task.
        synchronized (cache) {
            Bitmap cached = cache.get(record.file);
            if (cached != null) { board.accept(record.file, cached); return; }
            ArrayList<WeakReference<Board>> list = waiting.get(record.file);
            if (list != null) { list.add(new WeakReference<>(board)); return; }
            list = new ArrayList<>(); list.add(new WeakReference<>(board)); waiting.put(record.file, list);
        }
        try { pool.execute(new Runnable(){ public void run(){
            Bitmap b = null;
            try { InputStream in = app.getAssets().open(ROOT + record.file);
                // inScaled false decodes at the asset's own pixel size, with no density scaling.
                try { BitmapFactory.Options o = new BitmapFactory.Options(); o.inScaled = false; b = BitmapFactory.decodeStream(in, null, o); } finally { in.close(); }
            } catch (Exception ignored) {}
            ArrayList<WeakReference<Board>> readers; synchronized (cache) {
                // The cache holds at most 24 bitmaps; the least recently used ones are dropped
                // first.
                if (b != null) { cache.put(record.file, b); while (cache.size() > 24) cache.remove(cache.keySet().iterator().next()); }
                readers = waiting.remove(record.file);
            } if (readers == null || b == null) return; for (WeakReference<Board> r : readers) { Board target = r.get(); if (target != null) target.accept(record.file, b); }
        }});
        } catch (RejectedExecutionException ignored) { synchronized (cache) { waiting.remove(record.file); } }
    }
}
