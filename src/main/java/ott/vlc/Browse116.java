/*
 * Debounces list selection: each schedule cancels the earlier runnable and posts a new one 350 ms
 * later.
 */
package ott.vlc;

import android.view.View;
import android.widget.AdapterView;

import ott.design.TvUi;

public final class Browse116 implements Runnable {
    private static Browse116 pending;
    private AdapterView list; private View row; private Object bean;
    private Browse116(AdapterView adapter, View selected) { list = adapter; row = selected; bean = selected.getTag(); }
    public static void schedule(AdapterView adapter, View selected) { if (pending != null) pending.row.removeCallbacks(pending); selected.postDelayed(pending = new Browse116(adapter, selected), 350); }
    @Override
    public void run() {
        // Callbacks fire only if this is the latest, and the row is still shown, selected and
        // tagged with the same object.
        if (pending != this) return; pending = null; if (!row.isShown() || row != list.getSelectedView() || row.getTag() != bean) return;
        TvUi.selected(row); ChannelPanel.selected(row); Guide.selected(row);
    }
}
