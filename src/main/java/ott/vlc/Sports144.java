/*
 * Builds a full-screen sports guide inside another screen object's root layout and drives it
 * through reflection on that object's fields and methods, such as the selected day, sport, filter,
 * page, dialog and picker. install places a Ui view in the root and tags the root with it, and
 * every public entry point finds the guide through that tag, returning early or false when it is
 * absent. Ui.update rebuilds the whole view tree from the screen's data and skips the rebuild when
 * a signature of its inputs is unchanged. Open panels, the picker, category loads and a
 * channel-resolving window also hold rebuilds off. Each build records its focusable views by
 * string id and in rows that wire() links for D-pad navigation, and focus is restored by id
 * afterwards.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Large-screen sports guide that replaces the guide screen's root layout. */
public final class Sports144 {
    /**
     * Colours are packed ARGB ints written as signed decimals and are reused for backgrounds, text
     * and strokes.
     */
    static final int BG = -16184564;
    static final int GOLD = -1589911;
    static final int MUTED = -4605252;
    static final int RED = -2810833;
    static final String TAG = "ott144_guide";
    static final int WHITE = -724243;
    /**
     * Decoded once and shared by every Photo; it stays null after a failed load, so atlas() tries
     * again on its next call.
     */
    static Bitmap atlas;

    /**
     * Reads a field declared on the target's own class, since getDeclaredField does not search
     * superclasses. A missing or unreadable field returns null, so a null result can mean either a
     * real null or a failure.
     */
    static Object get(Object target, String field) {
        try {
            Field f = target.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception fatal) {
            return null;
        }
    }

    /**
     * Unlike get, a failed write is not silent: it is rethrown as IllegalStateException carrying
     * the field name, so it surfaces in the callers' catch blocks.
     */
    static void set(Object target, String field, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(target, value);
        } catch (Exception fatal) {
            throw new IllegalStateException(field, fatal);
        }
    }

    /**
     * Invokes the first declared method whose name and parameter count match. An
     * IllegalArgumentException (arguments that do not fit that overload) moves on to the next
     * candidate. Any other failure, or finding no candidate, throws IllegalStateException naming
     * the method.
     */
    static Object call(Object target, String method, Object... args) {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(method) || m.getParameterTypes().length != args.length) continue;
            try {
                m.setAccessible(true);
                return m.invoke(target, args);
            } catch (IllegalArgumentException ignored) {
            } catch (Exception fatal) {
                throw new IllegalStateException(method, fatal);
            }
        }
        throw new IllegalStateException(method);
    }

    /**
     * Null maps to the empty string, so reflected fields can be concatenated and compared without
     * null checks; for example, a missing sport reads as "" and matches the All chip.
     */
    static String str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Finds the mounted guide through the tag that install puts on the screen's root view. Returns
     * null when the root is missing, is not a View, or carries any other tag.
     */
    static Ui ui(Object screen) {
        Object root = get(screen, "root");
        if (!(root instanceof View)) return null;
        Object tag = ((View) root).getTag();
        return tag instanceof Ui ? (Ui) tag : null;
    }

    /** Shows the channel-unavailable panel when the guide is mounted. */
    public static boolean channelUnavailable(Object screen, String channel,
                                             Button button, boolean definitive) {
        // Reports false when no guide is mounted, in which case no panel is shown here.
        Ui ui = ui(screen);
        if (ui == null) return false;
        ui.channelUnavailable(channel, button, definitive);
        return true;
    }

    public static void close(Object screen) {
        Ui ui = ui(screen);
        // Only the guide's own last panel is dismissed; the screen's picker dialog is not touched.
        if (ui != null && ui.activePanel != null) {
            ui.activePanel.dismiss();
}
}

public static boolean mounted(Object screen) { return ui(screen) != null; }

    public static void install(Object screen) {
        try {
            // A second install on an already mounted screen does nothing.
            if (ui(screen) != null) return;
            Activity a = (Activity) get(screen, "a");
            LinearLayout root = (LinearLayout) get(screen, "root");
            Ui ui = new Ui(a, screen);
            // The first build runs before the Ui is attached, so the tree is complete when it
            // replaces the root's children.
            ui.update(true);
// The root's previous children and padding are dropped so the guide fills the whole root.
root.removeAllViews();
            root.setPadding(0, 0, 0, 0);
            root.setBackgroundColor(BG);
            root.addView(ui, new LinearLayout.LayoutParams(
    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    // This tag is what ui(screen) and every public entry point look up; until it is set, the
    // screen counts as unmounted.
    root.setTag(ui);
            // Posted so focus is placed after the first layout. It acts only when nothing in the
            // dialog has focus, preferring the hero channels button and then the chip of the
            // current sport.
            ui.post(new Runnable() {
                @Override public void run() {
                    Ui current = ui(screen);
                    if (current == null) return;
                    Dialog dialog = (Dialog) get(screen, "dialog");
                    View focus = dialog.getCurrentFocus();
                    if (focus == null) {
                        View target = current.focus.get("hero:channels");
                        if (target == null) {
                            target = current.focus.get("sport:" + str(get(screen, "sport")));
                        }
                        if (target != null) target.requestFocus();
                    }
                }
            });
        } catch (Exception ignored) {
            // Any failure is swallowed after passing a failure code to Diagnostics134.event, and
            // render will attempt install again on its next call.
            Diagnostics134.event("GUIDE144_INSTALL_FAIL");
        }
    }

    public static void render(Object screen) {
        try {
            // Mounts lazily, so render alone is enough to show the guide; if install fails, ui
            // stays null and the method returns.
            if (ui(screen) == null) install(screen);
            Ui ui = ui(screen);
            if (ui == null) return;
            // The entry overlay is cleared whenever the screen's busy field is not TRUE, while a
            // busy screen leaves the overlay state as it is.
            if (!Boolean.TRUE.equals(get(screen, "busy"))) ui.setGuideBusy(false);
            // Non-forced, so an unchanged signature, an open panel or picker, or the
            // channel-resolving window each skip the rebuild.
            ui.update(false);
        } catch (Exception ignored) {
            Diagnostics134.event("GUIDE144_RENDER_FAIL");
        }
    }

/**
 * Returns false when no guide is mounted; otherwise it forwards the flag to the overlay and
 * returns true.
 */
public static boolean busy(Object screen, boolean value) {
    Ui current = ui(screen);
    if (current == null) return false;
    current.setGuideBusy(value);
    return true;
}

/**
 * Synchronized so concurrent first callers decode the asset only once.
 */
static synchronized Bitmap atlas(Context context) {
    if (atlas == null) {
        try {
            InputStream input = context.getAssets().open("ott/sports144.png");
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 stores two bytes per pixel instead of four and drops alpha, halving
                // memory against ARGB_8888.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                atlas = BitmapFactory.decodeStream(input, null, options);
            } finally {
                // Closed in finally so a decode failure does not leak the asset stream.
                input.close();
            }
        } catch (Exception ignored) {
            // On failure atlas stays null, and Photo then draws its striped placeholder.
            Diagnostics134.event("GUIDE144_ART_FAIL");
        }
    }
    return atlas;
}

/**
 * Draws one cell of the shared atlas, cropped to fill the view, or a striped placeholder. It then
 * darkens the result with gradients: from the left for hero views, towards the bottom for the
 * others.
 */
static final class Photo extends View {
    /**
     * Atlas cell index, read row by row across the 2x2 grid; a negative value selects the
     * placeholder.
     */
    final int kind;
    final boolean hero;
    /**
     * One paint is reused across draws, and its shader is cleared before the bitmap draw and after
     * each gradient so fills do not carry over.
     */
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    final Rect src = new Rect();
    final RectF dst = new RectF();
    final Bitmap bitmap;

    Photo(Context context, int kind, boolean hero) {
        super(context);
        this.kind = kind;
        this.hero = hero;
        bitmap = atlas(context);
        // Purely decorative, so it never takes D-pad focus.
        setFocusable(false);
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        float w = getWidth();
        float h = getHeight();
        c.drawColor(-15262688);
        // Placeholder: five diagonal lines spaced 12% of the width apart, each running from 30%
        // across the top edge to 5% across the bottom edge, shifted right each time.
        if (bitmap == null || kind < 0) {
            paint.setColor(-13486019);
            for (int i = 0; i < 5; i++) {
                float offset = i * w * .12f;
                c.drawLine(offset + w * .3f, 0, offset + w * .05f, h, paint);
            }
        } else {
            // The atlas is a 2x2 grid; crop the cell for this kind to the view's aspect ratio.
            int cell = bitmap.getWidth() / 2;
            int rowHeight = bitmap.getHeight() / 2;
            // Example: with a 1024x1024 atlas each cell is 512x512, and kind 3 gives left 512 and
            // top 512.
            int left = (kind % 2) * cell;
            int top = (kind / 2) * rowHeight;
            float target = w / h;
            int sourceWidth = cell;
            int sourceHeight = rowHeight;
            // Center crop: when the cell is wider than the view, the source is narrowed; otherwise
            // it is shortened. Example: a 400x200 view has target 2.0, and the 512x512 cell ratio
            // of 1.0 is not larger, so sourceHeight is round(512 / 2.0) = 256 and y is offset by
            // 128, giving src (512, 640, 1024, 896) for kind 3.
            if ((float) cell / (float) rowHeight > target) {
                sourceWidth = Math.round(rowHeight * target);
            } else {
                sourceHeight = Math.round(cell / target);
            }
            int x = left + (cell - sourceWidth) / 2;
            int y = top + (rowHeight - sourceHeight) / 2;
            src.set(x, y, x + sourceWidth, y + sourceHeight);
            dst.set(0, 0, w, h);
            paint.setShader(null);
            c.drawBitmap(bitmap, src, dst, paint);
        }
        // The hero gradient runs left to right over 80% of the width and is opaque at the left
        // edge; other views fade in from 48% of the height down to a near-opaque bottom.
        paint.setShader(new LinearGradient(0, hero ? 0 : h * .48f,
                hero ? w * .8f : 0, hero ? 0 : h, hero
                ? new int[] {0xff090b0c, 0xb0090b0c, 0x10090b0c, 0x00090b0c}
                : new int[] {0x00090b0c, 0x30090b0c, 0xee090b0c},
                null, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, paint);
        paint.setShader(null);
        // Heroes also get a bottom fade over the last 18% of the height that ends fully dark.
        if (hero) {
            paint.setShader(new LinearGradient(0, h * .82f, 0, h,
                    0x00090b0c, 0xff090b0c, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, paint);
            paint.setShader(null);
        }
    }
}

    /**
     * The guide's root view. It holds the reflected screen, the rebuilt view tree, the focus
     * registry and both loading overlays, and the tree is only rebuilt through its update method.
     */
    static final class Ui extends FrameLayout {
        final Activity a;
        final Object screen;
final LinearLayout shell;
final ScrollView scroll;
final LinearLayout body;
final TextView status;
final ProgressBar spinner;
/**
 * Decides entry-overlay visibility; setGuideBusy asks it rather than relying on the single flag
 * passed in.
 */
final GuideLoadingState149 loadingState = new GuideLoadingState149();
final GuideLoading149 entryLoading;
final GuideLoading149 categoryLoading;
        /**
         * Maps each string id given in focusable() to its view for the current build. It is
         * cleared and refilled by every update and is used to restore focus by id.
         */
        final LinkedHashMap<String, View> focus = new LinkedHashMap<String, View>();
        /**
         * Focusable views grouped per visual row, in the order the sections are built; wire()
         * links up and down between neighbouring rows.
         */
        final ArrayList<ArrayList<View>> rows = new ArrayList<ArrayList<View>>();
    /**
     * Counter for view ids; it is reset per build, so ids are unique within one build only.
     */
    int serial;
/**
 * Re-entrancy guard: update returns at once while a build is in progress.
 */
boolean building;
/**
 * Elapsed-realtime deadline before which non-forced updates are skipped. It is set 15 s ahead when
 * a channel is chosen and cleared by channelUnavailable and by category loads.
 */
long resolvingUntil;
/**
 * Key of the last built inputs; emptying it makes the next update rebuild.
 */
String signature = "";
/**
 * Display size and a scale relative to a 1920x1080 design; px() multiplies design values by scale.
 */
int width = 1920;
    int height = 1080;
    float scale = 1f;
        /**
         * The day|sport|filter of the last build, used to decide whether focus and scroll position
         * carry over.
         */
        String filterScope = "";
/**
 * Last panel shown by showPanel, and updates are skipped while it is showing. It is not cleared on
 * dismiss, so checks use isShowing.
 */
Dialog activePanel;
    /**
     * Incremented for each category load and on detach; pending category callbacks compare their
     * captured value and stop when it differs.
     */
    int categoryGeneration;
    /**
     * True from a chip click until the rebuilt tree is about to draw; while it is true, keys and
     * guide focus are blocked.
     */
    boolean categoryBusy;

        Ui(Activity a, Object screen) {
            super(a);
            this.a = a;
            this.screen = screen;
    setTag(TAG);
            setBackgroundColor(BG);
            shell = vertical();
            // The shell stacks nav, title, filters, the scrolling body and the footer vertically.
            addView(shell, new LayoutParams(-1, -1));
            // The scroll view is not focusable, so D-pad focus goes to the views inside the body.
            scroll = new GuideFit217.Scroll(a);
            scroll.setFillViewport(true);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setFocusable(false);
            body = vertical();
            scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
            // The status view is borrowed from the screen and re-parented into the footer on each
            // build.
            status = (TextView) get(screen, "status");
            spinner = new ProgressBar(a);
            spinner.setIndeterminate(true);
            spinner.setVisibility(View.GONE);
            width = a.getResources().getDisplayMetrics().widthPixels;
            height = a.getResources().getDisplayMetrics().heightPixels;
            // Example: a 1280x720 display gives min(0.667, 0.667) = 0.667, so a 48 px design title
            // becomes 32 px; a 2560x1080 display is limited by height to 1.0.
            scale = Math.min(width / 1920f, height / 1080f);
entryLoading = new GuideLoading149(a,
        word("Cargando partidos\u2026", "Carregando jogos\u2026", "Loading matches\u2026"),
        word("Por favor, espere", "Por favor, aguarde", "Please wait"));
// Both overlays are added after the shell, so they sit above it when visible.
addView(entryLoading, new LayoutParams(-1, -1));
categoryLoading = new GuideLoading149(a,
        word("Cargando contenido\u2026", "Carregando conte\u00fado\u2026", "Loading content\u2026"),
        word("Por favor, espere", "Por favor, aguarde", "Please wait"));
addView(categoryLoading, new LayoutParams(-1, -1));
}

        void setGuideBusy(boolean value) {
    // The visibility before the change is read first, so the focus restore below runs only when
    // the overlay goes from visible to hidden.
    boolean before = loadingState.visible();
    if (value) loadingState.begin();
    else loadingState.finish();
    boolean visible = loadingState.visible();
    // The footer spinner follows the requested value, while the full-screen overlay follows
    // loadingState, so the two can differ.
    spinner.setVisibility(value ? View.VISIBLE : View.GONE);
    entryLoading.setVisibility(visible ? View.VISIBLE : View.GONE);
    if (visible) {
        entryLoading.bringToFront();
        // Guide focus is blocked and any guide view holding focus loses it, so D-pad input cannot
        // reach controls hidden under the overlay. Focus on views outside the focus map is left
        // alone.
        shell.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        View focused = ((Dialog) get(screen, "dialog")).getCurrentFocus();
        if (focused != null && focus.containsValue(focused)) focused.clearFocus();
    } else {
        // Keep background focus disabled while only the category scrim is active.
        shell.setDescendantFocusability(categoryBusy ? ViewGroup.FOCUS_BLOCK_DESCENDANTS
                : ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // Posted so it runs after the visibility change is processed. It does nothing if the
        // dialog is gone or a guide view already has focus, and it is skipped during a category
        // load, which restores focus in finishCategory.
        if (before && !categoryBusy) post(new Runnable() {
            @Override public void run() {
                Dialog dialog = (Dialog) get(screen, "dialog");
                if (dialog == null || !dialog.isShowing()) return;
                View focused = dialog.getCurrentFocus();
                if (focused != null && focus.containsValue(focused)) return;
                View target = focus.get("hero:channels");
                if (target == null) target = focus.get("sport:" + str(get(screen, "sport")));
                if (target != null) target.requestFocus();
            }
        });
    }
}

/**
 * Bumping the generation makes pending category frame callbacks and pre-draw listeners return
 * without touching the detached tree.
 */
@Override protected void onDetachedFromWindow() {
    categoryGeneration++;
    categoryBusy = false;
    categoryLoading.setVisibility(View.GONE);
    loadingState.close();
    super.onDetachedFromWindow();
}

@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
            // Only a real change rebuilds: a zero size, or the size already taken from the display
            // metrics at construction, is ignored.
            if (w > 0 && h > 0 && (w != width || h != height)) {
        width = w;
        height = h;
        scale = Math.min(width / 1920f, height / 1080f);
        signature = "";
        // The forced rebuild is posted so views are not replaced inside the running layout pass.
        post(new Runnable() { @Override public void run() { update(true); } });
    }
}

        /**
         * Scales a design value and rounds it, never going below 1. At scale 0.5, px(34) is 17 and
         * px(1) is round(0.5) = 1.
         */
        int px(float value) {
            return Math.max(1, Math.round(value * scale));
        }

        LinearLayout vertical() {
            LinearLayout v = new LinearLayout(a);
            v.setOrientation(LinearLayout.VERTICAL);
            return v;
        }

        LinearLayout horizontal() {
            LinearLayout h = new LinearLayout(a);
            h.setOrientation(LinearLayout.HORIZONTAL);
            h.setGravity(Gravity.CENTER_VERTICAL);
            return h;
        }

        TextView text(String value, float size, int color) {
            TextView t = new TextView(a);
            t.setText(value);
            t.setTextColor(color);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size));
            t.setIncludeFontPadding(false);
            return t;
        }

        void bold(TextView t) {
            t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }

        /**
         * Builds a fresh drawable on each call, so every view and every focus change gets its own
         * instance. Focused views get a stroke of 3 scaled px and others 1, and the stroke colour
         * is picked by focus first, then selection.
         */
        GradientDrawable background(boolean selected, boolean focused) {
            GradientDrawable d = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    selected ? new int[] {-731519, -4682952}
                            : new int[] {-15395047, -15921391});
            d.setCornerRadius(px(16));
            d.setStroke(px(focused ? 3 : 1), focused ? -8564
                    : selected ? GOLD : -12039347);
            return d;
        }

/**
 * The string id goes into the view's tag, which update reads back to restore focus, and into the
 * focus map. A later view with the same id replaces the earlier one in the map.
 */
void focusable(View v, final String id, final boolean selected) {
    v.setTag(id);
    // Numeric ids are needed by the setNextFocus*Id links in wire(); since serial restarts at 0
    // each build, they are unique only within one build.
    v.setId(++serial + 0xd40000);
    v.setFocusable(true);
    v.setFocusableInTouchMode(true);
    v.setBackground(background(selected, false));
            focus.put(id, v);
            // The selected state is captured at build time, so a view's look changes only with
            // focus until the next rebuild.
            v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    @Override public void onFocusChange(View view, boolean hasFocus) {
        view.setBackground(background(selected, hasFocus));
    }
});
}

        /**
         * Zeroed minimum sizes let the layout params alone set the size. SportsFocus176 is applied
         * after focusable, so it sees a view that already has its id, tag and focus listener.
         */
        Button button(String label, String id, boolean selected) {
            Button b = new Button(a);
            b.setText(label);
            b.setAllCaps(false);
            b.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(24));
b.setTextColor(selected ? BG : WHITE);
            b.setMinHeight(0);
            b.setMinimumHeight(0);
            b.setMinWidth(0);
            b.setMinimumWidth(0);
            b.setPadding(px(12), 0, px(12), 0);
            b.setSingleLine(true);
            b.setEllipsize(TextUtils.TruncateAt.END);
            focusable(b, id, selected);
            SportsFocus176.apply(b, id);
            return b;
        }

        /**
         * Views reused across builds (scroll, status, spinner) must leave their old parent first,
         * because adding a view that already has a parent throws.
         */
        void detach(View v) {
            if (v.getParent() instanceof ViewGroup) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
        }

        String state(JSONObject object) {
// A replay state, when ReplayGuide232 returns one, takes precedence over the screen's eventState;
// a null eventState becomes "".
String replay = ReplayGuide232.state(this, object);
if (replay != null) return replay;
Object value = call(screen, "eventState", object);
            return value == null ? "" : String.valueOf(value);
        }

        List<JSONObject> data() {
            // The replay list is used when ReplayGuide232 returns one. Otherwise the selected
            // day's rows are filtered by allowed sport and competition, sport group, the exact
            // state filter and GuideFlow192 visibility, keeping their order.
            List<JSONObject> replay = ReplayGuide232.data(this);
            if (replay != null) return replay;
            JSONObject all = (JSONObject) get(screen, "editions");
            String day = str(get(screen, "selected"));
            List<JSONObject> rows = SportsData.rows(all, day, "");
            ArrayList<JSONObject> out = new ArrayList<JSONObject>();
            String sport = str(get(screen, "sport"));
            String filter = str(get(screen, "eventFilter"));
            // A sport that is no longer allowed is cleared on the screen and the page is reset, so
            // update's later reads of sport see the cleared value.
            if (!GuideSports150.allowed(sport, "")) {
                sport = "";
set(screen, "sport", sport);
                set(screen, "page", 0);
            }
            for (JSONObject row : rows) {
                if (!GuideSports150.allowed(row.optString("sport"),
                        row.optString("competition"))) continue;
                // Sports are compared by group, so any sport that maps to the selected chip's
                // group passes.
                if (!sport.isEmpty() && !GuideModel144.group(row.optString("sport"))
    .equals(GuideModel144.group(sport))) continue;
                // A non-empty filter must equal the row's state exactly, and GuideFlow192 then has
                // the final say for both filtered and unfiltered lists.
                if (!filter.isEmpty() && !filter.equals(state(row))) continue;
                if (!GuideFlow192.visible(state(row), filter)) continue;
                out.add(row);
            }
            return out;
        }

        /**
         * Rebuilds the entire view tree from scratch. It exits early when a build is in progress,
         * a panel or the picker is showing, the channel-resolving window is open and force is
         * false, or, when not forced, the signature is unchanged.
         */
        void update(boolean force) {
            if (building) return;
    if (activePanel != null && activePanel.isShowing()) return;
    // An open picker owns focus; do not rebuild the guide behind it.
    Object picker = get(screen, "picker");
    if (picker instanceof Dialog && ((Dialog) picker).isShowing()) return;
            // force bypasses the resolving window, so size changes and category loads rebuild even
            // while a channel is resolving.
            if (SystemClock.elapsedRealtime() < resolvingUntil && !force) return;
// Set before any work and reset in finally, so a nested call from a focus or layout callback
// returns at once and an exception cannot leave updates locked.
building = true;
try {
List<JSONObject> rows = data();
String day = str(get(screen, "selected"));
String sport = str(get(screen, "sport"));
String state = str(get(screen, "eventFilter"));
// The page is clamped against the row count and written back, so the screen and the pagination row
// agree.
int page = GuideModel144.page((Integer) get(screen, "page"), rows.size());
            set(screen, "page", page);
// The signature ends with the wall-clock minute, so a non-forced update rebuilds at most about
// once a minute even with unchanged data. This lets time-dependent choices such as the featured
// hero be made again.
String next = day + "|" + sport + "|" + state + "|"
                        + page + "|" + rows.toString() + "|" + str(get(screen, "teams")) + "|" + width + "x" + height
                        + "|" + (System.currentTimeMillis() / 60000L);
if (!force && next.equals(signature)) return;

            Dialog dialog = (Dialog) get(screen, "dialog");
            View current = dialog.getCurrentFocus();
            // The focused view's tag holds its string id from focusable(); a view without a tag
            // yields "".
            String focusId = current == null ? "" : str(current.getTag());
            int scrollY = scroll.getScrollY();
            // Focus and scroll carry over only when day, sport and filter are unchanged; otherwise
            // focus moves to the current sport chip and the body starts at the top.
            String nextScope = day + "|" + sport + "|" + state;
            boolean sameScope = nextScope.equals(filterScope);
            filterScope = nextScope;
            signature = next;
            // Reused views are detached before the containers are emptied and refilled.
            detach(scroll);
detach(status);
    detach(spinner);
            shell.removeAllViews();
    body.removeAllViews();
            this.rows.clear();
            focus.clear();
// Resetting serial together with the focus map and rows discards the ids and navigation links of
// the previous build.
serial = 0;
// Section order matters: each section appends its own focus row, and wire() links up and down in
// this order.
nav();
            title();
            filters();
            // The scroll view takes the remaining height (height 0, weight 1) between the filters
            // and the footer.
            shell.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
            body.setPadding(px(34), 0, px(34), px(20));
// ReplayGuide232 can take over the body; when it returns false, the normal hero, heading, rail and
// pagination are built.
if (!ReplayGuide232.render(this, rows, page)) {
            if (!rows.isEmpty()) {
                // Each row becomes a Featured148 entry whose end time is endTime, or end when
                // endTime is empty. select then returns the index of the row to feature, or a
                // negative value.
                ArrayList<Featured148.Entry> entries = new ArrayList<Featured148.Entry>();
                for (JSONObject row : rows) entries.add(new Featured148.Entry(row.optString("event"),
                    row.optString("competition"), row.optString("sport"),
                    row.optInt("highlightPriority", 0), day, row.optString("time"),
                    row.optString("endTime").isEmpty() ? row.optString("end") : row.optString("endTime"),
state(row)));
            int selectedRow = Featured148.select(entries, System.currentTimeMillis());
                if (selectedRow >= 0) hero(rows.get(selectedRow));
                else {
                    TextView note = text(word("No quedan eventos en directo o pr\u00f3ximos en esta selecci\u00f3n.",
                            "N\u00e3o h\u00e1 mais eventos em direto ou pr\u00f3ximos nesta sele\u00e7\u00e3o.",
                            "No live or upcoming events remain in this selection."), 28, MUTED);
                    note.setPadding(px(18), px(24), px(18), px(20));
                    body.addView(note);
                }
                TextView heading = text(selectedRow >= 0
                            ? word("En directo y pr\u00f3ximos eventos",
                                    "Diretos e pr\u00f3ximos eventos", "Live and upcoming events")
                            : word("Eventos de la selecci\u00f3n", "Eventos da sele\u00e7\u00e3o",
                                    "Events in this selection"), 34, WHITE);
bold(heading);
heading.setPadding(0, px(12), 0, px(18));
body.addView(heading);
rail(rows, page);
        // Pagination appears only above 30 rows, the same page size the pagination label uses.
        if (rows.size() > 30) pagination(page, rows.size());
            } else {
                empty();
            }
}
            footer();
            wire();
            // Restore order: the same id when the scope is unchanged, else the current sport chip.
            // If that fails and something had focus, the hero channels button, the first event
            // view and then the sport chip are tried.
            View restore = sameScope ? focus.get(focusId) : focus.get("sport:" + sport);
            if (restore == null && !focusId.isEmpty()) {
                restore = focus.get("hero:channels");
                if (restore == null) {
                    // The focus map keeps insertion order, so this finds the first event view
                    // registered in this build.
                    for (String id : focus.keySet()) {
                        if (id.startsWith("event:")) {
                            restore = focus.get(id);
                            break;
                        }
                    }
                }
                if (restore == null) restore = focus.get("sport:" + sport);
}
if (restore != null) {
                restore.requestFocus();
                // Scroll position is kept only within the same scope; a new scope starts at the
                // top.
                scroll.scrollTo(0, sameScope ? scrollY : 0);
} else {
                scroll.scrollTo(0, 0);
            }
} finally {
building = false;
}
}

/**
 * Picks the text by the default locale's language: pt and en get their own text, and every other
 * language falls back to Spanish.
 */
String word(String es, String pt, String en) {
String l = Locale.getDefault().getLanguage();
return l.equals("pt") ? pt : l.equals("en") ? en : es;
}

/**
 * Mirrors the app's top navigation bar: each visible, focusable TextView with non-blank text
 * becomes a guide button whose width weight is its label length plus 5, so a 5-letter label gets
 * 10.
 */
void nav() {
LinearLayout row = horizontal();
row.setPadding(px(34), px(8), px(22), px(8));
TextView brand = text("\u25b6 OTT GOLD", 34, GOLD);
bold(brand);
row.addView(brand, new LinearLayout.LayoutParams(px(250), -1));
ArrayList<View> ids = new ArrayList<View>();
// The nav row is added to rows even when the bar is null, which leaves an empty row that wire()
// never links into.
rows.add(ids);
ViewGroup nav = TopNav43.bar(a);
    if (nav != null) {
for (int i = 0; i < nav.getChildCount(); i++) {
View source = nav.getChildAt(i);
if (!(source instanceof TextView) || source.getVisibility() != View.VISIBLE
    || !source.isFocusable()) continue;
String label = ((TextView) source).getText().toString();
                if (label.trim().isEmpty()) continue;
            final View child = source;
            // The source tagged as the guide tab is shown selected and its click does nothing; the
            // other buttons close the screen first and then click their original tab.
            final boolean guide = "ott77_guide".equals(source.getTag());
                Button b = button(label, "nav:" + i, guide);
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(22));
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,
                    px(54), label.length() + 5);
                p.rightMargin = px(8);
row.addView(b, p);
ids.add(b);
                b.setOnClickListener(new View.OnClickListener() {
@Override public void onClick(View ignored) {
if (!guide) {
    call(screen, "close");
child.performClick();
}
}
});
}
}
shell.addView(row, new LinearLayout.LayoutParams(-1, px(82)));
}

void title() {
LinearLayout head = vertical();
head.setPadding(px(34), px(6), px(34), px(10));
TextView t = text(word("GU\u00cdA DEPORTIVA", "GUIA DESPORTIVO", "SPORTS GUIDE"), 48, WHITE);
bold(t);
head.addView(t);
TextView s = text(word("Todo el deporte, en un solo lugar",
                    "Todo o desporto, num s\u00f3 lugar", "All your sports, in one place"), 27, MUTED);
s.setPadding(0, px(6), 0, 0);
head.addView(s);
shell.addView(head, new LinearLayout.LayoutParams(-1, px(112)));
}

        /**
         * Builds the sport chips and the day button as one focus row, with the day button last so
         * it sits rightmost for D-pad navigation.
         */
        void filters() {
LinearLayout row = horizontal();
row.setPadding(px(34), 0, px(28), px(12));
HorizontalScrollView scroller = new HorizontalScrollView(a);
scroller.setHorizontalScrollBarEnabled(false);
LinearLayout chips = horizontal();
scroller.addView(chips);
row.addView(scroller, new LinearLayout.LayoutParams(0, -1, 1f));
ArrayList<View> ids = new ArrayList<View>();
rows.add(ids);
// Chips start from six fixed values, the first being All, and then take each allowed sport group
// from the selected day in first-seen order. The LinkedHashSet drops duplicates, so fixed groups
// keep their place.
LinkedHashSet<String> values = new LinkedHashSet<String>(Arrays.asList("", "F\u00fatbol", "Baloncesto", "Tenis", "Motor", "Combate"));
for (JSONObject event : SportsData.rows((JSONObject) get(screen, "editions"),
        str(get(screen, "selected")), ""))
{
if (GuideSports150.allowed(event.optString("sport"), event.optString("competition"))) {
values.add(GuideModel144.group(event.optString("sport")));
}
}
String current = str(get(screen, "sport"));
for (final String value : values) {
Button b = button(value.isEmpty() ? word("Todos", "Todos", "All") : value,
        "sport:" + value, value.equals(current));
// Labels longer than 9 characters get 180 design px and the rest 140; "Baloncesto" (10 characters)
// is wide and "Tenis" narrow.
LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
        px(value.length() > 9 ? 180 : 140), px(48));
p.rightMargin = px(12);
chips.addView(b, p);
ids.add(b);
        b.setOnClickListener(new View.OnClickListener() {
// Chip clicks go through selectCategory, which shows the overlay before rebuilding.
@Override public void onClick(View ignored) { selectCategory(value); }
});
// ReplayGuide232.install receives the chip row and its focus list right after the Combate chip is
// added.
if ("Combate".equals(value)) ReplayGuide232.install(this, chips, ids);
}
// The cast fails with ClassCastException for any screen that is not a SportsGuide.Screen.
final SportsGuide.Screen sportsScreen = (SportsGuide.Screen) screen;
// The day button is shown selected only when the selected day equals the key for today, offset 0.
Button day = button(sportsScreen.dateLabel(sportsScreen.selected), "day:0",
        SportsData.day(System.currentTimeMillis(), 0).equals(str(get(screen, "selected"))));
LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(px(142), px(48));
        p.leftMargin = px(10);
row.addView(day, p);
        ids.add(day);
        day.setOnClickListener(new View.OnClickListener() {
@Override public void onClick(View ignored) { sportsScreen.dates(); }
});
shell.addView(row, new LinearLayout.LayoutParams(-1, px(66)));
}

@Override public boolean dispatchKeyEvent(KeyEvent event) {
    // While a category load runs, every key except Back is consumed, so D-pad presses cannot act
    // on the tree being rebuilt.
    if (categoryBusy && event.getKeyCode() != KeyEvent.KEYCODE_BACK) return true;
    return super.dispatchKeyEvent(event);
}

void selectCategory(final String value) {
    // A second chip click during a load is ignored, and the captured generation lets the delayed
    // work detect a detach or a newer load.
    if (categoryBusy) return;
    categoryBusy = true;
    final int generation = ++categoryGeneration;
    categoryLoading.setVisibility(View.VISIBLE);
    categoryLoading.bringToFront();
    shell.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    View focused = ((Dialog) get(screen, "dialog")).getCurrentFocus();
    // Focus is cleared because the focused chip is about to be removed by the rebuild.
    if (focused != null) focused.clearFocus();
    // Wait two animation frames so the loading scrim is drawn before the rebuild.
    postOnAnimation(new Runnable() {
        @Override public void run() {
            postOnAnimation(new Runnable() {
                @Override public void run() {
                    // A stale or detached callback returns before the try, so it neither rebuilds
                    // nor calls finishCategory.
                    if (generation != categoryGeneration || !isAttachedToWindow()) return;
                    try {
                        set(screen, "sport", value);
                        set(screen, "page", 0);
                        // Clearing the signature and the resolving deadline, together with force,
                        // makes the rebuild happen even while a channel was resolving.
                        signature = "";
                        resolvingUntil = 0L;
                        update(true);
                    } catch (Exception fatal) {
                        Diagnostics134.event("GUIDE152_CATEGORY_FAIL");
                    } finally {
                        // finishCategory runs even when the rebuild throws, so the overlay and key
                        // blocking cannot get stuck.
                        finishCategory(generation, value);
                    }
                }
            });
        }
    });
}

void finishCategory(final int generation, final String value) {
    // Clearing the overlay waits until the rebuilt tree is about to draw. The listener removes
    // itself on its first call, and returning true lets that frame draw.
    ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
        @Override public boolean onPreDraw() {
            if (getViewTreeObserver().isAlive()) getViewTreeObserver().removeOnPreDrawListener(this);
            // A newer load or a detach changed the generation, and that load now owns the overlay.
            if (generation != categoryGeneration) return true;
            categoryBusy = false;
            categoryLoading.setVisibility(View.GONE);
            // Guide focus stays blocked if the entry overlay came up in the meantime; otherwise
            // focus returns to the chip that was chosen.
            shell.setDescendantFocusability(loadingState.visible()
                    ? ViewGroup.FOCUS_BLOCK_DESCENDANTS : ViewGroup.FOCUS_AFTER_DESCENDANTS);
            if (!loadingState.visible()) {
                View target = focus.get("sport:" + value);
                if (target != null) target.requestFocus();
            }
            return true;
        }
    };
    getViewTreeObserver().addOnPreDrawListener(listener);
    // Requests a draw pass so the pre-draw listener is sure to fire.
    invalidate();
}

        void redraw() {
            set(screen, "rendered", "");
            // Clears the screen's rendered field, then calls its render method with its current
            // guide message instead of calling update here.
            call(screen, "render", str(get(screen, "guideMessage")));
        }

/**
 * Returns the first named field holding an http or https URL, skipping values that are not URLs,
 * or "" when none does.
 */
String image(JSONObject row, String... names) {
for (String name : names) {
String value = row.optString(name, "");
if (value.startsWith("https://") || value.startsWith("http://")) return value;
}
return "";
}

void bind(ImageView image, String artwork) {
// URLs are loaded through Art139, any other non-empty value goes to SportsIcons.bind, and an empty
// value leaves the view untouched.
if (artwork.startsWith("http://") || artwork.startsWith("https://")) {
Art139.load(a, artwork, image);
} else if (!artwork.isEmpty()) {
SportsIcons.bind(image, artwork);
}
}

/**
 * Key for art lookups and credits: selected day, id, event and sport joined by |, where missing
 * fields give empty parts, as in "d||A vs B|Tenis".
 */
String eventKey(JSONObject row) {
return str(get(screen, "selected")) + "|" + row.optString("id") + "|"
        + row.optString("event") + "|" + row.optString("sport");
}

void automaticBackdrop(FrameLayout frame, String name, String kind, JSONObject row, boolean hero) {
    // An empty name adds nothing; otherwise a full-size, center-cropped image is stacked above
    // whatever the frame already holds.
    if (name.isEmpty()) return;
    ImageView image = new ImageView(a);
    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
    AutoArt145.bind(image, name, kind, eventKey(row), hero);
}

void eventShade(FrameLayout frame, boolean hero) {
    View shade = new View(a);
    // The gradients match the shade over event artwork: left to right for heroes, darkening
    // towards the bottom for cards.
    shade.setBackground(new GradientDrawable(hero ? GradientDrawable.Orientation.LEFT_RIGHT
            : GradientDrawable.Orientation.TOP_BOTTOM, hero
            ? new int[] {0xee090b0c, 0x70090b0c, 0x00090b0c}
            : new int[] {0x00090b0c, 0x18090b0c, 0xdd090b0c}));
    frame.addView(shade, new FrameLayout.LayoutParams(-1, -1));
}

void photoLegacy198(FrameLayout frame, JSONObject sourceRow, boolean hero) {
// Layers are stacked bottom to top: the atlas Photo, optional event artwork with a shade, then
// either a two-side composite or, for kind 3, country and circuit backdrops with a location label.
// MotorPhotos192 can claim the frame first, and then nothing else is added.
JSONObject row = LiveGuide197.art(sourceRow, hero);
if (MotorPhotos192.bind(frame, row, hero)) return;
final int kind = GuideModel144.photo(row.optString("sport"));
final Photo photo = new Photo(a, kind, hero);
frame.addView(photo, new FrameLayout.LayoutParams(-1, -1));
String artwork = image(row, "image", "artwork", "thumbnail", "poster",
        "circuitImage", "venueImage", "countryImage");
// Event artwork covers the whole Photo and gets its own shade.
if (!artwork.isEmpty()) {
ImageView event = new ImageView(a);
event.setScaleType(ImageView.ScaleType.CENTER_CROP);
frame.addView(event, new FrameLayout.LayoutParams(-1, -1));
Art139.load(a, artwork, event);
View shade = new View(a);
shade.setBackground(new GradientDrawable(hero ? GradientDrawable.Orientation.LEFT_RIGHT
                    : GradientDrawable.Orientation.TOP_BOTTOM,
                hero ? new int[] {0xee090b0c, 0x70090b0c, 0x00090b0c}
                    : new int[] {0x00090b0c, 0x18090b0c, 0xdd090b0c}));
frame.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        // Only the two field-sport kinds go on to draw a team composite over event artwork.
        if (kind != 0 && kind != 1) return;
    }
// Names come from the event title first; kinds 0 and 1 retry with ClubNames147 when the title does
// not split into exactly two.
String home = "", away = "";
String[] fromName = SportsData.teams(row.optString("event"));
if (fromName.length != 2 && (kind == 0 || kind == 1)) {
fromName = ClubNames147.participants(row.optString("event"));
}
// Each side's logo is the first URL found in its field list, or "".
String[] logos = new String[] {image(row, "homeTeamImage", "homeLogo", "home_team_logo", "player1Image"),
        image(row, "awayTeamImage", "awayLogo", "away_team_logo", "player2Image")};
    JSONArray participants = row.optJSONArray("participants");
    // A feed with exactly two participants fills missing logos from each player's own fields, and
    // replaces the names only when both feed names are non-empty.
    if (participants != null && participants.length() == 2) {
        String[] fromFeed = new String[2];
        for (int i = 0; i < 2; i++) {
            JSONObject player = participants.optJSONObject(i);
            fromFeed[i] = player == null ? "" : player.optString("name");
            if (player != null && logos[i].isEmpty()) {
                logos[i] = image(player, "image", "photo", "logo", "crest");
            }
        }
        if (!fromFeed[0].isEmpty() && !fromFeed[1].isEmpty()) fromName = fromFeed;
    }
// The composite is drawn when two names are known and the kind is 0, 1 or 2 or the sport group is
// Combate; the method then returns, so no location art is added.
if (fromName.length == 2 && (kind == 0 || kind == 1 || kind == 2
        || GuideModel144.group(row.optString("sport")).equals("Combate"))
    && (!logos[0].isEmpty() || !logos[1].isEmpty()
        || kind == 0 || kind == 1 || kind == 2
        || GuideModel144.group(row.optString("sport")).equals("Combate"))) {
home = fromName[0];
away = fromName[1];
photo.setAlpha(1f);
LinearLayout composite = horizontal();
composite.setGravity(Gravity.CENTER);
    // Cards get 85 design px of bottom padding, which lifts the badges above the lower part of the
    // card.
    composite.setPadding(px(12), px(12), px(12), hero ? px(12) : px(85));
    for (int i = 0; i < 2; i++) {
                // The VS label is inserted before the second cell, giving home, VS, away.
                if (i == 1) {
                    TextView vs = text("VS", hero ? 32 : 21, GOLD);
        bold(vs);
        vs.setGravity(Gravity.CENTER);
                    composite.addView(vs, new LinearLayout.LayoutParams(px(hero ? 75 : 42),
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                LinearLayout cell = vertical();
        cell.setGravity(Gravity.CENTER);
                ImageView logo;
                // Kinds 0 and 1 use a ClubBadge147 for that side's name, which ClubCrests147 fills
                // when there is no logo URL. Other kinds use a plain ImageView filled through
                // AutoArt145, with "tennis" for kind 2 and "combat" otherwise.
                if (kind == 0 || kind == 1) {
                    ClubBadge147 crest = new ClubBadge147(a, new String[] {home, away}[i]);
                    logo = crest;
                } else {
                    logo = new ImageView(a);
                }
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    if (!logos[i].isEmpty()) {
        bind(logo, logos[i]);
    } else if (kind == 0 || kind == 1) {
        ClubCrests147.bind((ClubBadge147) logo, screen,
                new String[] {home, away}[i], kind == 1, eventKey(row), hero);
    } else {
        AutoArt145.bind(logo, new String[] {home, away}[i],
                kind == 2 ? "tennis" : "combat", eventKey(row), hero);
    }
    cell.addView(logo, new LinearLayout.LayoutParams(px(hero ? 300 : 152), px(hero ? 280 : 136)));
                TextView label = text(new String[] {home, away}[i], hero ? 25 : 18, WHITE);
        label.setMaxLines(2);
        label.setGravity(Gravity.CENTER);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setPadding(0, px(10), 0, 0);
        cell.addView(label, new LinearLayout.LayoutParams(px(hero ? 300 : 152),
                ViewGroup.LayoutParams.WRAP_CONTENT));
                composite.addView(cell, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
// Hero composites take a 720 design px strip on the right; card composites span the width.
frame.addView(composite, new FrameLayout.LayoutParams(hero ? px(720) : -1, -1, Gravity.RIGHT));
return;
        }
// Each backdrop is added only when its name is non-empty, and the label appears when at least one
// of the two is known.
if (kind == 3) {
    String country = GuideModel144.country(row.optString("event"), row.optString("country", row.optString("pais", "")));
    String circuit = ArtIdentity145.circuit(row.optString("event"), row.optString("circuit", row.optString("venue", "")));
    automaticBackdrop(frame, country, "country", row, hero);
    automaticBackdrop(frame, circuit, "circuit", row, hero);
eventShade(frame, hero);
if (!country.isEmpty() || !circuit.isEmpty()) {
LinearLayout locationBox = vertical();
        locationBox.setGravity(Gravity.CENTER);
    locationBox.setPadding(px(12), px(12), px(12), hero ? px(12) : px(90));
// The country line is prefixed with what GuideModel144.flag returns for that country.
TextView countryText = text(GuideModel144.flag(country) + " " + country, hero ? 48 : 30, GOLD);
bold(countryText);
        countryText.setGravity(Gravity.CENTER);
        locationBox.addView(countryText);
TextView circuitText = text(circuit, hero ? 30 : 20, WHITE);
        circuitText.setGravity(Gravity.CENTER);
        circuitText.setMaxLines(2);
locationBox.addView(circuitText);
frame.addView(locationBox, new FrameLayout.LayoutParams(hero ? px(720) : -1, -1, Gravity.RIGHT));
}
}
}

/**
 * Pages hold 30 rows. The label shows the 1-based page over ceil(total / 30), so 65 rows give 3
 * pages. Previous appears only after page 0, and More only while (page + 1) * 30 < total, so the
 * last page of 65 (rows 61 to 65) has no More button.
 */
void pagination(final int page, int total) {
LinearLayout row = horizontal();
    row.setPadding(0, px(14), 0, 0);
    body.addView(row);
ArrayList<View> ids = new ArrayList<View>();
    rows.add(ids);
    if (page > 0) {
        Button previous = button("\u2039 " + word("Anteriores", "Anteriores", "Previous"), "previous", false);
        row.addView(previous, new LinearLayout.LayoutParams(px(240), px(48)));
        ids.add(previous);
        // A click writes the new page to the screen and redraws, and update clamps the page again.
        previous.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View ignored) {
                set(screen, "page", page - 1);
                redraw();
}
});
}
TextView label = text((page + 1) + " / " + ((total + 29) / 30), 23, MUTED);
        label.setPadding(px(24), 0, px(24), 0);
        row.addView(label);
        if ((page + 1) * 30 < total) {
final Button next = button(word("M\u00e1s eventos \u203a",
        "Mais eventos \u203a", "More events \u203a"), "next", false);
        row.addView(next, new LinearLayout.LayoutParams(px(240), px(48)));
        ids.add(next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View ignored) {
                set(screen, "page", page + 1);
                redraw();
            }
        });
}
}

        /**
         * Adds only text and no focus row, so wire() has nothing to link in the body.
         */
        void empty() {
TextView empty = text(word("Sin eventos publicados para esta fecha o filtro",
        "Sem eventos publicados para esta data ou filtro",
        "No published events for this date or filter"), 36, WHITE);
bold(empty);
empty.setPadding(px(20), px(100), px(20), px(20));
body.addView(empty);
TextView hint = text(word("La gu\u00eda se comprobar\u00e1 autom\u00e1ticamente. Puedes cambiar de fecha o actualizar.",
        "O guia ser\u00e1 verificado automaticamente. Pode mudar de data ou atualizar.",
        "The guide will be checked automatically. Change the date or refresh."), 26, MUTED);
hint.setPadding(px(20), 0, px(20), px(40));
body.addView(hint);
        }

        /**
         * Re-parents the shared spinner and status view on each build, then adds Status and
         * Refresh as the last focus row. The 56 design px bottom margin lifts the footer off the
         * bottom edge.
         */
        void footer() {
LinearLayout foot = horizontal();
foot.setPadding(px(52), px(3), px(52), px(3));
foot.addView(spinner, new LinearLayout.LayoutParams(px(24), px(24)));
            status.setTextColor(MUTED);
            status.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(18));
            status.setMaxLines(2);
            status.setEllipsize(TextUtils.TruncateAt.END);
            foot.addView(status, new LinearLayout.LayoutParams(0, -2, 1f));
ArrayList<View> ids = new ArrayList<View>();
rows.add(ids);
            Button filter = button(word("Estado", "Estado", "Status"), "state", false);
            foot.addView(filter, new LinearLayout.LayoutParams(px(116), px(36)));
            ids.add(filter);
    filter.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(18));
            filter.setOnClickListener(new View.OnClickListener() {
@Override public void onClick(View ignored) { statePicker(); }
});
Button reload = button(word("Actualizar", "Atualizar", "Refresh"), "refresh", false);
        LinearLayout.LayoutParams visibleReload = new LinearLayout.LayoutParams(px(142), px(36));
        visibleReload.leftMargin = px(10);
        foot.addView(reload, visibleReload);
ids.add(reload);
        reload.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(18));
reload.setOnClickListener(new View.OnClickListener() {
@Override public void onClick(View ignored) { call(screen, "load", Boolean.TRUE); }
});
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, px(46));
        p.bottomMargin = px(56);
        shell.addView(foot, p);
}

/**
 * Creates, but does not show, a titled dialog with an optional body whose web links are clickable,
 * plus an empty scrollable choices container that the caller fills before showPanel.
 */
Dialog panel(String title, String body) {
Dialog dialog = new Dialog(a);
dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
LinearLayout content = vertical();
content.setPadding(px(36), px(30), px(36), px(30));
content.setBackgroundColor(-15657962);
TextView heading = text(title, 33, WHITE);
        bold(heading);
        heading.setPadding(0, 0, 0, px(20));
    content.addView(heading);
    if (!body.isEmpty()) {
TextView detail = text(body, 25, MUTED);
    Linkify.addLinks(detail, Linkify.WEB_URLS);
    detail.setLinkTextColor(GOLD);
    detail.setMovementMethod(LinkMovementMethod.getInstance());
        detail.setPadding(0, 0, 0, px(22));
    content.addView(detail);
}
ScrollView scroller = new ScrollView(a);
LinearLayout choices = vertical();
scroller.addView(choices);
content.addView(scroller, new LinearLayout.LayoutParams(-1, -2));
dialog.setContentView(content);
dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
// Width is the display width minus 80 design px, capped at 1100. At 1920 wide and scale 1 that is
// 1100; at 1280 wide and scale 0.667 it is min(1227, 733) = 733.
dialog.getWindow().setLayout(Math.min(width - px(80), px(1100)),
        LayoutParams.WRAP_CONTENT);
// The choice container is kept on the decor view so choices() can find it.
dialog.getWindow().getDecorView().setTag(choices);
return dialog;
}

LinearLayout choices(Dialog dialog) {
// Relies on the tag set in panel(), so it works only for dialogs built there.
return (LinearLayout) dialog.getWindow().getDecorView().getTag();
}

void showPanel(Dialog dialog) {
// Recording the panel keeps update idle while it shows, and on dismiss a non-forced update is
// posted to pick up changes skipped in the meantime.
activePanel = dialog;
dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
@Override public void onDismiss(DialogInterface ignored) {
post(new Runnable() { @Override public void run() { update(false); } });
}
});
dialog.show();
// Layout is set again after show. The height is min(display height minus 80 px, the decor's
// measured height), falling back to display height minus 160 px when the decor reports no measured
// height.
dialog.getWindow().setLayout(Math.min(width - px(80), px(1100)),
        Math.min(height - px(80), dialog.getWindow().getDecorView().getMeasuredHeight()
                > 0 ? dialog.getWindow().getDecorView().getMeasuredHeight() : height - px(160)));
// Immersive flags keep the dialog full screen with the system bars hidden.
dialog.getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
}

/**
 * Walks the picker's view tree and rewrites its fixed texts, matched exactly in Spanish,
 * Portuguese or English, so the quality picker reads as a channel chooser. The folder line is
 * reduced to the folder text alone, which channels passes as its title.
 */
void channelPickerLabels(View view, String folder) {
if (view instanceof TextView) {
TextView text = (TextView) view;
String label = text.getText().toString();
if (label.equals("REPRODUCIR CANAL") || label.equals("REPRODUZIR CANAL") || label.equals("PLAY CHANNEL")) {
text.setText(word("ELEGIR CANAL", "ESCOLHER CANAL", "CHOOSE CHANNEL"));
} else if (label.equals("Elige la calidad que quieres ver")
                    || label.equals("Escolha a qualidade que pretende ver")
                    || label.equals("Choose your playback quality")) {
text.setText(word("Elige un canal para ver sus calidades",
                        "Escolha um canal para ver as qualidades",
                        "Choose a channel to view its qualities"));
} else if (label.equals("Carpeta: " + folder) || label.equals("Pasta: " + folder)
                    || label.equals("Folder: " + folder)) {
text.setText(folder);
} else if (label.contains("OK Reproducir") || label.contains("OK Reproduzir")
                    || label.contains("OK Play")) {
text.setText(word(
        "\u2191 \u2193 Elegir   \u00b7   OK Ver calidades   \u00b7   Atr\u00e1s Cancelar",
        "\u2191 \u2193 Escolher   \u00b7   OK Ver qualidades   \u00b7   Voltar Cancelar",
        "\u2191 \u2193 Choose   \u00b7   OK View qualities   \u00b7   Back Cancel"));
}
}
if (!(view instanceof ViewGroup)) return;
ViewGroup group = (ViewGroup) view;
for (int i = 0; i < group.getChildCount(); i++) {
channelPickerLabels(group.getChildAt(i), folder);
}
}

void channelUnavailable(final String channel, final Button button, boolean definitive) {
// Clearing the deadline lets the guide rebuild again; the message also goes to the status line,
// with newlines flattened to spaces.
resolvingUntil = 0L;
String announced = GuideChannel155.announced(channel);
String title = announced.isEmpty() ? word("Canal sin anunciar", "Canal por anunciar", "Broadcaster not announced")
        : announced;
String body = GuideChannel155.message(channel, definitive, Locale.getDefault().getLanguage());
status.setText(body.replace('\n', ' '));
final Dialog dialog = panel(title, body);
// Retry is offered only for a non-definitive failure on an announced channel; it picks the same
// channel again and starts a new 15 s window.
if (!definitive && !GuideChannel155.announced(channel).isEmpty()) {
    Button retry = button(word("Reintentar", "Tentar novamente", "Try again"), "channel:retry", true);
    choices(dialog).addView(retry, new LinearLayout.LayoutParams(-1, px(60)));
retry.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View ignored) {
dialog.dismiss();
resolvingUntil = SystemClock.elapsedRealtime() + 15000L;
call(screen, "choose", channel, button);
}
});
}
closeButton(dialog);
    showPanel(dialog);
}

void channels(final JSONObject row, final Button button) {
    // An empty channel list opens the definitive unavailable panel, a single channel is chosen
    // directly, and several open the screen's picker with each name above the shared title.
    final List<String> options = SportsData.channels(row.optString("channel"));
    if (options.isEmpty()) {
        channelUnavailable(row.optString("channel"), button, true);
        return;
    }
    if (options.size() == 1) {
        // The 15 s window keeps non-forced rebuilds from replacing the guide while the screen
        // resolves the channel; channelUnavailable ends it early.
        resolvingUntil = SystemClock.elapsedRealtime() + 15000L;
        call(screen, "choose", options.get(0), button);
        return;
    }
    String title = word("Ver calidades disponibles", "Ver qualidades dispon\u00edveis", "View available qualities");
    ArrayList<String> labels = new ArrayList<String>();
    for (String option : options) labels.add(option + "\n" + title);
    SportsGuide.Pick pick = new SportsGuide.Pick() {
        @Override public void select(int position) {
            // Positions outside the list are ignored.
            if (position >= 0 && position < options.size()) {
                resolvingUntil = SystemClock.elapsedRealtime() + 15000L;
                call(screen, "choose", options.get(position), button);
            }
        }
    };
    // Reuse the screen's option picker, then relabel it as a channel chooser.
    call(screen, "options", row.optString("event"), labels, pick);
    Dialog picker = (Dialog) get(screen, "picker");
    // If the screen opened no picker window, its labels are left as the screen set them.
    if (picker == null || picker.getWindow() == null) return;
    channelPickerLabels(picker.getWindow().getDecorView(), title);
}

void details(final JSONObject row, final Button source) {
// The description lists sport, competition, day, time, state, emission type and the announced
// channels, and image credits follow when any exist.
String description = row.optString("sport") + " \u00b7 " + row.optString("competition")
                + "\n" + str(get(screen, "selected")) + " \u00b7 " + row.optString("time") + " \u00b7 "
                + state(row) + "\n" + row.optString("emissionType") + "\n"
                + word("Canales anunciados: ", "Canais anunciados: ", "Announced channels: ")
                + row.optString("channel") + "\n"
                + word("Hora de Espa\u00f1a peninsular \u00b7 Respaldo deportivo ilustrativo",
                        "Hora de Espanha peninsular \u00b7 Fundo desportivo ilustrativo",
                        "Mainland Spain time \u00b7 Illustrative sports fallback");
        String credit = LiveGuide197.credit(row, AutoArt145.credits(eventKey(row)));
        if (!credit.isEmpty()) description += "\n\n" +
                word("Cr\u00e9ditos de im\u00e1genes", "Cr\u00e9ditos das imagens", "Image credits")
                + "\n" + credit;
        final Dialog dialog = panel(row.optString("event"), description);
final Button options = button(word("Ver opciones de canales",
        "Ver op\u00e7\u00f5es de canais", "View channel options"), "details:channels", true);
choices(dialog).addView(options, new LinearLayout.LayoutParams(-1, px(60)));
options.setOnClickListener(new View.OnClickListener() {
@Override public void onClick(View ignored) {
// The details panel is dismissed before channels opens its picker or panel.
dialog.dismiss();
channels(row, source);
}
});
closeButton(dialog);
    showPanel(dialog);
}

void closeButton(final Dialog dialog) {
// The Back button only dismisses the dialog, which makes showPanel's dismiss listener post an
// update.
final Button b = button(word("Volver", "Voltar", "Back"), "panel:back", false);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, px(52));
p.topMargin = px(12);
            choices(dialog).addView(b, p);
b.setOnClickListener(new View.OnClickListener() {
@Override public void onClick(View ignored) { dialog.dismiss(); }
});
}

void statePicker() {
final Dialog dialog = panel(word("Estado del evento", "Estado do evento", "Event status"), "");
// All plus three state values are offered, and the one matching the current eventFilter is shown
// selected.
String[] values = new String[] {"", "Ahora en directo", "Pr\u00f3ximamente", "Finalizado"};
for (final String value : values) {
final Button b = button(value.isEmpty() ? word("Todos", "Todos", "All") : value,
        "state:" + value, value.equals(str(get(screen, "eventFilter"))));
LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, px(56));
p.bottomMargin = px(10);
choices(dialog).addView(b, p);
b.setOnClickListener(new View.OnClickListener() {
@Override public void onClick(View ignored) {
set(screen, "eventFilter", value);
set(screen, "page", 0);
// After the filter and page are written, dismissing posts an update, and redraw asks the screen to
// render again.
dialog.dismiss();
redraw();
}
});
}
closeButton(dialog);
    showPanel(dialog);
}

        // Links D-pad focus between neighbours within a row and the nearest column of adjacent rows.
        void wire() {
// Left and right clamp at the ends, so the first and last views point at themselves. Up and down
// keep the column index, clamped to the shorter row, so with seven chips above three buttons, chip
// 5 goes down to button 2. An empty neighbouring row gets no link, so focus is not routed across
// it.
for (int r = 0; r < rows.size(); r++) {
ArrayList<View> column = rows.get(r);
for (int c = 0; c < column.size(); c++) {
View current = column.get(c);
current.setNextFocusLeftId(column.get(Math.max(0, c - 1)).getId());
                    current.setNextFocusRightId(column.get(Math.min(column.size() - 1, c + 1)).getId());
if (r > 0 && !rows.get(r - 1).isEmpty()) {
current.setNextFocusUpId(rows.get(r - 1).get(Math.min(c,
        rows.get(r - 1).size() - 1)).getId());
}
if (r + 1 < rows.size() && !rows.get(r + 1).isEmpty()) {
current.setNextFocusDownId(rows.get(r + 1).get(Math.min(c,
        rows.get(r + 1).size() - 1)).getId());
                }
            }
}
        }

        void hero(JSONObject sourceRow) {
    LargeGuideLayout.hero(this, sourceRow);
        }

@Override public void onWindowFocusChanged(boolean focused) {
super.onWindowFocusChanged(focused);
// On regaining window focus the screen re-checks the day and, unless it is closed or busy, reloads
// when its last poll is at least 30 s old.
if (focused) {
SportsGuide.Screen sportsScreen = (SportsGuide.Screen) screen;
sportsScreen.checkDay();
if (!sportsScreen.closed && !sportsScreen.busy
       && SystemClock.elapsedRealtime() - sportsScreen.lastPoll >= 30000L) {
    sportsScreen.load(true);
}
}
}


void photo(FrameLayout frame, JSONObject sourceRow, boolean hero) {
// LiveGuide197 prepares the row for the selected day, the art goes into the frame that
// EventCaption.artwork returns, and the caption is attached to the outer frame afterwards.
LiveGuide197.prepare(frame.getContext(), sourceRow, str(get(screen, "selected")));
photoLegacy217(EventCaption.artwork(frame), sourceRow, hero);
            EventCaption.attach(frame, sourceRow, hero, GOLD);
}

void photoLegacy217(FrameLayout frame, JSONObject sourceRow, boolean hero) {
// LocalBoards206 can claim the frame; otherwise the layered artwork is built and EventStyle204 is
// applied on top.
if (LocalBoards206.bind(frame, sourceRow, hero)) return;
            photoLegacy198(frame, sourceRow, hero);
            EventStyle204.apply(frame, sourceRow, hero);
        }

void rail(List<JSONObject> source, int page) {
    LargeGuideLayout.rail(this, source, page);
        }

    }
}
