/*
 * Shows a rotating, full-width "Novedades" banner on the home screen, built from a news list and
 * an artwork manifest. refresh loads both JSON files, first from the disk cache or bundled assets
 * and then from the network, and publish swaps the selected list in on the UI thread. display
 * decodes each item's landscape backdrop on a shared two-thread pool, then cross-fades it in using
 * two stacked ImageViews. A ticket counter makes late background results drop out once a newer
 * display, an account change or a detach has happened. openCurrent resolves the shown item into a
 * detail page, with a 15-second timeout guarded by a second ticket.
 */
package ott.vlc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * A self-laid-out 1920x480 design canvas: children are placed by pos and scaled to the real size
 * in onSizeChanged.
 */
public final class HomeCarouselTrial extends FrameLayout {
    static final String TAG = "ott_trial_carousel";
    static final String ART = "https://carousel-host.example/guia-data/home-carrusel.json";
    static final String NEWS = "https://carousel-host.example/guia-data/novedades.json";
    /**
     * Static, so every instance shares these two threads; image loads, prefetches, refreshes and
     * opens queue behind one another here.
     */
    static final ExecutorService IO = Executors.newFixedThreadPool(2);
    final Handler ui = new Handler(Looper.getMainLooper()); final Activity activity; final Home43 home;
    /**
     * Keeps rescheduling itself while active but does not advance while the banner has focus or an
     * open is pending, so the item being looked at stays put.
     */
    final Runnable rotate = new Runnable() { public void run() {
        if (!active()) return;
        if (!hasFocus() && !opening && items.size() > 1) display((index + 1) % items.size());
        schedule();
    } };
    /**
     * Re-checks the feeds every 15 minutes, matching the staleness window in refresh.
     */
    final Runnable poll = new Runnable() { public void run() {
        if (!active()) return; refresh(false); ui.postDelayed(this, 15L * 60000L);
    } };
    ArrayList<JSONObject> items = new ArrayList<JSONObject>(); final HashSet<String> imageFailures = new HashSet<String>();
    /**
     * ticket invalidates pending display and fade work and openTicket invalidates pending opens;
     * index stays -1 until the first image has actually been shown.
     */
    int index = -1, ticket = 0; boolean ready, attached, fetching, opening; int openTicket = 0; long refreshed = 0; String account = ""; final int accent;
    final FrameLayout content; ImageView front, back; final View shade; final TextView badge, title, note, cta, dots, credit;
    HomeCarouselTrial(Home43 h) { super(h.host); activity = h.host; home = h;
        accent = activity.getPackageName().contains("gold") ? -1392277 : -11946241;
        // The banner itself takes the key events and clicks, and blocking descendant focus keeps
        // the text children from stealing D-pad focus.
        setFocusable(false); setFocusableInTouchMode(false); setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); setClickable(true); setBackgroundColor(-16051941);
        content = new FrameLayout(activity); addView(content, new LayoutParams(-1, -1));
        // front and back are stacked at full size; back starts transparent and is the layer that
        // fades in on each change.
        front = image(); back = image(); content.addView(front, new LayoutParams(-1, -1)); content.addView(back, new LayoutParams(-1, -1)); back.setAlpha(0f);
        shade = new View(activity); shade.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { -16249320, -301461992, 805834264, 527896 })); content.addView(shade, new LayoutParams(-1, -1));
        badge = text("NOVEDADES", 24, accent, true); title = text("Tus próximas historias", 58, -1, true); title.setSingleLine(false); title.setMaxLines(2);
        note = text("Películas y series de tu apartado Novedades", 25, -2300689, false); note.setSingleLine(false); note.setMaxLines(2);
        cta = text("▶  Ver ficha", 26, -15723236, true); cta.setGravity(Gravity.CENTER); cta.setBackgroundDrawable(round(accent, 0, 0));
        dots = text("", 21, -1, false); credit = text("", 15, -5391929, false);
        for (View v : new View[] { badge, title, note, cta, dots, credit }) content.addView(v);
        // A click opens whatever item CarouselButton311 reports as current, which may differ from
        // index.
        setOnClickListener(new OnClickListener() { public void onClick(View v) { openCurrent(); } });
        // The focus border is drawn as a foreground so it sits above the images, and schedule is
        // re-run so that rotation timing restarts on every focus change.
        setOnFocusChangeListener(new OnFocusChangeListener() { public void onFocusChange(View v, boolean f) { setForeground(round(0, f ? accent : 0, f ? 4 : 0)); cta.setText(f ? "▶  OK · Ver ficha" : "▶  Ver ficha"); schedule(); } });
        // ready is set only after every child exists; onLayout, onSizeChanged and the visibility
        // callbacks do nothing before that.
        ready = true; CarouselButton311.install(this);
    }

    /**
     * Does nothing if a view tagged TAG is already in the home layout, so calling it again leaves
     * a single carousel.
     */
    public static void install(Home43 h) { try {
        if (h.findViewWithTag(TAG) != null) return; final HomeCarouselTrial c = new HomeCarouselTrial(h); c.setTag(TAG);
        // Placed home views whose y lies in 140 to 549 overlap the banner's 120 to 600 band, so
        // they are hidden and made unfocusable.
        for (Home43.Placed p : h.placed) if (p.y >= 140 && p.y < 550) { p.view.setVisibility(View.GONE); p.view.setFocusable(false); }
        // Hide the home cards that would sit behind the carousel.
        try { final Object cards = ((Map) CarouselOpen.field(Class.forName("ott.vlc.HomeCards96"), "views")).get(h); if (cards instanceof View[]) { View[] cached = (View[]) cards; for (int i = 1; i < Math.min(4, cached.length); i++) cached[i].setVisibility(View.GONE); } } catch (Exception e) {}
        // The hero's id is moved to the carousel so that lookups of ott43_hero find the banner,
        // which is placed over the same top band.
        int id = Home43.id(h.host, "ott43_hero"); h.hero.setId(View.NO_ID); c.setId(id); h.place(c, 0, 120, 1920, 480, 0); c.bringToFront();
        // Pressing up from these tiles leads to the carousel's button instead of the hidden hero.
        for (String name : Arrays.asList("ott43_live", "ott43_cinema", "ott43_favorites")) { View view = h.findViewById(Home43.id(h.host, name)); if (view != null) view.setNextFocusUpId(CarouselButton311.BUTTON);
        }
        for (int v : new int[] { HomeCards96.GUIDE, HomeCards96.RESUME }) { View view = h.findViewById(v); if (view != null) view.setNextFocusUpId(CarouselButton311.BUTTON);
        }
    } catch (Exception e) { return; } }

    static GradientDrawable round(int fill, int line, int width) { GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(14f); if (width > 0) d.setStroke(width, line); return d; }
    ImageView image() { ImageView v = new ImageView(activity); v.setScaleType(ImageView.ScaleType.MATRIX); v.setFocusable(false); return v; }
    TextView text(String value, int size, int color, boolean strong) { TextView v = new TextView(activity); v.setText(value); v.setTextColor(color); v.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, size); v.setTypeface(Typeface.create("sans-serif", strong ? Typeface.BOLD : 0)); v.setIncludeFontPadding(false); v.setEllipsize(TextUtils.TruncateAt.END); v.setSingleLine(true); v.setFocusable(false); v.setClickable(false); return v; }

    void fitImage(ImageView v) {
        Drawable d = v.getDrawable(); if (d == null || v.getWidth() < 1 || v.getHeight() < 1 || d.getIntrinsicWidth() < 1 || d.getIntrinsicHeight() < 1) return;
        // focus is the vertical point of interest as a fraction of image height; display stores it
        // in the tag, clamped to 0.15 to 0.85.
        float focus = v.getTag() instanceof Float ? (Float) v.getTag() : .35f, w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight(), scale = Math.max(v.getWidth() / w, v.getHeight() / h);
        // Center-crop scale, then a vertical offset that centers the focus point, clamped to 0 and
        // the overflow. Example: a 1280x720 image in a 1380x480 view gives a scale of 1.078 and a
        // scaled height of 776; 776*0.35-240 is about 32, under the 296 overflow, so the image is
        // lifted about 32px.
        Matrix m = new Matrix(); m.setScale(scale, scale); float scaled = h * scale, travel = Math.max(0, Math.min(scaled - v.getHeight(), scaled * focus - v.getHeight() * .5f));
        // The horizontal offset centers the crop; it is zero whenever width is the side that
        // decides the scale.
        m.postTranslate((v.getWidth() - w * scale) * .5f, -travel); v.setImageMatrix(m);
    }

    /**
     * The image matrix depends on the view size, so it is refit after every layout.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) { super.onLayout(changed, left, top, right, bottom); if (ready) { fitImage(front); fitImage(back); } }

    /**
     * Converts design-canvas coordinates to pixels. Example: at 960x240 the factors are 0.5, so
     * the title at (62,82) and 950 wide becomes margins 31 and 41 with a width of 475. Sizes never
     * drop below 1px.
     */
    void pos(View v, int x, int y, int w, int h) { float kx = getWidth() / 1920f, ky = getHeight() / 480f; LayoutParams params = new LayoutParams(Math.max(1, Math.round(w * kx)), Math.max(1, Math.round(h * ky))); params.leftMargin = Math.round(x * kx); params.topMargin = Math.round(y * ky); v.setLayoutParams(params); }
    /**
     * Text scales by the smaller axis factor, so it keeps its proportions when the aspect ratio
     * differs from 4:1.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) { super.onSizeChanged(w, h, oldw, oldh); if (!ready) return; float k = Math.min(w / 1920f, h / 480f); pos(front, 540, 0, 1380, 480); pos(back, 540, 0, 1380, 480); pos(badge, 66, 28, 1000, 40); pos(title, 62, 82, 950, 142); pos(note, 66, 235, 850, 62); pos(cta, 66, 318, 300, 62); pos(dots, 400, 330, 850, 44); pos(credit, 1400, 441, 460, 24); badge.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 24*k); title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 58*k); note.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 25*k); cta.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 26*k); dots.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 21*k); credit.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 15*k); }

    /**
     * Background work checks this before touching the UI, so nothing is applied while the banner
     * is hidden, detached or finishing.
     */
    boolean active() { return ready && attached && isShown() && getWindowVisibility() == View.VISIBLE && !activity.isFinishing(); }
    /**
     * account is captured here so that refresh detects a later scope change; the first refresh is
     * forced past the 15-minute window.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attached = true; account = CarouselOpen.scope(); refresh(true); schedule(); ui.removeCallbacks(poll); ui.postDelayed(poll, 15L * 60000L); }
    /**
     * Bumping both tickets makes any in-flight image or open result a no-op, and clearing the
     * handler also drops the poll, rotate and timeout runnables.
     */
    @Override protected void onDetachedFromWindow() { attached = false; ticket++; openTicket++; ui.removeCallbacksAndMessages(null); front.animate().cancel(); back.animate().cancel(); super.onDetachedFromWindow(); }
    /**
     * When hidden, a pending open is abandoned by invalidating openTicket, so its result will not
     * open a page behind the user's back.
     */
    @Override protected void onVisibilityChanged(View changed, int visibility) { super.onVisibilityChanged(changed, visibility); if (!ready || !attached) return; if (isShown()) { refresh(false); schedule(); ui.removeCallbacks(poll); ui.postDelayed(poll, 15L * 60000L); } else { ui.removeCallbacks(rotate); ui.removeCallbacks(poll); openTicket++; opening = false; } }
    @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); if (!ready || !attached) return; if (visibility == View.VISIBLE) { refresh(false); schedule(); ui.removeCallbacks(poll); ui.postDelayed(poll, 15L * 60000L); } else { ui.removeCallbacks(rotate); ui.removeCallbacks(poll); } }
    /**
     * Rotation is armed only if at least two items exist and not all have failed to load.
     */
    void schedule() { ui.removeCallbacks(rotate); if (active() && items.size() > 1 && imageFailures.size() < items.size()) ui.postDelayed(rotate, 8000L); }
    /**
     * Only the first press of left or right moves, so holding the key does not spin through items.
     * Example: with 5 items at index 0, left gives (0+4)%5 = 4. An index of -1 counts as 0. Down
     * tries to focus the live tile.
     */
    @Override public boolean onKeyDown(int key, KeyEvent event) { if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) { if (event.getRepeatCount() == 0 && items.size() > 0) display((Math.max(0, index) + (key == KeyEvent.KEYCODE_DPAD_LEFT ? items.size() - 1 : 1)) % items.size()); return true; } if (key == KeyEvent.KEYCODE_DPAD_DOWN) { View live = home.findViewById(Home43.id(activity, "ott43_live")); if (live != null && live.requestFocus()) return true; }
    // Up asks the top navigation to focus its selected entry through reflection; if that fails or
    // returns anything but true, default handling runs.
    if (key == KeyEvent.KEYCODE_DPAD_UP) try { Object selected = CarouselOpen.call(Class.forName("ott.vlc.TopNav43"), "focusSelected", activity); if (Boolean.TRUE.equals(selected)) return true; } catch (Exception ignored) {}
    return super.onKeyDown(key, event); }

    /**
     * Bundled fallback JSON, read with a 1 MiB limit.
     */
    JSONObject assetJson(String name) throws Exception { InputStream input = activity.getAssets().open("carousel-trial/" + name); try { return new JSONObject(new String(CarouselData.read(input, 1048576), "UTF-8")); } finally { input.close(); } }
    java.io.File directory() { java.io.File d = new java.io.File(activity.getCacheDir(), "home-carousel-trial-v1"); d.mkdirs(); return d; }
    /**
     * Prefers the last downloaded copy; if it is missing or unreadable, falls back to the bundled
     * snapshot of the same feed.
     */
    JSONObject cachedJson(String publicName, String assetName) throws Exception { java.io.File f = new java.io.File(directory(), publicName); if (f.isFile()) try { java.io.FileInputStream in = new java.io.FileInputStream(f); try { return new JSONObject(new String(CarouselData.read(in, 1048576), "UTF-8")); } finally { in.close(); } } catch (Exception ignored) {} return assetJson(assetName); }
    /**
     * Only bodies with an items array are kept. Writing to a .tmp file and renaming it means a
     * reader never sees a half-written cache file.
     */
    void storeJson(String publicName, byte[] data) throws Exception { JSONObject parsed = new JSONObject(new String(data, "UTF-8")); if (parsed.optJSONArray("items") == null) throw new Exception(); java.io.File f = new java.io.File(directory(), publicName), t = new java.io.File(directory(), publicName + ".tmp"); java.io.FileOutputStream out = new java.io.FileOutputStream(t); try { out.write(data); } finally { out.close(); } if (!t.renameTo(f)) t.delete(); }

    void refresh(final boolean force) {
        // fetching allows one refresh at a time; it is cleared on the UI thread once the worker
        // ends.
        if (fetching || !active()) return; final String scope = CarouselOpen.scope();
        // On an account change the old list and images are dropped at once, and the ticket bump
        // discards loads for the previous account.
        if (!scope.equals(account)) { account = scope; ticket++; index = -1; items.clear(); front.setImageDrawable(null); back.setImageDrawable(null); title.setText("Tus novedades"); }
        // Without force, a refresh within 15 minutes of the last one is skipped while a list is
        // already shown.
        if (!force && System.currentTimeMillis() - refreshed < 15L * 60000L && items.size() > 0) return; fetching = true; final WeakReference<HomeCarouselTrial> ref = new WeakReference<HomeCarouselTrial>(this);
        IO.execute(new Runnable() { public void run() { HomeCarouselTrial c = ref.get(); if (c == null) return; try {
            JSONObject news = c.cachedJson("news.json", "news-snapshot.json"), art = c.cachedJson("art.json", "manifest.json");
            // The cached or bundled data is published first so the banner fills quickly; the
            // second publish replaces it with fresh data.
            c.publish(CarouselData.select(news, art, CarouselData.today()), scope);
            // A network or parse failure leaves the cached copy in use; each feed is updated on
            // its own.
            try { byte[] data = CarouselData.get(NEWS, 1048576); JSONObject parsed = new JSONObject(new String(data, "UTF-8")); if (parsed.optJSONArray("items") != null) { news = parsed; c.storeJson("news.json", data); } } catch (Exception ignored) {}
            try { byte[] data = CarouselData.get(ART, 1048576); JSONObject parsed = new JSONObject(new String(data, "UTF-8")); if (parsed.optJSONArray("items") != null) { art = parsed; c.storeJson("art.json", data); } } catch (Exception ignored) {}
            // Both publishes carry the scope captured at the start, so a result for an account
            // that has since changed is ignored.
            c.publish(CarouselData.select(news, art, CarouselData.today()), scope);
        } catch (Exception ignored) {} finally { c.ui.post(new Runnable() { public void run() { HomeCarouselTrial c=ref.get(); if(c!=null){ c.fetching=false; c.refreshed=System.currentTimeMillis(); } } }); } }});
    }
    /**
     * Keeps the currently shown item selected if its identity is still in the new list; otherwise
     * it starts at 0, and with duplicate identities the last match wins. An empty list clears the
     * images and shows a waiting message instead.
     */
    void publish(final ArrayList<JSONObject> next, final String scope) { final WeakReference<HomeCarouselTrial> ref = new WeakReference<HomeCarouselTrial>(this); ui.post(new Runnable() { public void run() { HomeCarouselTrial c = ref.get(); if (c == null || !c.active() || !scope.equals(CarouselOpen.scope())) return; String previous = c.index >= 0 && c.index < c.items.size() ? CarouselData.identity(c.items.get(c.index)) : ""; c.items = next; c.imageFailures.clear(); int found = 0; for (int i = 0; i < next.size(); i++) if (CarouselData.identity(next.get(i)).equals(previous)) found = i; if (!next.isEmpty()) c.display(found); else { c.ticket++; c.index = -1; c.title.setText("Tus novedades"); c.note.setText("Esperando novedades con fondo horizontal disponible"); c.cta.setVisibility(View.INVISIBLE); c.dots.setText(""); c.front.setImageDrawable(null); c.back.setImageDrawable(null); } } }); }

    /**
     * Bounds are read first so non-landscape images are rejected before a full decode. Images
     * 2400px or wider are decoded at half size, for example 3840 to 1920, and RGB_565 uses two
     * bytes per pixel.
     */
    Bitmap decode(InputStream input) throws Exception { byte[] data = CarouselData.read(input, 8388608); BitmapFactory.Options size = new BitmapFactory.Options(); size.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, size); if (!CarouselData.landscape(size.outWidth, size.outHeight)) throw new Exception("portrait"); size.inJustDecodeBounds = false; size.inSampleSize = size.outWidth >= 2400 ? 2 : 1; size.inPreferredConfig = Bitmap.Config.RGB_565; Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length, size); if (result == null) throw new Exception("decode"); return result; }
    Bitmap bitmap(JSONObject item) throws Exception {
        String url = item.optString("backdrop"), asset = item.optString("asset");
        // Only bundled names of this exact form are tried from assets; if decoding fails, it falls
        // through to the URL.
        if (asset.matches("carousel-trial/tt[0-9]+\\.jpg")) try { InputStream input = activity.getAssets().open(asset); try { return decode(input); } finally { input.close(); } } catch (Exception ignored) {}
        if (!CarouselData.validImage(url)) throw new Exception("image");
        // Downloaded backdrops are cached under a hash of their URL.
        java.io.File cached = new java.io.File(directory(), CarouselData.hash(url) + ".jpg");
        // A cached file that fails to decode, including one rejected as portrait, is deleted so it
        // will be downloaded again.
        if (cached.isFile()) try { java.io.FileInputStream in = new java.io.FileInputStream(cached); try { return decode(in); } finally { in.close(); } } catch (Exception e) { cached.delete(); }
        byte[] data = CarouselData.get(url, 8388608); Bitmap result = decode(new ByteArrayInputStream(data));
        // The temp name includes the thread id because display and prefetch may download the same
        // URL at the same time on the two pool threads.
        java.io.File temporary = new java.io.File(directory(), cached.getName() + "." + Thread.currentThread().getId() + ".tmp"); java.io.FileOutputStream out = new java.io.FileOutputStream(temporary); try { out.write(data); } finally { out.close(); } if (!temporary.renameTo(cached)) temporary.delete();
        prune(); return result;
    }
    /**
     * Sorted newest first, so the most recently written images are kept and older .jpg files are
     * deleted once the running total passes 80 MiB. JSON caches are not counted.
     */
    void prune() { java.io.File[] files = directory().listFiles(); if (files == null) return; Arrays.sort(files, new Comparator<java.io.File>() { public int compare(java.io.File left, java.io.File right) { return Long.valueOf(right.lastModified()).compareTo(left.lastModified()); } }); long total = 0; for (java.io.File f : files) if (f.getName().endsWith(".jpg")) { total += f.length(); if (total > 80L * 1024L * 1024L) f.delete(); } }

    /**
     * Applies the image only if no newer display has started. The back layer is reinserted just
     * above the bottom image, under the shade, then faded in, and the layers swap at the end
     * unless a newer display has begun. On failure the item is marked failed and the next item
     * that has not failed is tried in order; if none remain, rotation stops.
     */
    void display(final int at) { if (CarouselButton311.hold(this) || items.isEmpty() || at < 0 || at >= items.size()) return; final int t = ++ticket; final JSONObject item = items.get(at); final WeakReference<HomeCarouselTrial> ref = new WeakReference<HomeCarouselTrial>(this); IO.execute(new Runnable() { public void run() { HomeCarouselTrial c = ref.get(); if (c == null) return; try { final Bitmap image = c.bitmap(item); c.ui.post(new Runnable() { public void run() { final HomeCarouselTrial v = ref.get(); if (v == null || !v.active() || v.ticket != t) return; v.index = at; CarouselButton311.shown(v, item); v.title.setText(item.optString("title")); String kind = item.optString("kind").equals("series") ? "SERIE" : "PELÍCULA", episode = item.optString("episodeNote"); v.note.setText(kind + (episode.isEmpty() ? " · Recién añadido" : " · " + episode)); v.setContentDescription(item.optString("title") + ". OK para ver ficha. Izquierda y derecha para cambiar."); StringBuilder indicator = new StringBuilder("‹   "); for (int i = 0; i < v.items.size(); i++) indicator.append(i == at ? "●  " : "○  "); indicator.append(" ›"); v.dots.setText(indicator.toString()); v.credit.setText("NOVEDADES · " + (at + 1) + " / " + v.items.size()); v.front.animate().cancel(); v.back.animate().cancel(); LayoutParams params = (LayoutParams) v.back.getLayoutParams(); v.content.removeView(v.back); v.content.addView(v.back, 1, params); v.back.setTag((float) Math.max(.15, Math.min(.85, item.optDouble("focusY", .35)))); v.back.setImageBitmap(image); v.fitImage(v.back); v.back.setAlpha(0f); v.back.animate().alpha(1f).setDuration(350).withEndAction(new Runnable() { public void run() { if (v.ticket != t) return; ImageView previous = v.front; v.front = v.back; v.back = previous; v.back.setAlpha(0f); v.back.setImageDrawable(null); } }).start(); v.schedule(); v.prefetch((at + 1) % v.items.size()); } }); } catch (final Exception e) { c.ui.post(new Runnable() { public void run() { HomeCarouselTrial v = ref.get(); if (v == null || !v.active() || v.ticket != t) return; v.imageFailures.add(CarouselData.identity(item)); for (int offset = 1; offset < v.items.size(); offset++) { int candidate = (at + offset) % v.items.size(); JSONObject next = v.items.get(candidate); if (!v.imageFailures.contains(CarouselData.identity(next))) { v.display(candidate); return; } } v.ui.removeCallbacks(v.rotate); } }); } } }); }
    /**
     * Only URL-backed items are warmed; the decoded bitmap is discarded and just the disk cache is
     * kept.
     */
    void prefetch(int at) { if (at < 0 || at >= items.size()) return; final JSONObject item = items.get(at); if (!item.optString("asset").isEmpty()) return; final WeakReference<HomeCarouselTrial> ref = new WeakReference<HomeCarouselTrial>(this); IO.execute(new Runnable() { public void run() { HomeCarouselTrial c = ref.get(); if (c == null || !c.active()) return; try { c.bitmap(item); } catch (Exception ignored) {} } }); }

    /**
     * A second tap while an open is pending is ignored. After 15 seconds the timeout gives up and
     * bumps openTicket so a late result is dropped. Only error messages with known prefixes are
     * shown as they are, and others get a generic text. A null result, or a false from openNative,
     * also ends in a toast.
     */
    void openCurrent() { if (opening) return; final JSONObject item = CarouselButton311.current(this); if (item == null) return; opening = true; final int ticketAtOpen = ++openTicket; final String scope = CarouselOpen.scope(); final WeakReference<HomeCarouselTrial> ref = new WeakReference<HomeCarouselTrial>(this); cta.setText("Abriendo ficha…"); ui.postDelayed(new Runnable() { public void run() { HomeCarouselTrial c = ref.get(); if (c != null && c.opening && c.openTicket == ticketAtOpen) { c.openTicket++; c.opening = false; c.cta.setText("▶  Ver ficha"); Toast.makeText(c.activity, "El catálogo tarda en responder. Vuelve a intentarlo.", Toast.LENGTH_LONG).show(); } } }, 15000L); IO.execute(new Runnable() { public void run() { HomeCarouselTrial c=ref.get(); if(c==null)return; Object bean=null; String problem=""; try{bean=CarouselOpen.resolve(c.activity,item,scope);}catch(Exception e){String m=e.getMessage(); problem=m!=null&&(m.startsWith("El título")||m.startsWith("La cuenta")||m.startsWith("No se encontró")||m.startsWith("Hay varios")||m.startsWith("Título protegido"))?m:"No se pudo cargar la ficha. Vuelve a intentarlo.";} final Object result=bean; final String error=problem; c.ui.post(new Runnable(){public void run(){HomeCarouselTrial v=ref.get(); if(v==null||!v.active()||v.openTicket!=ticketAtOpen||!scope.equals(CarouselOpen.scope())) return; v.opening=false; v.cta.setText("▶  Ver ficha"); try{ if(result!=null&&CarouselOpen.openNative(v.activity,result))return; }catch(Exception ignored){} Toast.makeText(v.activity,error.isEmpty()?"No se pudo abrir la ficha del catálogo.":error,Toast.LENGTH_LONG).show(); }});}}); }
}
