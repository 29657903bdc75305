/*
 * Builds the large-card sports guide: horizontal rails of event cards, a featured hero banner, and
 * the team crest artwork shown inside both. rail and hero add their views to ui.body and register
 * their focusable buttons as one row in ui.rows. picture picks between styled art, sport asset
 * backgrounds or a two-sided crest matchup. Crests are decoded on a shared two-thread pool into a
 * byte-sized LRU cache and posted back to the main thread. Background views share one lazily
 * decoded reference image; views created while it loads are queued weakly and redrawn once it
 * arrives.
 */
package ott.vlc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Large card layout for guide rails and the featured event hero. */
public final class LargeGuideLayout {
    /**
     * Fits three cards across with two gaps between them; for example available 1852 and gaps 20
     * gives (1852 - 40) / 3 = 604. The floor of 1 keeps the width positive when the gaps use up
     * all the space.
     */
    public static int cardWidth(int available, int gaps) {
        return Math.max(1, (available - gaps * 2) / 3);
    }

    /**
     * Sum of the three stacked sections; rail adds ui.px(4) on top to cover the card's ui.px(2)
     * padding above and below.
     */
    public static int cardHeight(int caption, int image, int details) {
        return caption + image + details;
    }

    private static final int WHITE = 0xfff5f5f7, MUTED = 0xffc4c5c9;
    /**
     * MAIN is used to hand decoded bitmaps from the IO threads back to the UI thread.
     */
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);
    /**
     * Capacity is counted in bytes through sizeOf, so the cache holds 6 MiB of pixel data rather
     * than a fixed number of crests.
     */
    static final android.util.LruCache<String, Bitmap> CRESTS = new android.util.LruCache<String, Bitmap>(6 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * Team-key to crest-path map, filled once by bundledFootball under the class lock.
     */
    private static Map<String, String> football;
    /**
     * Volatile because it is written on an IO thread and read in onDraw on the main thread.
     */
    static volatile Bitmap reference;
    /**
     * Read and written only while holding the class lock, so only one reference decode runs at a
     * time.
     */
    static boolean referenceLoading;
    /**
     * Background views waiting for the reference image; weak references let discarded views be
     * collected before the load finishes.
     */
    static final ArrayList<WeakReference<Background>> backgrounds = new ArrayList<>();

    /**
     * The size goes through ui.px and is set in raw pixels, so callers pass sizes in the same
     * units as ui.px. Views are not focusable, so focus lands on the card buttons instead of the
     * text.
     */
    private static TextView text(Sports144.Ui ui, String value, int size, int color, int lines) {
        TextView view = new TextView(ui.a);
        view.setText(value); view.setTextColor(color); view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.px(size));
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); view.setIncludeFontPadding(false); view.setMaxLines(lines);
        view.setEllipsize(TextUtils.TruncateAt.END); view.setFocusable(false); return view;
    }

    private static LinearLayout column(Context context) { LinearLayout layout = new LinearLayout(context); layout.setOrientation(LinearLayout.VERTICAL); return layout; }

    /**
     * Card border: dark fill with a 12 px radius, and a 3 px gold stroke when focused or a 1 px
     * grey one otherwise.
     */
    private static GradientDrawable edge(int gold, boolean focused) {
        GradientDrawable edge = new GradientDrawable(); edge.setColor(0xff071b15); edge.setCornerRadius(12); edge.setStroke(focused ? 3 : 1, focused ? gold : 0xff686970); return edge;
    }

    /**
     * Same stroke with a transparent fill, used as the card foreground so the border draws over
     * the picture and caption.
     */
    private static GradientDrawable outline(int gold, boolean focused) { GradientDrawable result = edge(gold, focused); result.setColor(Color.TRANSPARENT); return result; }

    /**
     * Builds "prefix | count word". The prefix is a localized live label when the lowercased state
     * mentions directo, direto or live, and otherwise the time with " · Emisión" removed. For
     * example, time "21:00 · Emisión" with three channels gives "21:00 | 3" followed by the plural
     * word ui.word picks.
     */
    private static String meta(Sports144.Ui ui, JSONObject event) {
        int count = SportsData.channels(event.optString("channel")).size(); String state = ui.state(event).toLowerCase(Locale.ROOT);
        String prefix = state.contains("directo") || state.contains("direto") || state.contains("live") ? ui.word("● EN DIRECTO", "● EM DIRETO", "● LIVE") : event.optString("time").replace(" · Emisión", "");
        return prefix + " | " + count + " " + ui.word(count == 1 ? "canal" : "canales", count == 1 ? "canal" : "canais", count == 1 ? "channel" : "channels");
    }

    /**
     * Adds one scrolling row holding up to 30 cards for the requested page. Each card gets a
     * transparent full-size button, and those buttons form one focus row in ui.rows.
     */
    public static void rail(Sports144.Ui ui, List<JSONObject> events, int pageIndex) {
        HorizontalScrollView scroller = new HorizontalScrollView(ui.a); scroller.setHorizontalScrollBarEnabled(false); scroller.setClipToPadding(false);
        LinearLayout row = new LinearLayout(ui.a); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.TOP); scroller.addView(row, new FrameLayout.LayoutParams(-2, -2));
        ui.body.addView(scroller, new LinearLayout.LayoutParams(-1, -2));
        // The row list is registered before it is filled, so its position in ui.rows matches the
        // order in which rails are added.
        ArrayList<View> targets = new ArrayList<>(); ui.rows.add(targets);
        // Card width is worked out from ui.width less ui.px(68) of side space; the section heights
        // are fixed and cardHeight sums them.
        int gap = ui.px(20), width = cardWidth(ui.width - ui.px(68), gap); int captionHeight = ui.px(56), imageHeight = ui.px(224), detailsHeight = ui.px(140);
        // 30 cards per page
        int start = Math.max(0, pageIndex) * 30;
        // Page window: with 75 events, page 2 shows indices 60 to 74. A negative page is treated
        // as page 0. A page past the end adds an empty scroller and an empty focus row.
        int end = Math.min(events.size(), start + 30);
        for (int index = start; index < end; index++) {
            final JSONObject event = events.get(index); final FrameLayout card = new FrameLayout(ui.a);
            card.setBackground(edge(Sports144.GOLD, false)); card.setPadding(ui.px(2), ui.px(2), ui.px(2), ui.px(2));
            card.setForeground(outline(Sports144.GOLD, false));
            // Called by reflection so rounded corners clip the content where the method exists;
            // any failure is ignored and the card keeps square clipping.
            try { View.class.getMethod("setClipToOutline", boolean.class).invoke(card, true); } catch (Exception ignored) {}
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(width, cardHeight(captionHeight, imageHeight, detailsHeight) + ui.px(4));
            // The last card gets no right margin, so the row ends flush.
            cardParams.rightMargin = index == end - 1 ? 0 : gap; row.addView(card, cardParams);
            LinearLayout content = column(ui.a); card.addView(content, new FrameLayout.LayoutParams(-1, -1));
            TextView caption = text(ui, EventCaptionText.label(event), 22, WHITE, 2); caption.setGravity(Gravity.CENTER); caption.setPadding(ui.px(8), ui.px(3), ui.px(8), ui.px(3)); caption.setBackgroundColor(0xff0b0e12); content.addView(caption, new LinearLayout.LayoutParams(-1, captionHeight));
            content.addView(picture(ui, event, false), new LinearLayout.LayoutParams(-1, imageHeight));
            LinearLayout details = column(ui.a); details.setGravity(Gravity.CENTER_VERTICAL); details.setPadding(ui.px(20), ui.px(10), ui.px(20), ui.px(10)); details.setBackgroundColor(0xff071b15);
            // The event title takes the weight-1 space left in details after the stats line's
            // fixed ui.px(35) height.
            details.addView(text(ui, event.optString("event"), 32, WHITE, 2), new LinearLayout.LayoutParams(-1, 0, 1f));
            TextView stats = text(ui, meta(ui, event), 28, WHITE, 1); stats.setTypeface(Typeface.DEFAULT, Typeface.NORMAL); details.addView(stats, new LinearLayout.LayoutParams(-1, ui.px(35)));
            content.addView(details, new LinearLayout.LayoutParams(-1, detailsHeight));
            // The button's key falls back to event name plus time when there is no id. Its content
            // description repeats the title, caption and meta text shown on the card.
            final Button hitTarget = ui.button("", "event:" + event.optString("id", event.optString("event") + event.optString("time")), false); hitTarget.setBackgroundColor(Color.TRANSPARENT); hitTarget.setContentDescription(event.optString("event") + " · " + EventCaptionText.label(event) + " · " + meta(ui, event));
            // Focus changes rebuild both drawables, switching the stroke between gold and grey.
            hitTarget.setOnFocusChangeListener((view, focused) -> { card.setBackground(edge(Sports144.GOLD, focused)); card.setForeground(outline(Sports144.GOLD, focused)); });
            // Added after the content, so it sits on top and receives all touches and focus for
            // the card.
            hitTarget.setOnClickListener(view -> ui.channels(event, hitTarget)); card.addView(hitTarget, new FrameLayout.LayoutParams(-1, -1)); targets.add(hitTarget);
        }
    }

    /**
     * Fixed-height featured banner: background art, a left-to-right dark wash, the event picture
     * on the right, and a text column with two action buttons on the left.
     */
    public static void hero(Sports144.Ui ui, JSONObject event) {
        FrameLayout hero = new FrameLayout(ui.a); hero.setBackgroundColor(0xff08251a); ui.body.addView(hero, new LinearLayout.LayoutParams(-1, ui.px(240)));
        // The procedural Background is used only when SportAssets.background reports it set
        // nothing.
        if (!SportAssets.background(hero, event)) hero.addView(new Background(ui.a, event.optString("sport")), new FrameLayout.LayoutParams(-1, -1));
        // The wash goes from nearly opaque on the left to almost clear on the right, keeping the
        // text readable while the art stays visible behind the picture.
        View wash = new View(ui.a); wash.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xe6090b0c, 0x90090b0c, 0x11090b0c})); hero.addView(wash, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout image = picture(ui, event, true); FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(ui.px(700), -1, Gravity.RIGHT); imageParams.rightMargin = ui.px(20); hero.addView(image, imageParams);
        LinearLayout details = column(ui.a); details.setGravity(Gravity.CENTER_VERTICAL); details.setPadding(ui.px(24), ui.px(12), ui.px(20), ui.px(12));
        // Text width is capped at ui.px(1110) and also shrunk so it leaves ui.width - ui.px(750)
        // clear for the right-aligned picture column.
        hero.addView(details, new FrameLayout.LayoutParams(Math.min(ui.px(1110), ui.width - ui.px(750)), -1));
        details.addView(text(ui, ui.state(event) + " | " + ui.word("EVENTO DESTACADO", "EVENTO EM DESTAQUE", "FEATURED EVENT"), 24, Sports144.GOLD, 1));
        // Titles longer than 48 characters drop from size 46 to 38 to fit the two-line limit.
        TextView title = text(ui, event.optString("event"), event.optString("event").length() > 48 ? 38 : 46, WHITE, 2); LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2); titleParams.topMargin = ui.px(8); titleParams.bottomMargin = ui.px(6); details.addView(title, titleParams);
        TextView when = text(ui, EventCaptionText.label(event) + " · " + event.optString("time").replace(" · Emisión", ""), 26, MUTED, 1); when.setTypeface(Typeface.DEFAULT, Typeface.NORMAL); details.addView(when);
        LinearLayout actions = new LinearLayout(ui.a); actions.setOrientation(LinearLayout.HORIZONTAL); LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(-1, ui.px(54)); actionsParams.topMargin = ui.px(14); details.addView(actions, actionsParams);
        Button primary = ui.button(ui.word("▶ Ver opciones de canales", "▶ Ver opções de canais", "▶ Channel options"), "hero:channels", false); Button secondary = ui.button(ui.word("ⓘ Más información", "ⓘ Mais informação", "ⓘ More information"), "hero:details", false);
        actions.addView(primary, new LinearLayout.LayoutParams(ui.px(445), -1)); LinearLayout.LayoutParams secondaryParams = new LinearLayout.LayoutParams(ui.px(310), -1); secondaryParams.leftMargin = ui.px(18); actions.addView(secondary, secondaryParams);
        // Both buttons are registered as a single focus row after rail rows added earlier.
        primary.setOnClickListener(view -> ui.channels(event, primary)); secondary.setOnClickListener(view -> ui.details(event, secondary)); ArrayList<View> targets = new ArrayList<>(); targets.add(primary); targets.add(secondary); ui.rows.add(targets);
    }

    /**
     * Decision order: styled art when GuideArt304 applies; plain sport art for sports other than
     * football, basketball and swimming; otherwise a field holding a home–VS–away crest matchup
     * when two teams and at least one image source exist.
     */
    private static FrameLayout picture(Sports144.Ui ui, JSONObject event, boolean hero) {
        if (GuideArt304.applies(event)) { FrameLayout styled = new FrameLayout(ui.a); EventStyle204.apply(styled, event, hero); return styled; }
        String sport = event.optString("sport").toLowerCase(Locale.ROOT); String scene = AssetRules.scene(event.optString("sport"), event.optString("event"), event.optString("competition"));
        // A futsal scene counts as football even when the sport text does not say so.
        boolean football = scene.equals("futsal") || sport.contains("fútbol") || sport.contains("football") || sport.contains("soccer"), basketball = sport.contains("balonc") || sport.contains("basket"), swimming = sport.contains("nataci") || sport.contains("swim");
        // With hero true and sport assets present, the frame is left empty, because hero already
        // set the banner background.
        if (!football && !basketball && !swimming) { FrameLayout art = new FrameLayout(ui.a); if (SportAssets.has(event)) { if (!hero) SportAssets.background(art, event); } else ui.photoLegacy198(art, event, false); return art; }
        // Hero pictures skip the field background for the same reason: the banner behind them
        // already has one.
        FrameLayout field = new FrameLayout(ui.a); if (!hero) {
            if (scene.equals("futsal")) SportAssets.background(field, event); else field.addView(new Background(ui.a, event.optString("sport")), new FrameLayout.LayoutParams(-1, -1));
        }
        // Without exactly two team names only the field background is returned.
        String[] teams = SportsData.teams(event.optString("event")); if (teams.length != 2) return field;
        // Any failure loading or searching local boards leaves both records null, and the remote
        // URLs are used instead.
        LocalBoards206.Record home = null, away = null; try { LocalBoards206.load(ui.a); home = LocalBoards206.find(teams[0], event); away = LocalBoards206.find(teams[1], event); } catch (Exception ignored) {}
        String homeUrl = ui.image(event, "homeTeamImage", "homeLogo", "home_team_logo", "player1Image"), awayUrl = ui.image(event, "awayTeamImage", "awayLogo", "away_team_logo", "player2Image");
        // A participants array of exactly two entries replaces both URLs with the participants'
        // own image fields.
        JSONArray participants = event.optJSONArray("participants"); if (participants != null && participants.length() == 2) { JSONObject one = participants.optJSONObject(0), two = participants.optJSONObject(1); if (one != null) homeUrl = ui.image(one, "image", "photo", "logo", "crest"); if (two != null) awayUrl = ui.image(two, "image", "photo", "logo", "crest"); }
        // Bundled football crests take precedence over local boards and remote images
        if (football) { String localLocal = bundledFootball(ui.a, teams[0]), localAway = bundledFootball(ui.a, teams[1]); if (!localLocal.isEmpty()) { home = null; homeUrl = localLocal; } if (!localAway.isEmpty()) { away = null; awayUrl = localAway; } }
        // With no local record and no URL on either side, the bare field is returned rather than
        // two text-only sides.
        if (home == null && away == null && homeUrl.isEmpty() && awayUrl.isEmpty()) return field;
        LinearLayout box = new LinearLayout(ui.a); box.setOrientation(LinearLayout.HORIZONTAL); box.setGravity(Gravity.CENTER_VERTICAL); box.setPadding(ui.px(20), ui.px(16), ui.px(20), ui.px(16)); field.addView(box, new FrameLayout.LayoutParams(-1, -1));
        // Each side takes weight 1 around a fixed ui.px(65) VS column, so the two crests stay the
        // same width.
        side(ui, box, teams[0], home, homeUrl); TextView vs = text(ui, "VS", 34, WHITE, 1); vs.setGravity(Gravity.CENTER); box.addView(vs, new LinearLayout.LayoutParams(ui.px(65), -1)); side(ui, box, teams[1], away, awayUrl); return field;
    }

    /**
     * Source priority: a local board file, then a "bundled:" asset path, then an "assets/" path
     * through SportsIcons, then any other URL through Art139. With no source, the team name is
     * shown as up to three lines of text.
     */
    private static void side(Sports144.Ui ui, LinearLayout box, String spoken, LocalBoards206.Record local, String remote) {
        if (local == null && remote.isEmpty()) { TextView fallback = text(ui, spoken, 24, WHITE, 3); fallback.setGravity(Gravity.CENTER); box.addView(fallback, new LinearLayout.LayoutParams(0, -1, 1f)); return; }
        ImageView crest = new BalancedCrest(ui.a); crest.setScaleType(ImageView.ScaleType.FIT_CENTER); crest.setPadding(ui.px(12), 0, ui.px(12), 0); crest.setContentDescription(spoken); box.addView(crest, new LinearLayout.LayoutParams(0, -1, 1f));
        String path;
        // Local board files and stripped bundled paths are both asset paths, so both go through
        // loadCrest and its cache.
        if (local != null) path = "local-boards/" + local.file;
        else if (remote.startsWith("bundled:")) path = remote.substring(8);
        else { if (remote.startsWith("assets/")) { SportsIcons.bind(crest, remote); return; } Art139.load(ui.a, remote, crest); return; }
        // Only asset-relative paths reach this point.
        loadCrest(crest, path);
    }

    // Accent-free, lowercase, alphanumeric-only lookup key
    private static String key(String value) { return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }

    // Returns "bundled:<asset path>" for a team with a bundled crest, or "" if none
    private static synchronized String bundledFootball(Context context, String name) {
        // The map is built on first use from a JSON object of team to file name; keys go through
        // key(), so "Atlético Madrid" maps under "atleticomadrid". After the first call the map is
        // non-null, so a failed read is not retried and lookups just miss.
        if (football == null) { football = new HashMap<>(); try (InputStream input = context.getAssets().open("sports/teams.json"); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) { byte[] data = new byte[8192]; for (int count; (count = input.read(data)) != -1; ) buffer.write(data, 0, count); JSONObject values = new JSONObject(buffer.toString("UTF-8")); for (Iterator<String> it = values.keys(); it.hasNext(); ) { String team = it.next(); football.put(key(team), "sports/crests/" + values.optString(team)); } } catch (Exception ignored) {} }
        String result = football.get(key(name));
        // Falls back to AssetRules.teamKey when the normalized key has no entry.
        if (result == null) result = football.get(AssetRules.teamKey(name));
        // The eight-character "bundled:" prefix marks the value for side, which strips it with
        // substring(8).
        return result == null ? "" : "bundled:" + result;
    }

    /**
     * The view is tagged with the path first so a late result can tell whether the view has since
     * been given another crest. A cache hit is shown at once; otherwise the decode runs on IO.
     */
    private static void loadCrest(ImageView view, String path) {
        view.setTag(path); Bitmap cached = CRESTS.get(path); if (cached != null) { view.setImageBitmap(cached); return; }
        WeakReference<ImageView> weak = new WeakReference<>(view); Context context = view.getContext().getApplicationContext();
        // The cache is checked again on the worker because another task may have filled it.
        // Decoding turns off density scaling and trims transparent edges. On failure nothing is
        // cached or shown, and the view keeps whatever it had.
        IO.execute(() -> { Bitmap image = CRESTS.get(path); if (image == null) { try (InputStream input = context.getAssets().open(path)) { BitmapFactory.Options options = new BitmapFactory.Options(); options.inScaled = false; image = trim(BitmapFactory.decodeStream(input, null, options)); } catch (Exception ignored) {} } if (image == null) return; CRESTS.put(path, image); Bitmap loaded = image; MAIN.post(() -> { ImageView target = weak.get(); if (target != null && path.equals(target.getTag())) target.setImageBitmap(loaded); }); });
    }

    // Crops transparent margins, keeping a 2px border around the visible pixels
    static Bitmap trim(Bitmap source) {
        // Reads every pixel into one array and finds the bounding box of visible pixels.
        if (source == null) return null; int width = source.getWidth(), height = source.getHeight(); int[] pixels = new int[width * height]; source.getPixels(pixels, 0, width, 0, 0, width, height); int left = width, top = height, right = -1, bottom = -1;
        // Pixels with alpha above 8 count as visible, so near-transparent fringe does not widen
        // the box.
        for (int y = 0; y < height; y++) for (int x = 0, offset = y * width; x < width; x++) if ((pixels[offset + x] >>> 24) > 8) { left = Math.min(left, x); top = Math.min(top, y); right = Math.max(right, x); bottom = Math.max(bottom, y); }
        // A fully transparent image leaves right at -1, below left, and is returned unchanged.
        // Example: a 100×100 image visible from 10 to 89 becomes a crop from 8 to 91, size 84×84.
        if (right < left) return source; left = Math.max(0, left - 2); top = Math.max(0, top - 2); right = Math.min(width - 1, right + 2); bottom = Math.min(height - 1, bottom + 2);
        // When the padded box already covers the whole image, the source is returned instead of
        // copying it.
        if (left == 0 && top == 0 && right == width - 1 && bottom == height - 1) return source; return Bitmap.createBitmap(source, left, top, right - left + 1, bottom - top + 1);
    }

    /**
     * Runs under the class lock, together with the main-thread completion block, so the queue and
     * the loading flag change consistently.
     */
    private static synchronized void requestBackground(Background view) {
        // Once the image exists, a redraw is enough for onDraw to pick it up.
        if (reference != null) { view.invalidate(); return; }
        // Every waiting view is queued, but only the first request while nothing is loading starts
        // a decode.
        backgrounds.add(new WeakReference<>(view)); if (referenceLoading) return; referenceLoading = true; Context context = view.getContext().getApplicationContext();
        // reference is assigned even when decoding fails. In that case it stays null, so the next
        // request queues again and retries. Queued views are redrawn and the queue cleared on the
        // main thread.
        IO.execute(() -> { Bitmap image = null; try (InputStream input = context.getAssets().open("guide-large/reference.png")) { BitmapFactory.Options options = new BitmapFactory.Options(); options.inScaled = false; image = BitmapFactory.decodeStream(input, null, options); } catch (Exception ignored) {} reference = image; MAIN.post(() -> { synchronized (LargeGuideLayout.class) { referenceLoading = false; for (WeakReference<Background> weak : backgrounds) { Background target = weak.get(); if (target != null) target.invalidate(); } backgrounds.clear(); } }); });
    }

    /**
     * Procedural sport backdrop: it crops part of the shared reference image for pools and
     * pitches, and otherwise paints a flat color with guide lines.
     */
    static final class Background extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final boolean pool, grass, basket;
        /**
         * grass matches "fútbol" anywhere in the text but "football" only as the whole value.
         * Construction registers the view for the reference image right away.
         */
        Background(Context context, String sport) { super(context); String value = sport.toLowerCase(Locale.ROOT); pool = value.contains("nataci") || value.contains("swim"); grass = value.contains("fútbol") || value.equals("football"); basket = value.contains("balonc") || value.contains("basket"); setFocusable(false); requestBackground(this); }
        @Override
        protected void onDraw(Canvas canvas) {
            // Only pool and grass views use the reference image; basketball and other sports
            // always take the painted path below.
            super.onDraw(canvas); Bitmap image = reference; if (image != null && (pool || grass)) {
                // Crop the pool or pitch region out of the shared reference image
                int width = image.getWidth(), height = image.getHeight(); Rect source = pool ? new Rect(width * 33 / 1672, height * 533 / 941, width * 560 / 1672, height * 720 / 941) : new Rect(width * 715 / 1672, height * 216 / 941, width * 1045 / 1672, height * 401 / 941); canvas.drawBitmap(image, source, new Rect(0, 0, getWidth(), getHeight()), paint); return;
            }
            // Fill color is chosen in the order pool, grass, basket, default. The loop draws five
            // translucent vertical lines at each sixth of the width.
            canvas.drawColor(pool ? 0xff05617c : grass ? 0xff12472c : basket ? 0xff69492f : 0xff14242b); paint.setColor(0x55ffffff); paint.setStrokeWidth(2); for (int index = 1; index < 6; index++) canvas.drawLine(getWidth() * index / 6f, 0, getWidth() * index / 6f, getHeight(), paint);
            // The style is set back to FILL after the circle because the paint is shared across
            // draws.
            if (basket) { paint.setStyle(Paint.Style.STROKE); canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getHeight() * 0.3f, paint); paint.setStyle(Paint.Style.FILL); }
        }
    }
}
