/*
 * Marks activities as preparing at startup: begin sets the mark, complete clears it, and pending
 * reports it. Weak keys drop activities that are no longer referenced.
 */
package ott.vlc;

import android.app.Activity;

import java.util.WeakHashMap;

public final class StartupReady188 {
  static final WeakHashMap<Activity, Boolean> preparing = new WeakHashMap<>();

  public static void begin(Activity activity) {
    if (activity != null) preparing.put(activity, true);
  }

  public static void complete(Activity activity) {
    preparing.remove(activity);
  }

  public static boolean pending(Activity activity) {
    return Boolean.TRUE.equals(preparing.get(activity));
  }
}
