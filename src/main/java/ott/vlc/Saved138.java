package ott.vlc;

import java.util.WeakHashMap;

/**
 * Shows the saved news feed while a download runs, so a page opened with only the disk copy does
 * not wait on the network behind the loading ring.
 */
public final class Saved138 {
    /**
     * Pages that already had their preview; touched on the main thread only. Weak keys let closed
     * pages go.
     */
    static final WeakHashMap<News112.Page, Boolean> previewed = new WeakHashMap<News112.Page, Boolean>();

    /**
     * Called on the network thread once the disk copy has been read, before the download. Once per
     * page, and only while the page is current, still loading and showing no cards, it renders the
     * saved feed; the load callback renders the fresh one afterwards.
     */
    static void preview(final News112.Page page) {
        if (News112.cached == null) return;
        News112.ui.post(new Runnable() {
            @Override public void run() {
                if (previewed.containsKey(page)) return;
                previewed.put(page, Boolean.TRUE);
                if (!page.loading || !page.current()) return;
                Object state = page.body.getTag();
                if (state instanceof NewsVisual168.State && ((NewsVisual168.State) state).entries != null) return;
                page.render();
            }
        });
    }
}
