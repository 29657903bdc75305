/*
 * Captures the channel list's rows, scroll offset and selected channel, plus the folder list's
 * saved state and selection, by reading public fields of the activity and its UI object through
 * reflection. capture builds a snapshot only for a shown, non-empty list; restore later reloads
 * the captured rows into the UI when ListRestore.needed says so, then reselects the captured
 * channel by its id and returns focus to the list.
 */
package ott.vlc;

import android.app.Activity;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** Posición del menú de canales, capturada para poder restaurar la lista. */
final class Cursor {
  /**
   * Copy of the adapter items at capture time, reused by restore to reload the list.
   */
  final ArrayList<Object> rows;
  final int group, selected, first, top, id, selectedTop;
  final Parcelable groupState;
  final int groupSelected, groupFirst, groupTop, groupSelectedTop;

  /**
   * getField finds public fields only, inherited ones included; a missing field throws, which
   * capture and restore catch.
   */
  static Object field(Object target, String name) throws Exception { java.lang.reflect.Field member = target.getClass().getField(name); return member.get(target); }

  Cursor(Activity activity, Object selectedChannel) throws Exception {
    Object ui = field(activity, ""), list = field(ui, ""), groupList = field(ui, "");
    ListView view = (ListView) list, folders = (ListView) groupList;
    group = ((Number) field(view.getAdapter(), "")).intValue();
    rows = new ArrayList<>();
    for (int index = 0; index < view.getCount(); index++) rows.add(view.getItemAtPosition(index));
    first = view.getFirstVisiblePosition(); View top0 = view.getChildAt(0); top = top0 == null ? 0 : top0.getTop();
    int position = view.getSelectedItemPosition();
    // A given channel wins over the list's own selection, matched by ChannelTools.chid.
    if (selectedChannel != null) for (int i = 0; i < rows.size(); i++) if (ChannelTools.chid(rows.get(i)) == ChannelTools.chid(selectedChannel)) { position = i; break; }
    // A negative position, as with no selection, clamps to 0; id is -1 when there are no rows.
    selected = Math.max(0, position); id = selected < rows.size() ? ChannelTools.chid(rows.get(selected)) : -1;
    // An off-screen selected row has no child view, so its offset falls back to the first visible
    // row's.
    View selectedRow = view.getChildAt(selected - first); selectedTop = selectedRow == null ? top : selectedRow.getTop();
    // Estado de la lista de carpetas, si existe.
    groupState = folders == null ? null : folders.onSaveInstanceState(); groupSelected = folders == null ? -1 : folders.getSelectedItemPosition();
    groupFirst = folders == null ? 0 : folders.getFirstVisiblePosition(); View groupTop0 = folders == null ? null : folders.getChildAt(0); groupTop = groupTop0 == null ? 0 : groupTop0.getTop();
    // A groupSelected of -1 finds no child, so groupSelectedTop falls back to groupTop.
    View groupSelectedRow = folders == null ? null : folders.getChildAt(groupSelected - groupFirst); groupSelectedTop = groupSelectedRow == null ? groupTop : groupSelectedRow.getTop();
  }

  static Cursor capture(Activity activity, Object selectedChannel) {
    try {
      Object ui = field(activity, ""); ListView view = (ListView) field(ui, "");
      // Returns null for a missing, hidden or empty list, or when any reflective lookup fails.
      return view == null || !view.isShown() || view.getCount() == 0 ? null : new Cursor(activity, selectedChannel);
    } catch (Exception ignored) { return null; }
  }

  // Indica si la lista contiene el canal capturado.
  boolean contains(ListView view) {
    for (int i = 0; i < view.getCount(); i++) if (ChannelTools.chid(view.getItemAtPosition(i)) == id) return true;
    return false;
  }

  void restore(final Activity activity) {
    try {
      Object ui = field(activity, ""), list = field(ui, ""), groupList = field(ui, "");
      final ListView view = (ListView) list, folders = (ListView) groupList;
      if (view == null || activity.isFinishing() || rows.isEmpty()) return;
      // Messages with code 2 still queued on the UI handler are dropped before the list is
      // touched.
      Object handlerObject = field(ui, ""); if (handlerObject instanceof Handler) ((Handler) handlerObject).removeMessages(2);
      // Integer.MIN_VALUE stands for no adapter in the check below.
      ListAdapter current = view.getAdapter(); int currentGroup = current == null ? Integer.MIN_VALUE : ((Number) field(current, "")).intValue();
      // Vuelve a cargar las filas capturadas cuando hace falta.
      if (ListRestore.needed(group, currentGroup, view.getCount(), view.getVisibility() == View.VISIBLE, contains(view))) {
        Log.i("OTT-Remote", "restore folder=" + group + " rows=" + rows.size() + " oldCount=" + view.getCount() + " visible=" + view.getVisibility());
        ui.getClass().getMethod("", List.class, int.class).invoke(ui, new ArrayList<Object>(rows), group);
      }
      // Stops unless the list now shows the captured folder, has rows and is visible.
      if (view.getAdapter() == null || ((Number) field(view.getAdapter(), "")).intValue() != group || view.getCount() == 0 || view.getVisibility() != View.VISIBLE) return;
      // Recupera la selección de carpetas y devuelve el foco a la fila del canal capturado.
      if (folders != null && groupSelected >= 0 && folders.getSelectedItemPosition() != groupSelected) folders.setSelectionFromTop(groupSelected, groupSelectedTop);
      view.setFocusable(true); view.setFocusableInTouchMode(true); view.requestFocus();
      // Falls back to the captured position clamped to the last row, overridden by the row holding
      // the captured id.
      int target = Math.min(selected, view.getCount() - 1);
      for (int index = 0; index < view.getCount(); index++) if (ChannelTools.chid(view.getItemAtPosition(index)) == id) { target = index; break; }
      view.setSelectionFromTop(target, selectedTop);
      // Focus is requested again after pending layout, rechecking that the activity is alive and
      // the list still shows the captured folder.
      view.post(new Runnable() {
        public void run() {
          try {
            if (activity.isFinishing() || !view.isShown() || view.getAdapter() == null || ((Number) field(view.getAdapter(), "")).intValue() != group) return;
            view.requestFocus();
          } catch (Exception ignored) {}
        }
      });
    } catch (Exception exception) { Log.e("OTT-Remote", "restore browser failed", exception); }
  }
}
