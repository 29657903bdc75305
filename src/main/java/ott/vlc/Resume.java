/*
 * Tracks per-user playback positions for on-demand titles, storing each record's json() string in
 * a private SharedPreferences file, and offers to resume them. beforePlay builds a Progress record
 * from the host activity's history item through reflection, merges it with any stored entry, and
 * either starts a Session at once or shows a prompt whose buttons call start, reset, replay or
 * cancel. A Session polls the in-app player every 10 s after a 1.2 s delay; vlcSample feeds it
 * instead when attachIntent has handed playback to another activity. The static sessions and
 * prompts maps hold this state per activity. shelf and shelfChoice list saved entries and reopen
 * one through open, which sets requestedKey so the next beforePlay skips the prompt.
 */
package ott.vlc;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.mdprime.ottgold.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;

public final class Resume {
    /**
     * Every record is stored under "e_" plus its Progress key; load, save, all and trim all rely
     * on that prefix.
     */
    static final String PREFS = "ott_continue_v1";

    /**
     * open sets this and requestedPosition just before asking the host to play; the next
     * beforePlay for the same key uses them once and clears the key, and open clears it again if
     * sending fails.
     */
    static String requestedKey;

    static long requestedPosition;

    /**
     * Weak keys let a destroyed activity's session be collected; an activity has at most one
     * Session because start closes the old one before putting the new one.
     */
    static final WeakHashMap<Activity, Session> sessions = new WeakHashMap<>();

    /**
     * The resume prompt showing on each activity; beforePlay uses it to hold back a repeated
     * request for the same key and to dismiss a prompt shown for a different title.
     */
    static final WeakHashMap<Activity, Pending> prompts = new WeakHashMap<>();

    /**
     * getField finds only public fields, inherited ones included, and throws when the name is
     * absent; every caller turns that into null, zero or a skipped step.
     */
    static Object field(Object target, String name) throws Exception {

        return target.getClass().getField(name).get(target);

    }

    static Object global(String className, String fieldName) throws Exception {

        return Class.forName(className).getField(fieldName).get(null);

    }

    /**
     * Maps null to the empty string, so record text fields and the scope checks never hold null.
     */
    static String string(Object value) {

        return value == null ? "" : String.valueOf(value);

    }

    // The host activity's current history item, read reflectively.
    static Object history(Activity activity) {

        try {

            return field(activity, "g0");

        } catch (Exception e) {

            return null;

        }

    }

    /**
     * Any failure, including a null target or a field that is not a Number, yields 0.
     */
    static int number(Object target, String name) {

        try {

            return ((Number) field(target, name)).intValue();

        } catch (Exception e) {

            return 0;

        }

    }

    /**
     * Identifies the signed-in user by passing user id and name, joined by a newline, to
     * Progress.hash, so records of different accounts on one device stay apart. Returns null when
     * the user can't be read or when the id is 0 and the name is empty; callers treat null as
     * signed out.
     */
    static String scope() {

        try {

            Object user = field(global("app.data.AuthSession", "authInfo"), "user");
            String userName = string(field(user, "user_name"));
            int userId = number(user, "user_id");

            if (userName.length() == 0 && userId == 0) return null;

            return Progress.hash(userId + "\n" + userName);

        } catch (Exception e) {

            return null;

        }

    }

    /**
     * True only when a history item exists and Progress.vod accepts the name of its type enum; a
     * missing or non-enum type gives false.
     */
    public static boolean isVod(Activity activity) {

        Object historyItem = history(activity);

        if (historyItem != null) {

            try {

                if (Progress.vod(((Enum<?>) field(historyItem, "type")).name())) return true;

            } catch (Exception ignored) {}

        }

        return false;

    }

    /**
     * Builds a fresh, unsaved record of what the host is about to play, or null when there is no
     * history item, no user scope or a type Progress.vod rejects. The key is set last because
     * Progress.keyFor receives the record after the fields above are filled.
     */
    static Progress metadata(Activity activity) {

        try {

            Object historyItem = history(activity);

            if (historyItem == null) return null;

            String scope = scope();
            String type = ((Enum<?>) field(historyItem, "type")).name();

            if (scope == null || !Progress.vod(type)) return null;

            Progress record = new Progress();
            record.scope = scope;
            record.type = type;
            record.chid = number(historyItem, "chid");
            record.subId = string(field(historyItem, "subId"));
            record.name = string(field(historyItem, "name"));
            record.episode = string(field(historyItem, "subTitle"));
            record.address = string(field(historyItem, "address"));
            record.key = Progress.keyFor(record);

            return record;

        } catch (Exception e) {

            return null;

        }

    }

    static SharedPreferences prefs(Context context) {

        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

    }

    /**
     * A missing entry and one that fails to parse both give null, so beforePlay treats a corrupt
     * entry like a title never seen.
     */
    static Progress load(Context context, String key) {

        try {

            String entry = prefs(context).getString("e_" + key, null);

            return entry != null ? Progress.parse(entry) : null;

        } catch (Exception e) {

            return null;

        }

    }

    /**
     * apply writes asynchronously; if serialising throws, nothing is written and the previous
     * value stays.
     */
    static void save(Context context, Progress record) {

        try {

            prefs(context).edit().putString("e_" + record.key, record.json().toString()).apply();

        } catch (Exception ignored) {}

    }

    /**
     * Scans every preference, skips keys without the e_ prefix and non-string values, and drops
     * entries that fail to parse or belong to another scope. A null scope matches nothing, because
     * equals(null) is false.
     */
    static ArrayList<Progress> all(Context context, String scope) {

        ArrayList<Progress> records = new ArrayList<>();

        for (Map.Entry<String, ?> item : prefs(context).getAll().entrySet()) {

            if (!item.getKey().startsWith("e_") || !(item.getValue() instanceof String)) continue;

            try {

                Progress record = Progress.parse((String) item.getValue());

                if (record.scope.equals(scope)) records.add(record);

            } catch (Exception ignored) {}

        }

        // Sorts newest first by updated, using explicit comparisons rather than subtracting the
        // longs, so a large time difference cannot overflow the int result.
        Collections.sort(records, new Comparator<Progress>() {

            @Override
            public int compare(Progress first, Progress second) {

                if (first.updated > second.updated) return -1;

                return first.updated < second.updated ? 1 : 0;

            }

        });

        return records;

    }

    // Keeps only the 100 most recently updated entries of a scope.
    static void trim(Context context, String scope) {

        // Because all sorts newest first, indexes from 100 up are the oldest; with 103 records,
        // indexes 100 to 102 are removed. Other scopes are untouched.
        ArrayList<Progress> records = all(context, scope);

        if (records.size() <= 100) return;

        SharedPreferences.Editor editor = prefs(context).edit();

        for (int i = 100; i < records.size(); i++) editor.remove("e_" + records.get(i).key);

        editor.apply();

    }

    /**
     * Clamps to Integer.MAX_VALUE before the int cast, so a long position above that range is not
     * truncated into a wrong value.
     */
    static void historyPosition(Activity activity, long position) {

        try {

            Object historyItem = history(activity);

            if (historyItem != null) historyItem.getClass().getField("lastPosition").setInt(historyItem, (int) Math.min(position, Integer.MAX_VALUE));

        } catch (Exception ignored) {}

    }

    /**
     * Runs before the host plays url. It returns true when playback must wait because a prompt is
     * showing, and false when the caller may go on, either because the title is not tracked or
     * because a session has already been started. The prompt's buttons later call replay with the
     * same url.
     */
    public static boolean beforePlay(final Activity activity, final String url) {

        if (activity.isFinishing()) return false;

        final Progress incoming = metadata(activity);

        if (incoming == null) return false;

        Session active = sessions.get(activity);

        // An open session for the same key means this request is for what is already being
        // tracked, so nothing changes.
        if (active != null && active.record.key.equals(incoming.key) && !active.closed) return false;

        Pending pending = prompts.get(activity);

        // With the same key, the prompt already on screen stays and this request is held back
        // again; with a different key, the old prompt is dropped from the map and dismissed.
        if (pending != null) {

            if (pending.key.equals(incoming.key)) return true;

            prompts.remove(activity);

            pending.dialog.dismiss();

        }

        Progress current = load(activity, incoming.key);

        // With no stored entry, the host's own history seeds one when it holds at least 15000 ms.
        // For example, lastPosition 90000 with duration 0 passes both checks and is saved. A
        // missing history item reads as 0 and seeds nothing.
        if (current == null) {

            Object historyItem = history(activity);
            long historyPosition = number(historyItem, "lastPosition");
            long historyDuration = number(historyItem, "duration");

            if (historyPosition >= 15000 && historyDuration >= 0) {

                incoming.update(historyPosition, historyDuration, false, System.currentTimeMillis());

                save(activity, incoming);

                current = incoming;

            }

        }

        if (current == null) current = incoming;

        // Display fields come from the fresh metadata, so a stored record shows the current name,
        // episode and address while keeping its saved position.
        current.name = incoming.name;
        current.episode = incoming.episode;
        current.address = incoming.address;

        // A title reopened from the shelf uses the chosen position once and clears the key, so
        // later plays of it prompt again; tracking starts without a prompt.
        if (requestedKey != null && requestedKey.equals(incoming.key)) {

            long position = requestedPosition;

            requestedKey = null;

            start(activity, url, current, position);

            return false;

        }

        final Progress entry = current;
        // Completed or hidden entries are passed to Progress.resumeAt as finished. A result of 0
        // means play from the start: the history position is reset to 0 and tracking starts at 0.
        final long resumeAt = Progress.resumeAt(current.position, current.duration, current.completed || current.hidden);

        if (resumeAt == 0) {

            historyPosition(activity, 0);

            start(activity, url, current, 0);

            return false;

        }

        // Each button removes the prompt from the map before acting, so a later beforePlay does
        // not find a stale Pending; panel.show focuses the resume button.
        final Panels panel = new Panels(activity, "Continuar viendo", entry.title() + "\n¿Continuar desde " + Progress.clock(resumeAt) + " o empezar de nuevo?");

        Button primary = panel.add("▶ Continuar desde " + Progress.clock(resumeAt), new Runnable() {

            @Override
            public void run() {

                prompts.remove(activity);

                panel.dialog.dismiss();

                // start runs before replay, so the new session and the history position are in
                // place before the host is asked to play url again.
                start(activity, url, entry, resumeAt);

                replay(activity, url);

            }

        });

        panel.add("↺ Empezar de nuevo", new Runnable() {

            @Override
            public void run() {

                prompts.remove(activity);

                panel.dialog.dismiss();

                // reset saves position 0 and clears completed and hidden before tracking restarts
                // from zero.
                reset(activity, entry);

                start(activity, url, entry, 0);

                replay(activity, url);

            }

        });

        panel.add("Volver", new Runnable() {

            @Override
            public void run() {

                prompts.remove(activity);

                panel.dialog.dismiss();

                // Going back stops playback through cancel instead of starting a session.
                cancel(activity);

            }

        });

        // A dialog cancelled rather than answered is handled like Volver.
        panel.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                prompts.remove(activity);

                cancel(activity);

            }

        });

        prompts.put(activity, new Pending(entry.key, panel.dialog));

        panel.show(primary);

        return true;

    }

    /**
     * Also refreshes updated, which moves the entry to the front of the order that all returns.
     */
    static void reset(Context context, Progress record) {

        record.position = 0;
        record.completed = false;
        record.hidden = false;
        record.updated = System.currentTimeMillis();

        save(context, record);

    }

    /**
     * Replaces any session of this activity, writes the start position into history, and schedules
     * the first sample 1.2 s later; after that the session reschedules itself every 10 s. trim
     * runs on every start, which keeps the store bounded.
     */
    static void start(Activity activity, String url, Progress record, long position) {

        Session old = sessions.remove(activity);

        if (old != null) old.close();

        historyPosition(activity, position);

        Session session = new Session(activity, record, position);

        sessions.put(activity, session);

        session.handler.postDelayed(session, 1200);

        trim(activity, record.scope);

    }

    static void replay(Activity activity, String url) {

        try {

            // If the reflective call fails, cancel closes the session and restores the main view.
            activity.getClass().getMethod("a0", String.class).invoke(activity, url);

        } catch (Exception e) {

            cancel(activity);

        }

    }

    /**
     * The session is closed first, so no sample is saved after playback stops. Each reflective
     * step aborts the remaining ones if it throws, so the views stay as they are when stopSource
     * can't be called.
     */
    static void cancel(Activity activity) {

        Session session = sessions.remove(activity);

        if (session != null) session.close();

        try {

            activity.getClass().getMethod("stopSource").invoke(activity);

            View playLayout = activity.findViewById(R.id.play_layout);
            View mainPager = activity.findViewById(R.id.main_vp);

            if (playLayout != null) playLayout.setVisibility(View.GONE);

            if (mainPager != null) mainPager.setVisibility(View.VISIBLE);

            activity.getClass().getMethod("e0", boolean.class).invoke(activity, true);

        } catch (Exception ignored) {}

    }

    /**
     * Marks the session vlc, which stops native polling, and passes the key, the scope and the
     * start target clamped to int as extras; vlcSession later matches resume_key.
     */
    public static void attachIntent(Activity activity, Intent intent) {

        Session session = sessions.get(activity);

        if (session != null) {

            session.vlc = true;

            intent.putExtra("resume_key", session.record.key);
            intent.putExtra("resume_scope", session.record.scope);
            intent.putExtra("position", (int) Math.min(session.target, Integer.MAX_VALUE));

        }

    }

    /**
     * Accepts the session of Bridge.host's activity only when its key equals this activity's
     * resume_key extra, so samples from a player opened for another title are ignored.
     */
    static Session vlcSession(Activity activity) {

        Activity host = Bridge.host.get();

        Session session = host == null ? null : sessions.get(host);

        return session != null && session.record.key.equals(activity.getIntent().getStringExtra("resume_key")) ? session : null;

    }

    /**
     * Also mirrors each sample into the host's history item: the position, or 0 once the record is
     * completed, and the duration clamped to int.
     */
    public static void vlcSample(Activity activity, long position, long duration, boolean completed) {

        Session session = vlcSession(activity);

        if (session == null) return;

        session.sample(position, duration, completed);

        Activity host = session.host.get();

        if (host != null) {

            historyPosition(host, session.record.completed ? 0 : position);

            try {

                Object historyItem = history(host);

                historyItem.getClass().getField("duration").setInt(historyItem, (int) Math.min(duration, Integer.MAX_VALUE));

            } catch (Exception ignored) {}

        }

    }

    public static void nativeSample(Activity activity) {

        Session session = sessions.get(activity);

        // Skipped while Bridge.active is set or the session has been handed to the external
        // player, whose samples arrive through vlcSample.
        if (session != null && !Bridge.active && !session.vlc) session.nativeSample();

    }

    public static void stopped(Activity activity) {

        Session session = sessions.get(activity);

        // Takes a final sample and ends the session, except while Bridge.active is set or
        // Bridge.enabled returns true, when the session is kept.
        if (session == null || Bridge.active || Bridge.enabled(activity)) return;

        session.nativeSample();

        session.close();

        sessions.remove(activity);

    }

    /**
     * Dismisses any prompt and ends the session; a final native sample is taken only if the
     * session was not handed to the external player.
     */
    public static void destroy(Activity activity) {

        Pending pending = prompts.remove(activity);

        if (pending != null) pending.dialog.dismiss();

        Session session = sessions.remove(activity);

        if (session != null) {

            if (!session.vlc) session.nativeSample();

            session.close();

        }

    }

    /**
     * A session handed to the external player ends here; one still fed by native sampling is kept.
     */
    public static void returned(Activity activity) {

        Session session = sessions.get(activity);

        if (session != null && session.vlc) {

            sessions.remove(activity);

            session.close();

        }

        Next134.returned(activity);

    }

    /**
     * The click walks down ContextWrapper layers until it reaches an Activity, because a view's
     * context may be a wrapper; with no Activity found, the click does nothing.
     */
    public static void bindHome(View view) {

        View shortcut = view.findViewWithTag("ott_continue");

        if (shortcut != null) {

            shortcut.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View source) {

                    Context context = source.getContext();

                    while (context instanceof ContextWrapper && !(context instanceof Activity)) {

                        context = ((ContextWrapper) context).getBaseContext();

                    }

                    if (context instanceof Activity) shelf((Activity) context);

                }

            });

        }

    }

    /**
     * Lists the user's entries for which pending() is true, newest first, each showing its
     * position and, when the duration is known, the duration. Focus goes to the first entry, or to
     * Volver when the list is empty, in which case the status text explains why.
     */
    static void shelf(final Activity activity) {

        String scope = scope();

        if (scope == null) {

            Toast.makeText(activity, "Inicia sesión para ver tus contenidos pendientes", Toast.LENGTH_SHORT).show();

            return;

        }

        final Panels panel = new Panels(activity, "Continuar viendo", "Tu progreso se guarda en este dispositivo.");

        Button first = null;

        for (final Progress progress : all(activity, scope)) {

            if (!progress.pending()) continue;

            String detail = Progress.clock(progress.position) + (progress.duration > 0 ? " / " + Progress.clock(progress.duration) : "");

            Button button = panel.add(progress.title() + "\n" + detail, new Runnable() {

                @Override
                public void run() {

                    panel.dialog.dismiss();

                    shelfChoice(activity, progress);

                }

            });

            button.setTextSize(15f);

            if (first == null) first = button;

        }

        if (first == null) Language.set(panel.status, "Todavía no tienes películas o episodios pendientes.\nReproduce un contenido y tu progreso se guardará aquí.");

        Button close = panel.add("Volver", new Runnable() {

            @Override
            public void run() {

                panel.dialog.dismiss();

            }

        });

        panel.show(first == null ? close : first);

        GoldMenu140.watch(panel, "ott69_continue");

    }

    /**
     * Each choice dismisses the dialog. Quitar marks the entry hidden rather than deleting it and
     * bumps updated; Quitar and Volver both rebuild the shelf, so a hidden entry drops out.
     */
    static void shelfChoice(final Activity activity, final Progress progress) {

        final Panels panel = new Panels(activity, progress.title(), "Guardado en " + Progress.clock(progress.position) + (progress.duration > 0 ? " de " + Progress.clock(progress.duration) : ""));

        Button primary = panel.add("▶ Continuar desde " + Progress.clock(progress.position), new Runnable() {

            @Override
            public void run() {

                panel.dialog.dismiss();

                open(activity, progress, progress.position);

            }

        });

        panel.add("↺ Empezar de nuevo", new Runnable() {

            @Override
            public void run() {

                panel.dialog.dismiss();

                reset(activity, progress);

                open(activity, progress, 0);

            }

        });

        Next134.add(panel, activity, progress);

        panel.add("Quitar de Continuar viendo", new Runnable() {

            @Override
            public void run() {

                progress.hidden = true;
                progress.updated = System.currentTimeMillis();

                save(activity, progress);

                panel.dialog.dismiss();

                shelf(activity);

            }

        });

        panel.add("Volver", new Runnable() {

            @Override
            public void run() {

                panel.dialog.dismiss();

                shelf(activity);

            }

        });

        panel.show(primary);

    }

    /**
     * Refuses entries from another scope, including any entry while signed out, and entries
     * without an address. Otherwise it sets requestedKey and requestedPosition so the next
     * beforePlay starts at position without a prompt, and sends the stored fields to the host's
     * handler. Any failure clears requestedKey so a later play is not misdirected.
     */
    static void open(Activity activity, Progress progress, long position) {

        try {

            if (!progress.scope.equals(scope())) return;

            if (progress.address.length() == 0) {

                Toast.makeText(activity, "Abre este título desde Cine y series para actualizar su enlace", Toast.LENGTH_LONG).show();

                return;

            }

            Bundle data = new Bundle();
            data.putInt("chid", progress.chid);
            data.putString("name", progress.name);
            data.putString("subId", progress.subId);
            data.putString("subTitle", progress.episode);
            data.putString("url", progress.address);
            data.putString("type", progress.type);
            data.putString("menuType", ((Enum<?>) global("org.welbenix.android.PrefKeys$ListType", "VOD")).name());

            requestedKey = progress.key;
            requestedPosition = position;

            Message message = Message.obtain();
            message.what = 80;
            message.setData(data);

            ((Handler) global("org.welbenix.android.Spark", "playerHandler")).sendMessage(message);

        } catch (Exception e) {

            requestedKey = null;

            Toast.makeText(activity, "No se pudo abrir. Busca el título en Cine y series.", Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Pairs a prompt's dialog with the record key it was shown for.
     */
    static final class Pending {

        final String key;

        final DialogInterface dialog;

        Pending(String key, DialogInterface dialog) {

            this.key = key;
            this.dialog = dialog;

        }

    }

    /**
     * Tracks one playback: run polls, sample filters and saves, close stops the handler. Once
     * closed, the session saves nothing more.
     */
    static final class Session implements Runnable {

        final Handler handler = new Handler(Looper.getMainLooper());

        final WeakReference<Activity> host;

        /**
         * The application context is used for saves, so they work without the weakly held
         * activity.
         */
        final Context context;

        final Progress record;

        /**
         * The position playback was started at; 0 means from the beginning.
         */
        final long target;

        long lastSave;

        /**
         * Set once a saved sample leaves the record completed; after that, samples no longer save.
         */
        boolean terminal;

        boolean vlc;

        boolean closed;

        /**
         * Stays false until a sample comes within 2.5 s of a nonzero target, so samples taken
         * before the seek takes effect don't overwrite the saved position. With target 600000,
         * position 597499 is ignored and 597500 is accepted.
         */
        boolean seekObserved;

        Object currentNative;

        Session(Activity activity, Progress record, long target) {

            host = new WeakReference<>(activity);
            context = activity.getApplicationContext();
            this.record = record;
            this.target = target;
            seekObserved = target == 0;

        }

        @Override
        public void run() {

            Activity activity = host.get();

            // A session whose activity is gone, finishing or closed stops rescheduling itself.
            if (activity == null || activity.isFinishing() || closed) return;

            if (!Bridge.active && !vlc) nativeSample();

            handler.postDelayed(this, 10000);

        }

        void sample(long position, long duration, boolean completed) {

            Next134.sample(this, position, duration, completed);

            if (closed || terminal) return;

            if (target > 0 && !seekObserved) {

                if (position + 2500 < target) return;

                seekObserved = true;

            }

            // Negative values are dropped, and so is position 0 without completion, so a player
            // that has just started can't wipe saved progress.
            if (position < 0 || duration < 0 || (!completed && position == 0)) return;

            record.update(position, duration, completed, System.currentTimeMillis());

            terminal = record.completed;

            save(context, record);

            lastSave = SystemClock.elapsedRealtime();

        }

        /**
         * Reads the in-app player through static fields and reflection; J1 being 0 selects which
         * field is read. The first branch samples only with a positive duration. The second
         * samples only in playback states 3 or 4 and passes state 4 as completed. Any reflection
         * failure skips the sample.
         */
        void nativeSample() {

            if (host.get() == null || closed || Bridge.active || vlc) return;

            try {

                if (((Integer) global("org.welbenix.android.Spark", "J1")).intValue() == 0) {

                    Object player = global("org.welbenix.android.Spark", "F1");

                    if (player == null) return;

                    long duration = ((Number) player.getClass().getMethod("getDuration").invoke(player)).longValue();
                    long position = ((Number) player.getClass().getMethod("getCurrentPosition").invoke(player)).longValue();

                    if (duration > 0) sample(position, duration, false);

                } else {

                    Object player = global("org.welbenix.android.Spark", "H1");

                    if (player == null) return;

                    int state = ((Number) player.getClass().getMethod("getPlaybackState").invoke(player)).intValue();

                    if (state != 3 && state != 4) return;

                    long position = ((Number) player.getClass().getMethod("getCurrentPosition").invoke(player)).longValue();
                    long duration = ((Number) player.getClass().getMethod("getDuration").invoke(player)).longValue();

                    if (position >= 0 && duration > 0) sample(position, duration, state == 4);

                }

            } catch (Exception ignored) {}

        }

        /**
         * Removing callbacks drops the next scheduled run, and the flag makes any later sample or
         * run return early.
         */
        void close() {

            closed = true;

            handler.removeCallbacksAndMessages(null);

        }

    }

}
