/*
 * Visible only between begin and finish; close hides it for good, and finish counts only after
 * begin.
 */
package ott.vlc;

public final class GuideLoadingState149 {
    boolean started;
    boolean finished;
    boolean closed;

    public void begin() {
        if (!closed && !finished) started = true;
    }

    public void finish() {
        if (started) finished = true;
    }

    public void close() {
        closed = true;
    }

    public boolean visible() {
        return started && !finished && !closed;
    }
}
