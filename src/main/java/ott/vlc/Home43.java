/*
 * Builds a home screen over an existing view group: bind hides the group's children and adds one
 * tagged Home43 that lays out a hero, three navigation tiles and a three-slot continue-watching
 * row. Each view positioned through place is recorded with its coordinates on a 1920x1080 design,
 * and onSizeChanged rescales those views to the real size. The resume row is read off the main
 * thread on a shared single-thread executor and posted back to the main looper. There, a
 * generation counter and the account scope decide whether the result is still wanted. Attach,
 * visibility, preference changes and activity resume all go through refresh, which debounces them
 * into one load.
 */
package ott.vlc;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mdprime.ottgold.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Home43 extends FrameLayout {
    static final String TAG = "ott43_home";
    /**
     * Shared by every instance, so loads from several homes run one at a time in submission order.
     */
    static final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Activity host;
    final ViewGroup old;
    final View hero;
    final FrameLayout history;
    final TextView empty;
    final SharedPreferences.OnSharedPreferenceChangeListener changed;
    /**
     * Each view positioned in design pixels, in creation order; onSizeChanged walks this list to
     * rescale them.
     */
    final ArrayList<Placed> placed = new ArrayList<Placed>();
    /**
     * Resume tiles of the current row, rebuilt by renderHistory and used to chain left and right
     * focus.
     */
    final ArrayList<View> tiles = new ArrayList<View>();
    String scope;
    /**
     * Incremented by each load and on detach; a load's result is applied only if its ticket still
     * matches.
     */
    int generation;
    boolean alive = true;
    /**
     * True while a debounced load is queued, so refresh posts at most one at a time.
     */
    boolean scheduled;
    /**
     * Pending records from the last accepted load, at most three; an empty list shows the
     * placeholder text.
     */
    ArrayList<Progress> records = new ArrayList<Progress>();

    Home43(Activity a, ViewGroup o) {
        super(a);
        host = a;
        old = o;
        setClipChildren(false);
        setBackgroundColor(0xFF161616);
        ImageView bg = new ImageView(a);
        bg.setScaleType(ImageView.ScaleType.FIT_XY);
        bg.setImageResource(a.getResources().getIdentifier("ott43_home_art", "drawable", a.getPackageName()));
        // The art view is not placed; HomeArt.size finds it by this tag and sizes it on each size
        // change.
        bg.setTag("ott74_home_art");
        addView(bg, new LayoutParams(-1, -1));
        // Arguments after the text are font px, color, then x, y, width and height on the
        // 1920x1080 design.
        text(words("BIENVENIDO A OTT", "BEM-VINDO AO OTT", "WELCOME TO OTT"), 26, 0xFFE7BD69, 70, 143, 900, 42, false);
        text(words("Tu entretenimiento,", "Seu entretenimento,", "Your entertainment,"), 64, 0xFFFFFFFF, 66, 198, 1020, 88, true);
        text(words("a tu manera.", "do seu jeito.", "your way."), 64, 0xFFE7BD69, 66, 288, 900, 88, true);
        text(words("Televisión, películas y series en un solo lugar.",
                "TV, filmes e séries em um só lugar.", "TV, movies and series in one place."),
                28, 0xFFE7DFD0, 70, 385, 1050, 50, false);
        TextView play = text("▶  " + words("Ver televisión", "Ver televisão", "Watch television"), 34, 0xFF443722, 70, 448, 380, 83, true);
        play.setGravity(Gravity.CENTER);
        hero = play;
        play.setId(id(a, "ott43_hero"));
        // focusable applies the light hero styling; the next three lines then take focus and
        // clicks away again, so this view itself neither takes focus nor handles clicks.
        focusable(play, true);
        play.setClickable(false);
        play.setFocusable(false);
        play.setFocusableInTouchMode(false);
        HomeHero111.install(play);
        FrameLayout live = tile(words("TV en directo", "TV ao vivo", "Live TV"),
                words("Explora tus canales", "Explore seus canais", "Explore your channels"),
                48, 564, id(a, "ott43_live"), "live");
        tile(words("Cine y series", "Filmes e séries", "Movies & series"),
                words("Tu próxima historia", "Sua próxima história", "Your next story"),
                665, 564, id(a, "ott43_cinema"), "cinema");
        tile(words("Favoritos", "Favoritos", "Favorites"),
                words("Todo lo que te gusta", "Tudo o que você gosta", "Everything you love"),
                1281, 564, id(a, "ott43_favorites"), "favorites");
        TextView badge = new TextView(a);
        badge.setText(words("● EN DIRECTO", "● AO VIVO", "● LIVE"));
        badge.setTextColor(0xFFFFFFFF);
        badge.setGravity(Gravity.CENTER);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22);
        badge.setTypeface(null, Typeface.BOLD);
        badge.setBackgroundDrawable(round(0xFFD51D34, 0, 0, 12));
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(178, 39);
        badgeParams.leftMargin = 23;
        badgeParams.topMargin = 20;
        live.addView(badge, badgeParams);
        live.setTag(new Object[] {"live", badge});
        text(words("Continuar viendo", "Continuar assistindo", "Continue watching"),
                34, 0xFFFFFFFF, 52, 787, 850, 54, true).setTag("ott69_retired_resume");
        TextView allview = text(words("Ver todo  ›", "Ver tudo  ›", "View all  ›"),
                26, 0xFFE7BD69, 1625, 788, 245, 50, false);
        allview.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        focusable(allview, false);
        allview.setId(id(a, "ott43_all"));
        allview.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Resume.shelf(a);
            }
        });
        // Placed with font 0 and skipped by scaleTile; its children are rebuilt at the current
        // scale by renderHistory instead.
        history = new FrameLayout(a);
        history.setBackgroundColor(0xFF161616);
        place(history, 48, 828, 1824, 198, 0);
        empty = new TextView(a);
        empty.setGravity(Gravity.CENTER);
        empty.setText(words("Aquí aparecerán las películas y series que empieces a ver.", "Os filmes e séries que você começar aparecerão aqui.", "Movies and series you start will appear here."));
        empty.setTextColor(0xFFE7DFD0);
        empty.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28);
        empty.setBackgroundDrawable(round(0xFF191919, 0xFF352C21, 1, 18));
        history.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        TextView note = text("by sample studio", 18, 0xFFB38E5E, 560, 1043, 800, 29, false);
        note.setGravity(Gravity.CENTER);
        note.setVisibility(GONE);
        ResumeMenu48.trim(this, history);
        HomeCards96.install(this);
        // Any change in the resume preferences, whatever the key, triggers a debounced reload; it
        // is registered only while attached.
        changed = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override public void onSharedPreferenceChanged(SharedPreferences p, String key) {
                refresh();
            }
        };
        AccountUi190.home(this);
        HomeCarouselTrial.install(this);
    }

    /**
     * Walks base contexts until an Activity is found; returns null when the chain ends in a
     * non-Activity context, such as the application context.
     */
    static Activity activity(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    static int id(Context c, String name) {
        return c.getResources().getIdentifier(name, "id", c.getPackageName());
    }

    /**
     * Chooses by the default locale's language code: "pt" gives Portuguese, "en" English, and any
     * other code, for example "fr", falls back to Spanish.
     */
    static String words(String es, String pt, String en) {
        String language = Locale.getDefault().getLanguage();
        return "pt".equals(language) ? pt : "en".equals(language) ? en : es;
    }

    /**
     * Runs once per root: a second call finds the tagged home and returns. Old children are hidden
     * and made unfocusable rather than removed, so they stay in the hierarchy under the home.
     */
    public static void bind(View root) {
        if (!(root instanceof ViewGroup) || root.findViewWithTag(TAG) != null) {
            return;
        }
        Activity a = activity(root.getContext());
        if (a == null) {
            return;
        }
        ViewGroup old = (ViewGroup) root;
        for (int i = 0; i < old.getChildCount(); i++) {
            View child = old.getChildAt(i);
            child.setVisibility(GONE);
            child.setFocusable(false);
        }
        Home43 home = new Home43(a, old);
        home.setTag(TAG);
        old.addView(home, new ViewGroup.LayoutParams(-1, -1));
        TopNav43.install(a);
    }

    /**
     * Records px as the font so onSizeChanged can rescale this text; a single line with an
     * ellipsis keeps long translations inside the design box.
     */
    TextView text(String value, int px, int color, int x, int y, int w, int h, boolean bold) {
        TextView view = new TextView(host);
        view.setText(value);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) {
            view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        }
        place(view, x, y, w, h, px);
        return view;
    }

    /**
     * Initial params use design pixels with no margins; the real position comes from the first
     * onSizeChanged. A nonzero font marks v as a TextView whose size gets rescaled.
     */
    void place(View v, int x, int y, int w, int h, int font) {
        placed.add(new Placed(v, x, y, w, h, font));
        addView(v, new FrameLayout.LayoutParams(w, h));
    }

    /**
     * A width of 0 skips the stroke, so edge is then ignored.
     */
    static GradientDrawable round(int fill, int edge, int width, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(radius);
        if (width > 0) {
            d.setStroke(width, edge);
        }
        return d;
    }

    /**
     * FrameLayouts draw the border as a foreground so child images cannot cover it; other views
     * carry it in the background. Focus widens the border from 1 to 4 px and turns it gold.
     */
    static void focusable(View v, boolean hero) {
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.setClickable(true);
        v.setBackgroundDrawable(round(hero ? 0xFFF5FBFF : 0x2205162B, 0xFF483A29, 1, 18));
        if (v instanceof FrameLayout) {
            ((FrameLayout) v).setForeground(round(0, 0xFF483A29, 1, 18));
        }
        v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean focused) {
                if (view instanceof FrameLayout) {
                    ((FrameLayout) view).setForeground(round(0, focused ? 0xFFE7BD69 : 0xFF483A29, focused ? 4 : 1, 18));
                } else {
                    view.setBackgroundDrawable(round(hero ? 0xFFF5FBFF : 0x33021121, focused ? 0xFFE7BD69 : 0xFF483A29, focused ? 4 : 1, 18));
                }
            }
        });
    }

    /**
     * Clicks go by target: "favorites" opens favorites, "cinema" navigates to R.id.rb_vod, and any
     * other target, here "live", to R.id.rb_menu.
     */
    FrameLayout tile(String title, String subtitle, int x, int y, int id, final String target) {
        FrameLayout tile = new FrameLayout(host);
        tile.setId(id);
        focusable(tile, false);
        place(tile, x, y, 595, 457, 0);
        LinearLayout info = new LinearLayout(host);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(28, 0, 20, 16);
        info.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00020C20, 0xE6161616}));
        tile.addView(info, new FrameLayout.LayoutParams(-1, 112, Gravity.BOTTOM));
        TextView name = new TextView(host);
        name.setText(title);
        name.setSingleLine(true);
        name.setTextColor(0xFFFFFFFF);
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36);
        name.setTypeface(null, Typeface.BOLD);
        info.addView(name);
        TextView line = new TextView(host);
        line.setText(subtitle);
        line.setSingleLine(true);
        line.setTextColor(0xFFE7DFD0);
        line.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27);
        info.addView(line);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if ("favorites".equals(target)) {
                    TopNav43.favorites(host);
                } else {
                    TopNav43.go(host, "cinema".equals(target) ? R.id.rb_vod : R.id.rb_menu);
                }
            }
        });
        return tile;
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        HomeArt.size(this, w, h);
        if (w <= 0 || h <= 0) {
            return;
        }
        // Positions are given for a 1920x1080 design and scaled to the real size.
        float sx = w / 1920f;
        float sy = h / 1080f;
        // Fonts use the smaller factor so text fits both ways when the aspect ratio is not 16:9.
        // At 1280x720 both factors are 0.6667: the cinema tile at 665,564 sized 595x457 becomes
        // 443,376 sized 397x305, and a 64 px font becomes about 42.7 px.
        float scale = Math.min(sx, sy);
        for (Placed p : placed) {
            // Math.max keeps each view at least one pixel wide and high on tiny sizes.
            FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(Math.max(1, Math.round(p.w * sx)), Math.max(1, Math.round(p.h * sy)));
            p2.leftMargin = Math.round(p.x * sx);
            p2.topMargin = Math.round(p.y * sy);
            p.view.setLayoutParams(p2);
            if (p.font > 0) {
                ((TextView) p.view).setTextSize(TypedValue.COMPLEX_UNIT_PX, p.font * scale);
            } else if (p.view instanceof FrameLayout && p.view != history) {
                // Navigation tiles hold design-sized inner parts, so scaleTile resizes them;
                // history is skipped because renderHistory rebuilds its content at the new scale.
                scaleTile((FrameLayout) p.view, scale);
            }
        }
        // history's width changes once its new params are laid out, so the resume row is rebuilt
        // after that layout.
        post(new Runnable() {
            @Override public void run() {
                renderHistory();
            }
        });
    }

    /**
     * Identifies parts by type: the LinearLayout is the bottom info band with the title first and
     * the subtitle second, and a TextView child is the badge, which only the live tile has.
     */
    void scaleTile(FrameLayout view, float scale) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout info = (LinearLayout) child;
                info.setPadding(Math.round(28 * scale), 0, Math.round(20 * scale), Math.round(16 * scale));
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) info.getLayoutParams();
                p.height = Math.round(112 * scale);
                info.setLayoutParams(p);
                for (int j = 0; j < info.getChildCount(); j++) {
                    ((TextView) info.getChildAt(j)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (j == 0 ? 36 : 27) * scale);
                }
            } else if (child instanceof TextView) {
                TextView badge = (TextView) child;
                badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22 * scale);
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) badge.getLayoutParams();
                p.width = Math.round(178 * scale);
                p.height = Math.round(39 * scale);
                p.leftMargin = Math.round(23 * scale);
                p.topMargin = Math.round(20 * scale);
                badge.setLayoutParams(p);
            }
        }
    }

    /**
     * Reads the account scope and takes a new ticket on the main thread, then filters on the
     * worker. The WeakReference lets a detached home be collected while its task is still queued.
     */
    void load() {
        AccountUi190.home(this);
        final String account = Resume.scope();
        scope = account;
        final int ticket = ++generation;
        final WeakReference<Home43> weak = new WeakReference<Home43>(this);
        final Context app = host.getApplicationContext();
        worker.execute(new Runnable() {
            @Override public void run() {
                ArrayList<Progress> mine = new ArrayList<Progress>();
                try {
                    // A null scope loads nothing, which renders the empty message.
                    if (account != null) {
                        for (Progress p : Resume.all(app, account)) {
                            if (p.pending()) {
                                mine.add(p);
                                // Records are taken in the order Resume.all returns them; the row
                                // has three slots.
                                if (mine.size() == 3) {
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                final ArrayList<Progress> loaded = mine;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        Home43 home = weak.get();
                        // Results of an outdated load or of another account are dropped.
                        if (home != null && home.alive && !home.host.isFinishing() && home.generation == ticket && ObjectsCompat.same(account, Resume.scope())) {
                            home.records = loaded;
                            home.renderHistory();
                        }
                    }
                });
            }
        });
    }

    /**
     * Needs a laid-out width; without one it returns, and the call posted from onSizeChanged
     * repeats it later. Each call rebuilds the whole row from records.
     */
    void renderHistory() {
        if (history == null || history.getWidth() == 0) {
            return;
        }
        history.removeAllViews();
        tiles.clear();
        float scale = Math.min(getWidth() / 1920f, getHeight() / 1080f);
        if (records.isEmpty()) {
            empty.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28 * scale);
            history.addView(empty, new FrameLayout.LayoutParams(-1, -1));
            return;
        }
        int gap = Math.round(20 * scale);
        // Always divides into three slots, even for fewer records. At 1920 wide, history is 1824
        // px and the gap is 20, so each tile is 594 px at left margins 0, 614 and 1228.
        int width = (history.getWidth() - gap * 2) / 3;
        for (int i = 0; i < records.size(); i++) {
            final Progress p = records.get(i);
            FrameLayout tile = new FrameLayout(host);
            tile.setId(id(host, "ott43_resume_" + i));
            focusable(tile, false);
            GradientDrawable dark = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[] {0xFF382E22, 0xFF171717});
            dark.setCornerRadius(18 * scale);
            tile.setBackgroundDrawable(dark);
            FrameLayout.LayoutParams row = new FrameLayout.LayoutParams(width, -1);
            row.leftMargin = i * (width + gap);
            history.addView(tile, row);
            tiles.add(tile);
            ImageView image = new ImageView(host);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            tile.addView(image, new FrameLayout.LayoutParams(-1, -1));
            Posters43.show(image, p.chid);
            View shade = new View(host);
            shade.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {0x33020E21, 0xE6161616}));
            tile.addView(shade, new FrameLayout.LayoutParams(-1, -1));
            TextView title = new TextView(host);
            title.setText(p.title());
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setTextColor(0xFFFFFFFF);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27 * scale);
            title.setTypeface(null, Typeface.BOLD);
            FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-1, Math.round(85 * scale));
            titleParams.leftMargin = Math.round(25 * scale);
            titleParams.rightMargin = Math.round(20 * scale);
            titleParams.topMargin = Math.round(35 * scale);
            tile.addView(title, titleParams);
            TextView time = new TextView(host);
            time.setText("▶  " + Progress.clock(p.position) +
                    (p.duration > 0 ? " / " + Progress.clock(p.duration) : ""));
            time.setTextColor(0xFFE7DFD0);
            time.setTextSize(TypedValue.COMPLEX_UNIT_PX, 21 * scale);
            FrameLayout.LayoutParams timeParams = new FrameLayout.LayoutParams(-1, Math.round(34 * scale));
            timeParams.leftMargin = Math.round(25 * scale);
            timeParams.bottomMargin = Math.round(37 * scale);
            timeParams.gravity = Gravity.BOTTOM;
            tile.addView(time, timeParams);
            ProgressBar bar = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(1000);
            // Progress is per mille, capped at 1000: position 30 of duration 120 gives 250. A
            // duration of 0 leaves the bar empty and drops the total from the time label.
            bar.setProgress(p.duration > 0 ? (int) Math.min(1000L, p.position * 1000L / p.duration) : 0);
            bar.setProgressDrawable(progressDrawable());
            FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(-1, Math.max(3, Math.round(8 * scale)), Gravity.BOTTOM);
            barParams.leftMargin = Math.round(25 * scale);
            barParams.rightMargin = Math.round(25 * scale);
            barParams.bottomMargin = Math.round(20 * scale);
            tile.addView(bar, barParams);
            tile.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Resume.shelfChoice(host, p);
                }
            });
            // Up goes to the live tile; down points back to the tile itself so focus stays in the
            // row.
            tile.setNextFocusUpId(id(host, "ott43_live") + 0);
            tile.setNextFocusDownId(tile.getId());
        }
        // Left and right are clamped, so the first and last tiles point to themselves at the ends
        // of the row.
        for (int i = 0; i < tiles.size(); i++) {
            tiles.get(i).setNextFocusLeftId(tiles.get(Math.max(0, i - 1)).getId());
            tiles.get(i).setNextFocusRightId(tiles.get(Math.min(tiles.size() - 1, i + 1)).getId());
        }
        View all = findViewById(id(host, "ott43_all"));
        if (all != null) {
            // tiles has at least one entry here because the empty case returned earlier.
            all.setNextFocusDownId(tiles.get(0).getId());
        }
    }

    /**
     * The layer ids let ProgressBar find its track and the clip layer it scales by level, which
     * fills gold from the left.
     */
    Drawable progressDrawable() {
        GradientDrawable track = round(0xFF3B3124, 0, 0, 4);
        GradientDrawable fill = round(0xFFE7BD69, 0, 0, 4);
        ClipDrawable clip = new ClipDrawable(fill, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        LayerDrawable drawable = new LayerDrawable(new Drawable[] {track, clip});
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.progress);
        return drawable;
    }

    /**
     * Registers the listener and refreshes each time the view joins a window, pairing with the
     * unregister on detach.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        alive = true;
        Resume.prefs(host).registerOnSharedPreferenceChangeListener(changed);
        refresh();
    }

    @Override protected void onDetachedFromWindow() {
        alive = false;
        scheduled = false;
        // Bumping the generation makes loads still running when the view leaves the window drop
        // their results.
        generation++;
        Resume.prefs(host).unregisterOnSharedPreferenceChangeListener(changed);
        super.onDetachedFromWindow();
    }

    @Override protected void onVisibilityChanged(View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        // history is null for calls that arrive before the constructor has assigned it.
        if (history != null && visibility == VISIBLE) {
            refresh();
        }
    }

    /**
     * Finds the home in this activity's window by tag and refreshes it; does nothing when no home
     * was bound.
     */
    public static void resumed(Activity a) {
        View view = a.getWindow().getDecorView().findViewWithTag(TAG);
        if (view instanceof Home43) {
            ((Home43) view).refresh();
        }
    }

    @Override protected void onMeasure(int w, int h) {
        int width = MeasureSpec.getSize(w);
        int height = MeasureSpec.getSize(h);
        HomeCards96.measure(this, width, height);
        HomeHero111.measure(this, width, height);
        super.onMeasure(w, h);
    }

    /**
     * Debounces: calls within 120 ms of the first collapse into one load, and nothing is queued
     * while alive is false. The runnable clears scheduled before loading, so a later call can
     * queue again.
     */
    void refresh() {
        if (alive && !scheduled) {
            scheduled = true;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() {
                    scheduled = false;
                    load();
                }
            }, 120);
        }
    }

    /**
     * Null-safe equality; two nulls count as the same scope, so a load made with no account still
     * applies while the scope stays null.
     */
    static final class ObjectsCompat {
        static boolean same(Object a, Object b) {
            return a == b || a != null && a.equals(b);
        }
    }

    /**
     * Design-space rectangle of a placed view; font is the design text size in px, or 0 for views
     * whose text is not rescaled here.
     */
    static final class Placed {
        final View view;
        final int x, y, w, h, font;

        Placed(View v, int x, int y, int w, int h, int font) {
            view = v;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.font = font;
        }
    }
}
