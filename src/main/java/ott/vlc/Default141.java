package ott.vlc;

import java.text.Normalizer;
import java.util.Locale;

/** Elige la primera entrada válida, o la preferida si aparece entre ellas. */
public final class Default141 {
  public static int choose(String[] names, int[] ids, boolean[] skipped) {
    int first = -1;
    for (int i = 0; i < names.length; i++) {
      if (ids[i] < 0 || skipped[i]) continue;
      if (first < 0) first = i;
      String key = Normalizer.normalize(names[i] == null ? "" : names[i], Normalizer.Form.NFD).replaceAll("", "").toLowerCase(Locale.ROOT).replaceAll("", "");
      if (key.equals("filmin")) return i;
    }
    return first;
  }
}
