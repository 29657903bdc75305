/*
 * Wraps the listeners of the top navigation bar's buttons and keeps, for each activity, which menu
 * target was last opened. bind installs one wrapper per focusable button and keeps the listener it
 * replaced. A click closes the mini player except on rb_menu, passes a gained-focus event to the
 * kept listener and reinstalls the skin. remember records the opened target and increments the
 * generation that ClickOnFocus compares, so a click scheduled under an older generation does
 * nothing.
 */
package ott.vlc;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.mdprime.ottgold.R;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class TopMenuFocus implements View.OnFocusChangeListener, View.OnClickListener {
  /**
   * Weak keys drop an activity's State once the activity is collected.
   */
  private static final WeakHashMap<Activity, State> states = new WeakHashMap<>();
  final WeakReference<Activity> owner;
  private final View.OnFocusChangeListener original;

  private TopMenuFocus(Activity activity, View.OnFocusChangeListener listener) {
    owner = new WeakReference<>(activity);
    original = listener;
  }

  public static void bind(Activity activity) {
    ViewGroup bar = TopNav43.bar(activity);
    if (bar == null) return;
    for (int index = 0; index < bar.getChildCount(); index++) {
      View button = bar.getChildAt(index);
      if (!button.isFocusable()) continue;
      View.OnFocusChangeListener current = button.getOnFocusChangeListener();
      // Skipping buttons that are already wrapped lets bind run repeatedly without nesting
      // wrappers.
      if (current instanceof TopMenuFocus) continue;
      TopMenuFocus wrapper = new TopMenuFocus(activity, current);
      button.setOnFocusChangeListener(wrapper);
      // setOnClickListener replaces any click listener the RadioButton already had.
      if (button instanceof RadioButton) button.setOnClickListener(wrapper);
    }
  }

  public static void remember(Activity activity, View focused) {
    News112.leaving(activity, focused);
    if (focused == null || !target(focused.getTag())) return;
    State state = states.get(activity);
    if (state == null) {
      state = new State();
      states.put(activity, state);
    }
    state.opened = (String) focused.getTag();
    // Each ClickOnFocus built with the previous generation now returns without clicking.
    ++state.generation;
  }

  static boolean target(Object tag) {
    return "ott112_news".equals(tag) || "ott43_top_favorites".equals(tag) || "ott77_guide".equals(tag) || "ott69_continue".equals(tag);
  }

  static boolean autoTarget(Object tag) {
    return false;
  }

  @Override
  public void onClick(View view) {
    Activity activity = owner.get();
    if (activity == null) return;
    News112.leaving(activity, view);
    if (view.getId() != R.id.rb_menu) Mini101.close(activity);
    if (original != null) original.onFocusChange(view, true);
    Skin117.install(activity);
  }

  @Override
  public void onFocusChange(View view, boolean focused) {
    // Focus changes only reinstall the skin; the wrapped listener is called from onClick, not
    // here.
    Activity activity = owner.get();
    if (activity != null) Skin117.install(activity);
  }

  static final class State {
    long generation;
    String opened;

    private State() {
    }
  }
}
