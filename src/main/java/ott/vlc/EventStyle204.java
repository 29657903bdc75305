/*
 * Lays event artwork and a competition label over card frames and keeps them current. apply binds
 * a frame to a copy of its row, adds a label that place sizes on every layout, and calls update.
 * update asks LiveGuide197.art for art, and when the art is flagged as event art with a new image
 * URL, it loads that URL through Art139 into an ImageView placed over the card's images. tick,
 * views and ticking are shared: tick refreshes each visible bound frame and reschedules itself
 * only while some bound frame is visible. For eventboard art, cleanup hides the original card
 * content once the new image has a drawable.
 */
package ott.vlc;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class EventStyle204 {
    /**
     * tick and the work posted by updated run on the main looper through this handler, so the view
     * calls they make happen on the UI thread.
     */
    static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * At most one binding per frame. apply replaces it when the row identity or the hero flag
     * changes.
     */
    static final WeakHashMap<FrameLayout, Binding> views = new WeakHashMap<>();
    /**
     * True while a tick is posted. start checks it so only one tick chain runs at a time.
     */
    static boolean ticking = false;

    static final class Binding {
        JSONObject row;
        boolean hero;
        WeakReference<ImageView> image;
        WeakReference<TextView> label;
        /**
         * Empty until update schedules an event-art load. tick treats an empty value as art still
         * missing for this frame.
         */
        String url = "";
        View.OnLayoutChangeListener layoutListener;
        View.OnAttachStateChangeListener attachListener;
        /**
         * Counts fast polls made while art is missing. Post-increment against 8 means values 0 to
         * 7 ask for the 1.5 s delay, so each binding requests at most eight fast polls.
         */
        int retries;

        Binding(JSONObject row, boolean hero) {
            this.row = row;
            this.hero = hero;
        }
    }

    // Refreshes visible cards; polls faster while art is still missing.
    static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Cleared first and set again only when the tick reschedules itself. A start call
            // after the chain has stopped can then post a new one.
            ticking = false;
            boolean needAnyVisible = false;
            HashSet<String> visibleMissing = new HashSet<>();
            // The default delay is 10 s. Any visible frame still missing art with retries left
            // lowers it to 1.5 s for the next tick.
            long nextDelay = 10000L;
            // Iterates over a copy because update and cleanup run during the loop. The null check
            // covers entries whose weak key has already been cleared.
            for (Map.Entry<FrameLayout, Binding> entry : new ArrayList<>(views.entrySet())) {
                FrameLayout frame = entry.getKey();
                Binding binding = entry.getValue();
                if (frame == null || !visible(frame)) continue;
                needAnyVisible = true;
                update(frame, binding);
                if (binding.url.isEmpty()) {
                    // Collects the identity keys of visible frames without art, to hand them to
                    // LiveGuide197.visible in a single call.
                    visibleMissing.add(LiveIdentity197.key("", binding.row));
                    if (binding.retries++ < 8) nextDelay = 1500L;
                }
            }
            if (!visibleMissing.isEmpty()) LiveGuide197.visible(visibleMissing);
            // With no visible bound frame, nothing is posted and ticking stays false until start
            // runs again.
            if (needAnyVisible) { ticking = true; main.postDelayed(this, nextDelay); }
        }
    };

    /**
     * Uses the competition, or the sport when the competition is blank, then trims it and
     * upper-cases it with Spanish rules. For example, " Copa del Rey " becomes "COPA DEL REY".
     */
    static String label(JSONObject row) {
        String competition = row.optString("competition").trim();
        String label = competition.isEmpty() ? row.optString("sport") : competition;
        return label.trim().toUpperCase(new Locale("es", "ES"));
    }

    static boolean visible(FrameLayout frame) {
        // Requires the frame to be attached to a window and shown, meaning it and all its
        // ancestors are visible.
        return frame.getWindowToken() != null && frame.isShown();
    }

    static void decorate(View view) {
        // Overlays take no focus or clicks and are hidden from accessibility, so focus and touch
        // go to the card's own views.
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        view.setClickable(false);
        view.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public static void apply(final FrameLayout frame, JSONObject row, final boolean hero) {
        // Null input does nothing, and any later exception is swallowed.
        if (frame == null || row == null) return;
        try {
            Binding existing = views.get(frame);
            String key = LiveIdentity197.key("", row);
            // The same event identity with the same hero flag keeps the current overlays and only
            // refreshes the art.
            if (existing != null
                    && key.equals(LiveIdentity197.key("", existing.row))
                    && existing.hero == hero) {
                update(frame, existing);
                return;
            }
            // Overlays and listeners of the old binding are removed.
            if (existing != null) {
                ImageView image = existing.image == null
                        ? null : existing.image.get();
                TextView label = existing.label == null
                        ? null : existing.label.get();
                if (image != null) frame.removeView(image);
                if (label != null) frame.removeView(label);
                if (existing.layoutListener != null) {
                    frame.removeOnLayoutChangeListener(existing.layoutListener);
                }
                if (existing.attachListener != null) {
                    frame.removeOnAttachStateChangeListener(existing.attachListener);
                }
            }
            // The row is copied through its JSON text, so later edits to the caller's object do
            // not reach the binding. The copy gains "_artDate217" from LiveGuide197.date.
            final Binding binding = new Binding(
                    new JSONObject(row.toString())
                            .put("_artDate217",
                                    LiveGuide197.date(row)), hero);
            views.put(frame, binding);
            TextView label = new TextView(frame.getContext());
            label.setText(label(row));
            label.setTextColor(0xffedcd7d);
            label.setGravity(Gravity.CENTER);
            label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            decorate(label);
            GradientDrawable labelBackground = new GradientDrawable();
            labelBackground.setColor(0xee0b0f17);
            labelBackground.setCornerRadius(6f);
            labelBackground.setStroke(1, 0xff857042);
            label.setBackground(labelBackground);
            binding.label = new WeakReference<>(label);
            // A 1x1 placeholder until place gives it its real bounds.
            frame.addView(label, new FrameLayout.LayoutParams(1, 1));
            frame.addOnLayoutChangeListener(binding.layoutListener =
                    new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(
                                View v, int l, int t, int r, int b,
                                int ol, int ot, int orr, int ob) {
                            // Listeners left over from a replaced binding do nothing.
                            if (views.get(frame) != binding) return;
                            place(frame, binding);
                        }
                    });
            frame.addOnAttachStateChangeListener(binding.attachListener =
                    new View.OnAttachStateChangeListener() {
                        @Override public void onViewAttachedToWindow(View v) {
                            // Reattaching a frame restarts refreshing, because tick stops once no
                            // bound frame is visible.
                            if (views.get(frame) == binding) {
                                update(frame, binding); start();
                            }
                        }
                        @Override public void onViewDetachedFromWindow(View v) {}
                    });
            // Placed right away in case the frame is already laid out. Otherwise the layout
            // listener places it later.
            place(frame, binding);
            update(frame, binding); start();
        } catch (Exception ignored) {}
    }

    /**
     * Puts the label in a band along the top: from 55% of the width for hero or 3.5% otherwise,
     * out to 96.5%. For 400x225 that gives left 14, width 372, height max(18, 30) = 30 and top
     * max(2, 4) = 4. For a 1920x300 hero it gives left 1056, width 796, height 40 and top 6.
     */
    static void place(FrameLayout frame, Binding binding) {
        TextView label = binding.label == null
                ? null : binding.label.get();
        int width = frame.getWidth();
        int height = frame.getHeight();
        // Skipped until the frame has a size, or when the label is no longer referenced.
        if (label == null || width <= 0 || height <= 0) return;
        int left = (int) (width
                * (binding.hero ? 0.55d : 0.035d));
        int labelWidth = Math.max(1,
                (int) (width * 0.965d) - left);
        int labelHeight = Math.max(18,
                (int) (height * 0.135d));
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(labelWidth, labelHeight);
        params.leftMargin = left;
        params.topMargin = Math.max(2, (int) (height * 0.022d));
        label.setLayoutParams(params);
        label.setPadding(6, 0, 6, 0);
        // Text size is in pixels: the smaller of 6% of the height and a width share, with a floor
        // of 10. For 400x225 that is min(13.5, 18.8) = 13.5 px.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                Math.max(10f, Math.min(height * 0.06f,
                        width * (binding.hero ? 0.025f : 0.047f))));
    }

    // Hides the original card content once the event art has been drawn.
    static void cleanup(FrameLayout frame,
                        Binding binding,
                        ImageView image) {
        TextView label = binding.label == null
                ? null : binding.label.get();
        // The label is set to GONE, while other images and plain View children are only made
        // INVISIBLE, so they keep their space in the layout.
        if (label != null) label.setVisibility(View.GONE);
        // Walks backwards because removeViewAt shifts later indexes. The new art view and the
        // label are always kept.
        for (int index = frame.getChildCount() - 1;
             index >= 0; index--) {
            View child = frame.getChildAt(index);
            if (child == image || child == label) continue;
            if (child instanceof ImageView
                    || child.getClass() == View.class) {
                child.setVisibility(View.INVISIBLE);
            }
            if (child instanceof LinearLayout
                    && EventStyle198.pictures(child)) {
                frame.removeViewAt(index);
            }
        }
    }

    /**
     * Does nothing when the art lookup returns the binding's own row object, when the result is
     * not flagged _eventArt197, or when its image URL is the one already scheduled.
     */
    static void update(final FrameLayout frame, final Binding binding) {
        try {
            JSONObject resolved = LiveGuide197.art(binding.row, binding.hero);
            if (resolved == binding.row
                    || !resolved.optBoolean("_eventArt197")) return;
            String url = resolved.optString("image");
            if (url.equals(binding.url)) return;
            ImageView image = binding.image == null ? null : binding.image.get();
            if (image == null) {
                image = new ImageView(frame.getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                decorate(image);
                // Insert just above the last existing image.
                int insertAt = 0;
                // Inserts the art after the last ImageView child, so it draws above the existing
                // images. With no image child it goes to index 0, under everything.
                for (int index = 0; index < frame.getChildCount(); index++) {
                    if (frame.getChildAt(index) instanceof ImageView) insertAt = index + 1;
                }
                frame.addView(image, insertAt,
                        new FrameLayout.LayoutParams(-1, -1));
                binding.image = new WeakReference<>(image);
            }
            final ImageView target = image;
            final String scheduledUrl = url;
            // Recorded before the load starts, so tick stops counting this frame as missing once a
            // load is scheduled.
            binding.url = url;
            // The pre-draw check waits for a drawable that differs from this one, which marks that
            // the new image has arrived.
            final Object oldDrawable = target.getDrawable();
            if ("eventboard".equals(resolved.optString("_artKind197"))) {
                target.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // The listener removes itself when the frame has been rebound or a
                                // newer URL has been scheduled, so a stale load never triggers
                                // cleanup.
                                if (views.get(frame) != binding
                                        || !scheduledUrl.equals(binding.url)) {
                                    if (target.getViewTreeObserver().isAlive()) {
                                        target.getViewTreeObserver()
                                                .removeOnPreDrawListener(this);
                                    }
                                    return true;
                                }
                                // Until the new drawable appears, the listener stays registered
                                // and lets every frame draw. Art that is not eventboard never
                                // registers it, so the original content stays visible.
                                if (target.getDrawable() != null
                                        && target.getDrawable() != oldDrawable) {
                                    cleanup(frame, binding, target);
                                    if (target.getViewTreeObserver().isAlive()) {
                                        target.getViewTreeObserver()
                                                .removeOnPreDrawListener(this);
                                    }
                                }
                                return true;
                            }
                        });
            }
            Art139.load(frame.getContext(), url, image);
        } catch (Exception ignored) {}
    }

    static void start() {
        // The first tick runs 1.5 s after start unless a tick is already pending.
        if (!ticking) { ticking = true; main.postDelayed(tick, 1500L); }
    }

    public static void updated() {
        // The refresh is posted to the main looper, so this method can be called from any thread.
        // It touches only frames that are visible.
        main.post(new Runnable() {
            @Override public void run() {
                for (Map.Entry<FrameLayout, Binding> e : new ArrayList<>(views.entrySet())) {
                    FrameLayout f = e.getKey();
                    if (f != null && visible(f)) update(f, e.getValue());
                }
            }
        });
    }
}
