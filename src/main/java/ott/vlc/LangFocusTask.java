package ott.vlc;

import android.app.Activity;
import android.view.View;

import com.mdprime.ottgold.R;

class LangFocusTask implements Runnable {
  final SettingFocusRetry outer;
  private final Activity activity;

  LangFocusTask(SettingFocusRetry outer, Activity activity) {
    this.outer = outer;
    this.activity = activity;
  }

  /**
   * Runs 200 ms after Setting was opened, once only; if the language card is not shown yet, focus
   * stays where it is.
   */
  @Override public void run() {
    if (activity.isFinishing()) return;
    View language = activity.findViewById(R.id.lang_bg);
    // Give focus back to the language card once it is visible.
    if (language != null && language.isShown()) language.requestFocus();
  }
}
