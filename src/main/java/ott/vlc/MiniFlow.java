package ott.vlc;

/** Deterministic click flow: one click alone opens in mini; two clicks on the same channel open fullscreen. */
public final class MiniFlow
{
    public static final int RESOLVE = 1, HOLD = 2, EXPAND = 3;

    public boolean resolving, full;
    public int current = -1, pending = -1, queued = -1, generation;
    int lastId = -1;
    long lastClick;

    public int select(int id, long now, boolean liveMiniActive) { return select(id, now, liveMiniActive, true); }

    public int select(int id, long now, boolean liveMiniActive, boolean preparedTarget)
    {
        // A second click needs no live mini, a prepared target, the same id and a gap of 0 to 600
        // ms inclusive. A negative gap, from the clock going back, never counts.
        boolean second = !liveMiniActive && preparedTarget && lastId == id && now - lastClick >= 0 && now - lastClick <= 600;
        // An unprepared repeat on the same id does not restart the window, so repeated presses
        // cannot keep extending it.
        if (!liveMiniActive && (preparedTarget || lastId != id)) { lastId = id; lastClick = now; }
        // Keep the channel-list rule stable: once two clicks arrive close together,
        // the current mini flow expands; a later repeat cannot toggle it back to mini.
        if (second) full = true;
        if (resolving)
        {
            // A repeat on the channel being resolved never starts a second request. It holds, or
            // expands on a double tap.
            if (id == pending && !liveMiniActive) return second ? EXPAND : HOLD;
            // Any other selection, or a live mini, drops the pending and queued request before a
            // new one starts.
            resolving = false; queued = -1; pending = -1;
        }
        // Repeated OK never restarts a mini for the current stream, but it must still
        // report a same-channel double tap until its 600 ms window expires.
        if (!liveMiniActive && id == current) return second ? EXPAND : HOLD;
        // Each new request advances generation, so results tied to an older value can be told
        // apart.
        pending = id; resolving = true; generation++;
        return RESOLVE;
    }
    /**
     * Returns the queued id, or -1 when nothing was queued.
     */
    public int resolved() { current = pending; pending = -1; resolving = false; int q = queued; queued = -1; return q; }
    public void stop() { queued = -1; pending = -1; current = -1; full = false; resolving = false; generation++; lastId = -1; lastClick = 0; }
}
