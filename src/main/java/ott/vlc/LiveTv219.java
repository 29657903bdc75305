/*
 * Adds live-TV extras around the channel list: a scaled gold focus highlight on list rows, a
 * per-activity history for returning to the last channel, a search dialog over the current folder,
 * a programme-guide panel and a persisted "fast switch" option that rewrites the network caching
 * value. Outside hooks (`selected`, `playing`, `returned`, `options`, `epgResult`) feed the shared
 * state kept in static weak maps keyed by activity or list. Calls made from `PlayerActivity` are
 * redirected through `host` to the activity that owns the list. When a channel is chosen from the
 * player, it is placed in `ChannelTools.queued` and the player finishes instead of opening the
 * channel directly.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.WeakHashMap;

public final class LiveTv219 {
  /**
   * One `TvHistory219` per activity; the weak keys let a destroyed activity's history be collected
   * with it.
   */
  static final WeakHashMap<Activity, TvHistory219> histories = new WeakHashMap<Activity, TvHistory219>();
  /**
   * Marks which lists already carry a `Highlight`; `bind` treats a missing or cleared reference as
   * "not bound yet".
   */
  static final WeakHashMap<ListView, WeakReference<Highlight>> bindings = new WeakHashMap<ListView, WeakReference<Highlight>>();
  /**
   * The status text view of the programme panel currently open for each activity, which
   * `epgResult` writes into.
   */
  static final WeakHashMap<Activity, WeakReference<TextView>> epgViews = new WeakHashMap<Activity, WeakReference<TextView>>();
  /**
   * Loaded by `settings`, flipped by the options entry and read by `networkOption`; it is volatile
   * so a change on one thread is seen by readers on another.
   */
  static volatile boolean fast;

  /**
   * Null-safe equality, used mainly to check that the account scope has not changed between setup
   * and a later callback.
   */
  static boolean equal(Object a, Object b) { return a == b || (a != null && a.equals(b)); }

  /**
   * From the player, resolves to the activity stored in `Bridge.host` so that list and history
   * lookups hit the activity that owns the channel list; in every other case it returns the
   * argument unchanged.
   */
  static android.app.Activity host(android.app.Activity activity) {
    if (activity instanceof PlayerActivity && Bridge.host != null) {
      Object value = Bridge.host.get();
      if (value instanceof android.app.Activity) return (android.app.Activity)value;
    }
    return activity;
  }

  static Object fragment() { return ChannelTools.source == null ? null : ChannelTools.source.get(); }

  /**
   * Returns the tracked fragment's channel list only when that fragment belongs to this activity;
   * otherwise it returns null, so callers never act on another screen's list.
   */
  static ListView list(Activity activity) {
    Object owner = fragment();
    if (owner == null || ChannelTools.activity(owner) != activity) return null;
    return ChannelTools.channels(owner);
  }

  static TvHistory219 history(Activity activity) {
    TvHistory219 out = histories.get(activity);
    if (out == null) { out = new TvHistory219(); histories.put(activity, out); }
    return out;
  }

  /**
   * Reads the "fast" flag from the app-wide private preferences "live219", defaulting to false; a
   * null context keeps the current value.
   */
  static void settings(Context context) {
    if (context != null) fast = context.getApplicationContext().getSharedPreferences("live219", Context.MODE_PRIVATE).getBoolean("fast", false);
  }

  /**
   * Only the exact text "network-caching=1500" is rewritten, e.g. ":network-caching=1500" becomes
   * ":network-caching=1000" when fast is on; any other option string passes through untouched.
   */
  public static String networkOption(String value) {
    return fast ? value.replace("network-caching=1500", "network-caching=1000") : value;
  }

  /**
   * Hook for a shown channel fragment: refreshes the fast flag and installs the highlight. All
   * exceptions are swallowed so a failure here cannot break the caller.
   */
  public static void selected(Object fragment) {
    try {
      Activity activity = ChannelTools.activity(fragment);
      ListView channels = ChannelTools.channels(fragment);
      if (activity == null) return;
      settings(activity);
      if (channels != null) bind(channels);
    } catch (Exception ignored) { }
  }

  /**
   * Records the playing channel's id in the owning activity's history under the current account
   * scope, using the player's "activity" and "bean" values.
   */
  public static void playing(Object player) {
    try {
      Object owner = Surface229.read(player, "activity");
      Object bean = Surface229.read(player, "bean");
      if (owner instanceof Activity && bean != null) history((Activity)owner).played(Resume.scope(), ChannelTools.chid(bean));
    } catch (Exception ignored) { }
  }

  /**
   * On return to the list screen, rebinds the highlight and schedules focus recovery, but only for
   * a live list that is actually on screen.
   */
  public static void returned(final Activity activity) {
    try {
      final ListView source = list(activity);
      if (source == null || !ChannelTools.live(activity)) return;
      if (!source.isShown()) return;
      bind(source);
      // The scope and a weak activity reference are captured so the posted task can skip work if
      // the account changed or the activity went away in the meantime.
      final String account = Resume.scope();
      final WeakReference<Activity> reference = new WeakReference<Activity>(activity);
      source.post(new Runnable() { @Override public void run() {
        Activity current = reference.get();
        if (current == null || current.isFinishing() || !equal(account, Resume.scope()) || !source.isShown()) return;
        View focused = current.getCurrentFocus();
        // Focus is taken only when nothing meaningful holds it (no focus, the decor view, or the
        // list itself), so a control the user focused is left alone.
        if (focused == null || focused == current.getWindow().getDecorView() || focused == source) {
          source.requestFocus();
          // Without a selected row the gold selector would not show, so the first visible row is
          // selected.
          if (source.getSelectedItemPosition() < 0 && source.getCount() > 0) source.setSelection(source.getFirstVisiblePosition());
        }
        WeakReference<Highlight> stored = bindings.get(source);
        if (stored != null && stored.get() != null) stored.get().paint();
      }});
    } catch (Exception ignored) { }
  }

  static void toast(Context context, String value) { Toast.makeText(context, value, Toast.LENGTH_SHORT).show(); }

  /**
   * Linear scan of the current list for the given channel id. An id of zero or below means "none"
   * and yields null, as does an id missing from this folder.
   */
  static Object visibleChannel(Activity activity, int id) {
    ListView source = list(activity);
    if (source == null || id <= 0) return null;
    int count = source.getCount();
    for (int i = 0; i < count; i++) {
      Object value = source.getItemAtPosition(i);
      if (ChannelTools.chid(value) == id) return value;
    }
    return null;
  }

  /**
   * The previous channel must exist in the visible folder. From the player, the target is queued
   * and the player finishes, so the list activity opens it. Elsewhere it is opened directly.
   */
  static void previous(Activity active) {
    final Activity player = host(active);
    Object target = visibleChannel(player, history(player).previous(Resume.scope()));
    if (target == null) { toast(active, "El último canal no está disponible en esta carpeta visible"); return; }
    if (active instanceof PlayerActivity) {
      ChannelTools.queued = target;
      active.finish();
    } else ChannelTools.open(player, target);
  }

  /**
   * Adds four entries to the panel. The fast-switch label is fixed when the menu is built, so it
   * shows the value as it was at that moment.
   */
  public static void options(final Panels panel, final android.app.Activity requestedActivity) {
    final Activity activity = host(requestedActivity);
    if (activity == null || !ChannelTools.live(activity)) return;
    settings(activity);
    panel.add("Último canal visto", new Runnable() { @Override public void run() {
      panel.dialog.dismiss();
      previous(requestedActivity);
    }});
    panel.add("Buscar en esta carpeta", new Runnable() { @Override public void run() {
      panel.dialog.dismiss();
      search(requestedActivity);
    }});
    panel.add("Ahora y después · programación", new Runnable() { @Override public void run() {
      panel.dialog.dismiss();
      epg(requestedActivity);
    }});
    panel.add("Cambio rápido: " + (fast ? "activado" : "desactivado"), new Runnable() { @Override public void run() {
      // The new value is saved and only takes effect on the next channel start, because
      // `networkOption` is read when an option string is built.
      fast = !fast;
      activity.getApplicationContext().getSharedPreferences("live219", Context.MODE_PRIVATE).edit().putBoolean("fast", fast).apply();
      panel.dialog.dismiss();
      toast(activity, fast ? "Cambio rápido activado para el próximo canal. Desactívalo si aparecen cortes." : "Búfer estable restaurado para el próximo canal.");
    }});
  }

  /**
   * Drops results whose panel was closed or is no longer shown, so a late reply cannot write into
   * a stale view.
   */
  public static void epgResult(Activity activity, String value) {
    WeakReference<TextView> reference = epgViews.get(activity);
    TextView view = reference == null ? null : reference.get();
    if (view != null && view.isShown()) view.setText(value);
  }

  /**
   * The status view is registered before the update is requested so that a quick result can find
   * it. `MiniNow106` is asked only when its owner is this same activity.
   */
  static void epg(Activity active) {
    final Activity activity = host(active);
    final Panels panel = new Panels(active, "Programación del canal", "Consultando programación…");
    panel.status.setMaxLines(8);
    epgViews.put(activity, new WeakReference<TextView>(panel.status));
    Button close = panel.add("Volver", new Runnable() { @Override public void run() { panel.dialog.dismiss(); } });
    panel.show(close);
    if (MiniNow106.owner != null && MiniNow106.owner.get() == activity) MiniNow106.update(MiniNow106.generation);
    else panel.status.setText("Programación no disponible para este reproductor");
  }

  /**
   * Decomposes to NFD, strips combining marks, lowercases with Spanish rules and trims. For
   * example, "  Canal Ñandú " becomes "canal nandu", and null becomes an empty string.
   */
  public static String normalized(String value) {
    String source = value == null ? "" : value;
    source = Normalizer.normalize(source, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    return source.toLowerCase(new Locale("es", "ES")).trim();
  }

  /**
   * The focused state is added before the empty fallback state because a `StateListDrawable` uses
   * the first state set that matches.
   */
  static void control(View view) {
    StateListDrawable drawable = new StateListDrawable();
    GradientDrawable focused = new GradientDrawable();
    focused.setColor(0xFF353024);
    focused.setCornerRadius(dp(view.getContext(), 8));
    focused.setStroke(dp(view.getContext(), 3), 0xFFFFD35E);
    GradientDrawable normal = new GradientDrawable();
    normal.setColor(0xFF1A1F29);
    normal.setCornerRadius(dp(view.getContext(), 8));
    normal.setStroke(dp(view.getContext(), 1), 0xFF68707F);
    drawable.addState(new int[] { android.R.attr.state_focused }, focused);
    drawable.addState(new int[0], normal);
    view.setBackgroundDrawable(drawable);
  }

  /**
   * Converts dp to pixels, rounding to the nearest pixel; e.g. 8 dp at density 2.0 gives 16.
   */
  static int dp(Context context, int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }

  /**
   * Builds a filterable dialog over the current folder's channels. Outside the player, the list
   * must be visible; from the player, a hidden list is accepted.
   */
  public static void search(final android.app.Activity requestedActivity) {
    final Activity activity = host(requestedActivity);
    ListView source = list(activity);
    if (source == null || (!(requestedActivity instanceof PlayerActivity) && !source.isShown())) { toast(activity, "Abre una carpeta de canales para buscar"); return; }
    final ListView channels = source;
    // The adapter instance and the account scope are snapshotted so that a click can detect a
    // folder or account change made while the dialog was open.
    final Object adapterIdentity = source.getAdapter();
    final String account = Resume.scope();
    final View oldFocus = activity.getCurrentFocus();
    final Dialog dialog = new Dialog(requestedActivity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    final LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(activity, 22), dp(activity, 18), dp(activity, 22), dp(activity, 18));
    root.setBackgroundColor(0xFF10141B);
    TextView title = new TextView(activity);
    title.setText("Buscar canales · carpeta actual");
    title.setTextSize(23);
    title.setTextColor(0xFFFFD35E);
    root.addView(title);
    final EditText input = new EditText(activity);
    input.setSingleLine(true);
    control(input);
    input.setHint("Nombre del canal");
    input.setTextColor(0xFFFFFFFF);
    input.setHintTextColor(0xFFB8BBC2);
    root.addView(input, new LinearLayout.LayoutParams(-1, dp(activity, 58)));
    final TextView count = new TextView(activity);
    count.setTextColor(0xFFD0D3DB);
    root.addView(count);
    final ListView results = new ListView(activity);
    final Results data = new Results(activity, channels);
    results.setAdapter(data);
    root.addView(results, new LinearLayout.LayoutParams(-1, 0, 1));
    bind(results);
    final Button close = new Button(activity);
    close.setText("Volver");
    control(close);
    root.addView(close, new LinearLayout.LayoutParams(-1, dp(activity, 52)));
    close.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { dialog.dismiss(); } });
    dialog.setContentView(root);
    dialog.show();
    // The size is set after `show`, once the dialog window exists: 78% of the screen width by 80%
    // of its height.
    dialog.getWindow().setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels * 0.78), (int)(activity.getResources().getDisplayMetrics().heightPixels * 0.80));
    dialog.getWindow().setSoftInputMode(3);
    count.setText(data.getCount() + " canales");
    input.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int before, int after) { }
      @Override public void onTextChanged(CharSequence s, int start, int before, int changed) { data.filter(s.toString()); count.setText(data.getCount() == 0 ? "No hay coincidencias" : data.getCount() + " canales"); }
      @Override public void afterTextChanged(Editable value) { }
    });
    input.setOnKeyListener(new View.OnKeyListener() {
      @Override public boolean onKey(View view, int key, KeyEvent event) {
        // D-pad down leaves the text field: it hides the keyboard and moves to the first result,
        // or to the close button when there are no matches.
        if (key == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
          InputMethodManager keyboard = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
          keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
          if (data.getCount() > 0) { results.requestFocus(); results.setSelection(0); } else close.requestFocus();
          return true;
        }
        return false;
      }
    });
    results.setOnKeyListener(new View.OnKeyListener() {
      @Override public boolean onKey(View view, int key, KeyEvent event) {
        // D-pad up on the first row (or with no selection) returns focus to the text field instead
        // of leaving the list.
        if (key == KeyEvent.KEYCODE_DPAD_UP && results.getSelectedItemPosition() <= 0 && event.getAction() == KeyEvent.ACTION_DOWN) { input.requestFocus(); return true; }
        return false;
      }
    });
    results.setOnItemClickListener(new AdapterView.OnItemClickListener() { @Override public void onItemClick(AdapterView<?> ignored, View clicked, int position, long identifier) {
      // If the scope or adapter changed, the snapshot no longer matches the screen, so the dialog
      // closes. The id is then looked up again in the live list, because the result entries are
      // only a copy.
      if (!equal(account, Resume.scope()) || channels.getAdapter() != adapterIdentity) { dialog.dismiss(); toast(activity, "La carpeta cambió; vuelve a abrir la búsqueda"); return; }
      Object target = visibleChannel(activity, data.getItem(position).id);
      if (target == null) { toast(activity, "Canal no disponible en esta carpeta"); return; }
      dialog.dismiss();
      // Selects the matching row in the source list so it is positioned on the chosen channel when
      // the user comes back to it.
      for (int i = 0; i < channels.getCount(); i++) {
        Object value = channels.getItemAtPosition(i);
        if (ChannelTools.chid(value) == ChannelTools.chid(target)) { channels.setSelection(i); break; }
      }
      if (requestedActivity instanceof PlayerActivity) {
        ChannelTools.queued = target;
        requestedActivity.finish();
      } else ChannelTools.open(activity, target);
    }});
    // Returns focus to whatever held it before the search, if it is still shown and the activity
    // is not finishing.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface ignored) { if (oldFocus != null && oldFocus.isShown() && !activity.isFinishing()) oldFocus.requestFocus(); }
    });
    input.requestFocus();
  }

  // Installs the gold focus selector and the scaling highlight once per list.
  static void bind(ListView view) {
    // A cleared weak reference counts as unbound, which allows a new `Highlight` to be installed.
    WeakReference<Highlight> reference = bindings.get(view);
    if (reference != null && reference.get() != null) return;
    Highlight highlight = new Highlight(view);
    bindings.put(view, new WeakReference<Highlight>(highlight));
    StateListDrawable selector = new StateListDrawable();
    selector.addState(new int[] { android.R.attr.state_focused }, new Gold(view.getContext()));
    selector.addState(new int[0], new ColorDrawable(0));
    view.setSelector(selector);
    view.setDrawSelectorOnTop(true);
    // The 8 dp side padding combined with `clipToPadding(false)` keeps the gold ring and the
    // scaled row from being cut at the list edges. The guard above stops the padding from growing
    // on repeated calls.
    int padding = dp(view.getContext(), 8);
    view.setPadding(view.getPaddingLeft() + padding, view.getPaddingTop(), view.getPaddingRight() + padding, view.getPaddingBottom());
    view.setClipToPadding(false);
    // `Highlight` captured the old selection listener in its constructor and forwards to it, so
    // replacing the listener keeps the earlier behaviour.
    view.setOnItemSelectedListener(highlight);
    view.getViewTreeObserver().addOnGlobalFocusChangeListener(highlight);
    view.getViewTreeObserver().addOnPreDrawListener(highlight);
    highlight.paint();
  }

  /**
   * A search row; the normalized key is computed once here, not on every keystroke.
   */
  static final class Entry {
    final int id;
    final String text;
    final String key;
    Entry(int id, String text) { this.id = id; this.text = text; this.key = normalized(text); }
  }

  static final class Results extends BaseAdapter {
    final Activity activity;
    final ArrayList<Entry> all = new ArrayList<Entry>();
    final ArrayList<Entry> shown = new ArrayList<Entry>();

    /**
     * Takes a snapshot of the source list's channels with ids above zero; later changes to the
     * list are not reflected.
     */
    Results(Activity activity, ListView source) {
      this.activity = activity;
      for (int i = 0; i < source.getCount(); i++) {
        Object channel = source.getItemAtPosition(i);
        int id = ChannelTools.chid(channel);
        if (id > 0) all.add(new Entry(id, ChannelTools.name(channel)));
      }
      filter("");
    }

    // Every typed word must appear in the normalized channel name.
    void filter(String value) {
      shown.clear();
      // Because `normalized` trims, there is no leading empty token. An empty query gives the
      // single word "", which every key contains, so all entries show; "canal  uno" gives
      // ["canal","uno"].
      String[] words = normalized(value).split("\\s+");
      for (Entry entry : all) {
        boolean match = true;
        for (String word : words) if (!entry.key.contains(word)) { match = false; break; }
        if (match) shown.add(entry);
      }
      notifyDataSetChanged();
    }

    @Override public int getCount() { return shown.size(); }
    @Override public Entry getItem(int position) { return shown.get(position); }
    @Override public long getItemId(int position) { return getItem(position).id; }

    @Override public View getView(int position, View old, ViewGroup parent) {
      // Reuses the recycled row when it is a `TextView`; every attribute is set again because the
      // recycled view may carry another row's state.
      TextView view = old instanceof TextView ? (TextView)old : new TextView(activity);
      view.setText(getItem(position).text);
      view.setTextColor(0xFFFFFFFF);
      view.setTextSize(18);
      view.setGravity(Gravity.CENTER_VERTICAL);
      view.setPadding(dp(activity, 14), 0, dp(activity, 14), 0);
      view.setMinimumHeight(dp(activity, 52));
      return view;
    }
  }

  /**
   * The focus ring: three rounded strokes inset by 1, 2 and 3 dp, with widths 6, 4 and 2 dp and
   * opacity rising inward. Alpha and colour filters are ignored.
   */
  static final class Gold extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final RectF bounds = new RectF();
    final float unit;
    Gold(Context context) { unit = context.getResources().getDisplayMetrics().density; }
    @Override public void draw(Canvas canvas) {
      Rect value = getBounds();
      int[] colors = new int[] { 0x40FFC43D, 0x90FFD35E, 0xFFFFDF87 };
      for (int i = 0; i < 3; i++) {
        float offset = (i + 1) * unit;
        bounds.set(value.left + offset, value.top + offset, value.right - offset, value.bottom - offset);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((6 - i * 2) * unit);
        paint.setColor(colors[i]);
        canvas.drawRoundRect(bounds, 8 * unit, 8 * unit, paint);
      }
    }
    @Override public void setAlpha(int value) { }
    @Override public void setColorFilter(ColorFilter value) { }
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
  }

  /**
   * Enlarges the selected row by 2.5% while the list has focus. The cached first, position, count
   * and focused values record the last paint; starting at -2 forces the first pre-draw to repaint.
   */
  static final class Highlight implements ListView.OnItemSelectedListener, ViewTreeObserver.OnGlobalFocusChangeListener, ViewTreeObserver.OnPreDrawListener {
    final WeakReference<ListView> reference;
    final ListView.OnItemSelectedListener previous;
    int first = -2; int position = -2; int count = -2; boolean focused;
    Highlight(ListView view) { reference = new WeakReference<ListView>(view); previous = view.getOnItemSelectedListener(); }

    @Override public void onItemSelected(AdapterView<?> parent, View selected, int position, long id) {
      if (previous != null) previous.onItemSelected(parent, selected, position, id);
      paint();
    }

    @Override public void onNothingSelected(AdapterView<?> parent) {
      if (previous != null) previous.onNothingSelected(parent);
      paint();
    }

    @Override public void onGlobalFocusChanged(View oldFocus, View newFocus) { paint(); }

    /**
     * Repaints only when the visible window, selection, child count or focus differs from the last
     * paint. Returning true lets the draw go ahead.
     */
    @Override public boolean onPreDraw() {
      ListView view = reference.get();
      if (view != null && (first != view.getFirstVisiblePosition() || position != view.getSelectedItemPosition() || count != view.getChildCount() || focused != view.hasFocus())) paint();
      return true;
    }

    void paint() {
      ListView view = reference.get();
      if (view == null) return;
      first = view.getFirstVisiblePosition();
      position = view.getSelectedItemPosition();
      count = view.getChildCount();
      focused = view.hasFocus();
      for (int i = 0; i < count; i++) {
        View child = view.getChildAt(i);
        // For example, with first 10 and position 12, child index 2 gets 1.025. Every other child
        // is reset to 1.0 because recycled rows keep their earlier scale.
        float scale = focused && first + i == position ? 1.025f : 1.0f;
        // The pivot is centred so the row grows evenly on all sides rather than from its top-left
        // corner.
        child.setPivotX(child.getWidth() / 2.0f);
        child.setPivotY(child.getHeight() / 2.0f);
        child.setScaleX(scale);
        child.setScaleY(scale);
      }
    }
  }
}
