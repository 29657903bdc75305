package ott.vlc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The sports guide: a full-screen dialog over the activity. The schedule comes through SportsNet,
 * Sports144 draws it into Screen.root, and a chosen channel is played by the host's live list
 * with GuidePlayback109 armed, so a failed start comes back here.
 */
public final class SportsGuide {
    static final Handler main = new Handler(Looper.getMainLooper());
    /** Single thread, so schedule downloads run one at a time. */
    static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** One screen per activity, held by weak keys. */
    static final WeakHashMap<Activity, Screen> screens = new WeakHashMap<Activity, Screen>();

    private SportsGuide() {}

    public interface Pick { void select(int position); }

    /** Opens a fresh guide; a press while this activity's guide is showing does nothing. */
    public static void show(Activity activity, View opener) {
        open(activity, opener, false);
    }

    /**
     * Stops what the activity is playing and shows the guide. With resume, the activity's last
     * screen is shown again with its day, sport, filter and page.
     */
    static Screen open(Activity activity, View opener, boolean resume) {
        if (activity == null || activity.isFinishing()) return null;
        Screen current = screens.get(activity);
        if (current != null && !current.closed && current.dialog.isShowing()) return current;
        GuideEntry188.enter(activity);
        Screen screen = resume && current != null ? current : new Screen(activity, opener);
        screens.put(activity, screen);
        screen.open();
        return screen;
    }

    /** Runs on every TopNav43.install: the bar item tagged ott77_guide opens the guide. */
    public static void bind(final Activity activity) {
        View item = TopNav43.named(activity, "ott77_guide");
        if (item == null) return;
        item.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { show(activity, view); }
        });
    }

    public static void destroy(Activity activity) {
        Screen screen = screens.remove(activity);
        if (screen != null) screen.close();
    }

    /**
     * A channel started from the guide did not play: the guide comes back where it was, with the
     * failure in its status line.
     */
    public static void playbackFailed(Activity activity) {
        Screen screen = open(activity, null, true);
        if (screen != null) screen.failed();
    }

    /** A new focusable button background on every call. */
    public static Drawable background() {
        return Skin117.background();
    }

    public static Drawable plain(int fill, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(radius);
        d.setStroke(2, stroke);
        return d;
    }

    /** Portuguese or English by the device language, Spanish otherwise. */
    public static String words(String es, String pt, String en) {
        String l = Locale.getDefault().getLanguage();
        return "pt".equals(l) ? pt : "en".equals(l) ? en : es;
    }

    /**
     * Guide state. Sports144 and ReplayGuide232 read and write these fields and call these methods
     * by name on this class, so they must stay declared here.
     */
    public static final class Screen {
        final Activity a;
        /** The same activity under the name GoldMenu140.watch reads. */
        final Activity activity;
        final View opener;
        final LinearLayout root;
        final ScrollView scroll;
        final Dialog dialog;
        final TextView status;
        Dialog picker;
        boolean closed, busy;
        /** elapsedRealtime of the last schedule request. */
        long lastPoll;
        /** Madrid day (yyyy-MM-dd) to event rows; null until the first delivery. */
        JSONObject editions;
        /** Team name to crest file or URL (ClubCrests147). */
        JSONObject teams;
        /** The shown day, yyyy-MM-dd. */
        String selected;
        /** Sport group, "" for all; state label, "" for all. */
        String sport = "", eventFilter = "";
        /** Key of the last render; cleared to force the next one. */
        String rendered = "";
        String guideMessage = "";
        int page;
        LoadingNotice133 loadingNotice;
        /** The last channel handed to the player, named again if it fails. */
        String playing = "";

        Screen(Activity activity, View opener) {
            a = activity;
            this.activity = activity;
            this.opener = opener;
            selected = SportsData.day(System.currentTimeMillis(), 0);
            guideMessage = words("Cargando la gu\u00eda deportiva\u2026", "A carregar o guia desportivo\u2026",
                    "Loading the sports guide\u2026");
            dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Sports144.BG);
            status = new TextView(activity);
            status.setTextColor(Sports144.MUTED);
            status.setPadding(dp(24), dp(12), dp(24), dp(12));
            root.addView(status, new LinearLayout.LayoutParams(-1, -2));
            scroll = new ScrollView(activity);
            root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
            dialog.setContentView(root, new ViewGroup.LayoutParams(-1, -1));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface ignored) {
                    closed = true;
                    if (picker != null && picker.isShowing()) picker.dismiss();
                    if (opener != null && !a.isFinishing()) opener.requestFocus();
                }
            });
        }

        void open() {
            closed = false;
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawable(new ColorDrawable(Sports144.BG));
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
            GoldMenu140.watch(this, "ott77_guide");
            Sports144.install(this);
            rendered = "";
            render(guideMessage);
            if (editions == null) load(false);
        }

        /**
         * The first load shows the saved or bundled schedule at once, then asks the network. A
         * load already running is not repeated.
         */
        void load(final boolean force) {
            if (closed || busy) return;
            busy = true;
            lastPoll = SystemClock.elapsedRealtime();
            GuideLoading135.begin(this);
            final Context app = a.getApplicationContext();
            final boolean saved = editions == null;
            final boolean freshTeams = force || teams == null;
            worker.execute(new Runnable() {
                @Override public void run() {
                    if (saved) {
                        JSONObject schedule = null;
                        try { schedule = SportsData.editions(SportsNet.local(app, "schedule")); } catch (Exception ignored) {}
                        final JSONObject scheduleCopy = schedule;
                        final JSONObject crests = SportsNet.teams(app, false);
                        main.post(new Runnable() {
                            @Override public void run() { deliver(scheduleCopy, crests, null, false); }
                        });
                    }
                    JSONObject schedule = null;
                    try { schedule = SportsNet.fetch(app); }
                    catch (Exception failed) { Diagnostics134.event("GUIDE77_FETCH_FAIL"); }
                    final JSONObject scheduleCopy = schedule;
                    final JSONObject crests = SportsNet.teams(app, freshTeams);
                    main.post(new Runnable() {
                        @Override public void run() {
                            String message = scheduleCopy != null
                                    ? words("Gu\u00eda actualizada a las ", "Guia atualizado \u00e0s ", "Guide updated at ")
                                            + new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date())
                                    : editions != null && editions.length() > 0
                                    ? words("Sin conexi\u00f3n: se muestra la \u00faltima gu\u00eda guardada.",
                                            "Sem liga\u00e7\u00e3o: mostra-se o \u00faltimo guia guardado.",
                                            "Offline: showing the last saved guide.")
                                    : words("No se pudo cargar la gu\u00eda. Pulsa Actualizar para reintentarlo.",
                                            "N\u00e3o foi poss\u00edvel carregar o guia. Prima Atualizar para tentar novamente.",
                                            "The guide could not be loaded. Press Refresh to try again.");
                            deliver(scheduleCopy, crests, message, true);
                        }
                    });
                }
            });
        }

        /**
         * entered marks the network answer, which ends the load. An earlier saved copy hides the
         * loading notice only when the shown day has events.
         */
        void deliver(JSONObject schedule, JSONObject crests, String message, boolean entered) {
            if (entered) {
                busy = false;
                lastPoll = SystemClock.elapsedRealtime();
            }
            if (closed) return;
            if (schedule != null) editions = schedule;
            else if (entered && editions == null) editions = new JSONObject();
            if (crests != null && (crests.length() > 0 || teams == null)) teams = crests;
            checkDay();
            GuideLoading135.delivered(this, entered);
            rendered = "";
            render(message == null ? guideMessage : message);
        }

        /** Hands the state to Sports144 unless nothing changed since the last render. */
        void render(String message) {
            guideMessage = message == null ? "" : message;
            if (closed) return;
            status.setText(guideMessage);
            String key = selected + "|" + sport + "|" + eventFilter + "|" + page + "|" + guideMessage;
            if (key.equals(rendered) && Sports144.mounted(this)) return;
            rendered = key;
            Sports144.render(this);
        }

        String eventState(JSONObject row) {
            return EventTiming177.state(selected, row, System.currentTimeMillis());
        }

        void close() {
            closed = true;
            Sports144.close(this);
            if (picker != null && picker.isShowing()) picker.dismiss();
            if (dialog.isShowing()) dialog.dismiss();
        }

        /**
         * Plays one announced broadcaster: not loaded yet or not found opens the unavailable panel,
         * one match plays, several open the quality picker.
         */
        void choose(final String channel, final Button source) {
            if (closed) return;
            if (!SportsData.loaded()) {
                unavailable(channel, source, false);
                return;
            }
            final List<SportsData.Option> found = SportsData.options(channel);
            if (found.isEmpty()) {
                unavailable(channel, source, true);
                return;
            }
            if (found.size() == 1) {
                play(found.get(0), channel, source);
                return;
            }
            ArrayList<String> labels = new ArrayList<String>();
            for (SportsData.Option option : found) labels.add(option.name + "\n" + option.folder);
            options(channel, labels, new Pick() {
                @Override public void select(int position) {
                    if (position >= 0 && position < found.size()) play(found.get(position), channel, source);
                }
            });
        }

        void unavailable(String channel, Button source, boolean definitive) {
            if (!Sports144.channelUnavailable(this, channel, source, definitive)) {
                render(GuideChannel155.message(channel, definitive, Locale.getDefault().getLanguage()).replace('\n', ' '));
            }
        }

        /**
         * Arms GuidePlayback109 and plays the channel through the host's live list. The guide stays
         * under the VLC player; for the host's own player it steps aside.
         */
        void play(SportsData.Option option, String channel, Button source) {
            try {
                Object fragment = a.getClass().getField("menuFragment").get(a);
                Method start = fragment.getClass().getMethod("playChannel",
                        Class.forName("org.welbenix.android.beans.ChannelBean"));
                playing = option.name;
                GuidePlayback109.arm(a, option.channel);
                if (!Bridge.enabled(a)) close();
                start.invoke(fragment, option.channel);
            } catch (Exception failed) {
                Diagnostics134.event("GUIDE77_PLAY_FAIL");
                GuidePlayback109.cancel(a);
                if (closed) SportsGuide.open(a, opener, true);
                unavailable(channel, source, false);
            }
        }

        void failed() {
            Sports144.Ui ui = Sports144.ui(this);
            if (ui != null) ui.resolvingUntil = 0L;
            String name = playing.isEmpty() ? words("el canal", "o canal", "the channel") : playing;
            render(words("No se pudo reproducir " + name + ". Elige otra opci\u00f3n o vuelve a intentarlo.",
                    "N\u00e3o foi poss\u00edvel reproduzir " + name + ". Escolha outra op\u00e7\u00e3o ou tente novamente.",
                    "Could not play " + name + ". Choose another option or try again."));
        }

        /** The channel picker: one row per label, "name\nfolder". */
        void options(String title, ArrayList<String> labels, Pick pick) {
            list(words("REPRODUCIR CANAL", "REPRODUZIR CANAL", "PLAY CHANNEL"), title,
                    words("Elige la calidad que quieres ver", "Escolha a qualidade que pretende ver",
                            "Choose your playback quality"),
                    words("Carpeta: ", "Pasta: ", "Folder: "), labels, 0, pick,
                    words("\u2191 \u2193 Elegir   \u00b7   OK Reproducir   \u00b7   Atr\u00e1s Cancelar",
                            "\u2191 \u2193 Escolher   \u00b7   OK Reproduzir   \u00b7   Voltar Cancelar",
                            "\u2191 \u2193 Choose   \u00b7   OK Play   \u00b7   Back Cancel"));
        }

        /** Day picker: today and the later days the schedule holds, at most 14. */
        void dates() {
            String today = SportsData.day(System.currentTimeMillis(), 0);
            TreeSet<String> set = new TreeSet<String>();
            set.add(today);
            if (editions != null) for (Iterator<String> keys = editions.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (key.compareTo(today) >= 0) set.add(key);
            }
            final ArrayList<String> days = new ArrayList<String>();
            for (String day : set) if (days.size() < 14) days.add(day);
            ArrayList<String> labels = new ArrayList<String>();
            for (String day : days) labels.add(dateLabel(day) + "\n" + longDate(day));
            list(words("FECHA", "DATA", "DATE"), words("Elige el d\u00eda", "Escolha o dia", "Choose the day"), "",
                    "", labels, Math.max(0, days.indexOf(selected)), new Pick() {
                        @Override public void select(int position) {
                            if (position < 0 || position >= days.size()) return;
                            selected = days.get(position);
                            page = 0;
                            rendered = "";
                            render(guideMessage);
                        }
                    }, words("\u2191 \u2193 Elegir   \u00b7   OK Ver   \u00b7   Atr\u00e1s Cancelar",
                            "\u2191 \u2193 Escolher   \u00b7   OK Ver   \u00b7   Voltar Cancelar",
                            "\u2191 \u2193 Choose   \u00b7   OK View   \u00b7   Back Cancel"));
        }

        /** "Hoy", "Mañana", "Ayer", else a short weekday and date in Madrid time. */
        String dateLabel(String day) {
            long now = System.currentTimeMillis();
            if (day == null) return "";
            if (day.equals(SportsData.day(now, 0))) return words("Hoy", "Hoje", "Today");
            if (day.equals(SportsData.day(now, 1))) return words("Ma\u00f1ana", "Amanh\u00e3", "Tomorrow");
            if (day.equals(SportsData.day(now, -1))) return words("Ayer", "Ontem", "Yesterday");
            Date date = parse(day);
            if (date == null) return day;
            SimpleDateFormat format = new SimpleDateFormat("EEE d/MM", Locale.getDefault());
            format.setTimeZone(SportsData.MADRID);
            return format.format(date);
        }

        String longDate(String day) {
            Date date = parse(day);
            if (date == null) return day;
            DateFormat format = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
            format.setTimeZone(SportsData.MADRID);
            return format.format(date);
        }

        static Date parse(String day) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
                format.setLenient(false);
                format.setTimeZone(SportsData.MADRID);
                // Noon keeps the date clear of daylight-saving changes.
                return format.parse(day + " 12:00");
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Day rollover: once the shown day has passed in Madrid, the guide moves to today and back
         * to the first page.
         */
        void checkDay() {
            String today = SportsData.day(System.currentTimeMillis(), 0);
            if (selected != null && selected.compareTo(today) >= 0) return;
            selected = today;
            page = 0;
            rendered = "";
            render(guideMessage);
        }

        int dp(int value) {
            return Math.round(value * a.getResources().getDisplayMetrics().density);
        }

        /** Sizes follow Sports144: 1920x1080 design units, never under 1 px. */
        int px(float value) {
            float scale = Math.min(a.getResources().getDisplayMetrics().widthPixels / 1920f,
                    a.getResources().getDisplayMetrics().heightPixels / 1080f);
            return Math.max(1, Math.round(value * scale));
        }

        TextView text(String value, float size, int color) {
            TextView t = new TextView(a);
            t.setText(value);
            t.setTextColor(color);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size));
            t.setIncludeFontPadding(false);
            return t;
        }

        /**
         * A list dialog kept in picker, so Sports144 does not rebuild behind it. A label's second
         * line is shown after prefix. Choosing dismisses the dialog before pick runs; Back only
         * dismisses it. Dismissing asks for a render.
         */
        void list(String over, String heading, String subtitle, String prefix, List<String> labels,
                  int current, final Pick pick, String hint) {
            if (picker != null && picker.isShowing()) picker.dismiss();
            final Dialog d = new Dialog(a);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout content = new LinearLayout(a);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(px(36), px(30), px(36), px(30));
            content.setBackgroundColor(-15657962);
            TextView top = text(over, 22, Sports144.GOLD);
            top.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            content.addView(top);
            TextView title = text(heading, 33, Sports144.WHITE);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setPadding(0, px(10), 0, px(8));
            title.setMaxLines(2);
            content.addView(title);
            if (!subtitle.isEmpty()) {
                TextView sub = text(subtitle, 25, Sports144.MUTED);
                sub.setPadding(0, 0, 0, px(18));
                content.addView(sub);
            }
            ScrollView scroller = new ScrollView(a);
            LinearLayout rows = new LinearLayout(a);
            rows.setOrientation(LinearLayout.VERTICAL);
            scroller.addView(rows, new FrameLayout.LayoutParams(-1, -2));
            View first = null;
            for (int i = 0; i < labels.size(); i++) {
                String[] lines = labels.get(i).split("\n", 2);
                LinearLayout row = new LinearLayout(a);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(px(22), px(8), px(22), px(8));
                row.setFocusable(true);
                row.setClickable(true);
                row.setBackground(background());
                TextView name = text(lines[0], 26, Sports144.WHITE);
                name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                name.setSingleLine(true);
                row.addView(name);
                if (lines.length > 1 && !lines[1].isEmpty()) {
                    TextView second = text(prefix + lines[1], 21, Sports144.MUTED);
                    second.setSingleLine(true);
                    second.setPadding(0, px(6), 0, 0);
                    row.addView(second);
                }
                final int position = i;
                row.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View ignored) {
                        d.dismiss();
                        pick.select(position);
                    }
                });
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, px(lines.length > 1 ? 86 : 60));
                p.bottomMargin = px(10);
                rows.addView(row, p);
                if (i == current || first == null) first = row;
            }
            int height = a.getResources().getDisplayMetrics().heightPixels;
            content.addView(scroller, new LinearLayout.LayoutParams(-1,
                    Math.min(labels.size() * px(96), height * 55 / 100)));
            TextView keys = text(hint, 20, Sports144.MUTED);
            keys.setPadding(0, px(16), 0, 0);
            content.addView(keys);
            d.setContentView(content);
            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface ignored) {
                    root.post(new Runnable() {
                        @Override public void run() {
                            if (closed) return;
                            rendered = "";
                            render(guideMessage);
                        }
                    });
                }
            });
            picker = d;
            d.show();
            Window window = d.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(0));
                window.setLayout(Math.min(a.getResources().getDisplayMetrics().widthPixels - px(80), px(1100)),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // After the window's first layout, which would otherwise give focus to the scroller.
            final View target = first;
            if (target != null) target.post(new Runnable() {
                @Override public void run() { target.requestFocus(); }
            });
        }
    }
}
