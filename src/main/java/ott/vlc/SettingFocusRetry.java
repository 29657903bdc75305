/*
 * Retries every 150 ms, for at most 30 runs, until rb_setting is shown and enabled. It then
 * focuses and clicks it and posts a LangFocusTask 200 ms later to move focus to the language card.
 */
package ott.vlc;

import android.app.Activity;
import android.view.View;

import com.mdprime.ottgold.R;

class SettingFocusRetry implements Runnable {
  private final Activity activity;
  int attempts;

  SettingFocusRetry(Activity activity) {
    this.activity = activity;
  }

  @Override public void run() {
    if (activity.isFinishing()) return;
    View setting = activity.findViewById(R.id.rb_setting);
    if (setting != null && setting.isShown() && setting.isEnabled()) {
      setting.requestFocus();
      setting.performClick();
      activity.getWindow().getDecorView().postDelayed(
          new LangFocusTask(this, activity), 200L);
      return;
    }
    if (++attempts < 30) activity.getWindow().getDecorView().postDelayed(this, 150L);
  }
}
