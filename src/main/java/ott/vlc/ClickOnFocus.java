/*
 * Runnable that clicks a top-menu view later, but only if the situation is unchanged: the owning
 * activity is alive, the State generation equals the one captured, the view still has focus, is
 * shown and enabled, is not in touch mode, and its key isn't already opened.
 */
package ott.vlc;

import android.app.Activity;
import android.view.View;

class ClickOnFocus implements Runnable {
  final TopMenuFocus focus;
  private final long ticket;
  private final TopMenuFocus.State state;
  private final View view;
  private final String key;

  ClickOnFocus(TopMenuFocus wrapper, long generation, TopMenuFocus.State menuState, View focused, String destination) {
    focus = wrapper;
    ticket = generation;
    state = menuState;
    view = focused;
    key = destination;
  }

  @Override
  public void run() {
    Activity current = focus.owner.get();
    if (current == null || current.isFinishing() || ticket != state.generation ||
      !view.hasFocus() || !view.hasWindowFocus() || view.isInTouchMode() || !view.isShown() ||
      !view.isEnabled() || key.equals(state.opened)) return;
    // Recording the key before clicking makes another pending ClickOnFocus for the same key return
    // early.
    state.opened = key;
    view.performClick();
  }
}
