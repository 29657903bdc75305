/*
 * Records the latest player-surface event and checks whether a surface or the mini-player session
 * is usable. Each event method passes a fixed code to record, which keeps it for status and
 * forwards it to Health reflectively. active reads Mini101 session fields through read.
 */
package ott.vlc;

import android.app.Activity;
import android.view.SurfaceView;

import java.lang.reflect.Field;

public final class Surface229 {
  static volatile String last = "TV199_NOT_OPENED";

  /**
   * If Health or its method can't be found, the code is still kept in last.
   */
  static void record(String value) {
    last = value;
    try {
      Class.forName("ott.vlc.Health").getMethod("event", String.class).invoke(null, value);
    } catch (Exception ignored) {
    }
  }

  public static String status() {
    return "\n\nReproductor TV 2.01: " + last;
  }

  public static boolean available(SurfaceView view) {
    return view != null && view.getHolder() != null && view.getHolder().getSurface() != null &&
      view.getHolder().getSurface().isValid();
  }

  public static void created() {
    record("TV199_SURFACE_CREATED");
  }

  public static void mode(boolean fullscreen) {
    record(fullscreen ? "TV199_FULLSCREEN_SAME_SOURCE" : "TV199_PREVIEW_SAME_SOURCE");
  }

  public static void video(boolean fullscreen) {
    record(fullscreen ? "TV199_FULLSCREEN_VIDEO_LAYOUT" : "TV199_PREVIEW_VIDEO_LAYOUT");
  }

  /**
   * Walks the class and its superclasses for a declared field, so private inherited fields are
   * found. A null source gives null, and an unknown name throws NoSuchFieldException.
   */
  static Object read(Object source, String name) throws Exception {
    if (source == null) return null;
    Class<?> type = source.getClass();
    while (type != null) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(source);
      } catch (NoSuchFieldException missing) {
        type = type.getSuperclass();
      }
    }
    throw new NoSuchFieldException(name);
  }

  public static boolean active(Activity activity) {
    try {
      Field field = Class.forName("ott.vlc.Mini101").getDeclaredField("session");
      field.setAccessible(true);
      Object current = field.get(null);
      // A null flow reads full as null, so active returns false.
      return current != null && read(current, "activity") == activity && !Boolean.TRUE.equals(read(current, "closed")) &&
        Boolean.TRUE.equals(read(read(current, "flow"), "full"));
    } catch (Exception ignored) {
      return false;
    }
  }
}
