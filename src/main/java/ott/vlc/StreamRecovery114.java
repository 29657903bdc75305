/*
 * Retry scheduler for one stream. select resets the count on a channel change or while playing,
 * and playing notes the start time. failed returns 750, 1500, then 3000 ms, and -1 after that,
 * unless 60 s of play reset the count.
 */
package ott.vlc;

public final class StreamRecovery114 {
  private static final long[] BACKOFF_MS = {750, 1500, 3000};
  private static final long STABLE_MS = 60000L;

  private int channel = -1;
  public int attempts;
  private long playing = -1L;

  public void select(int index, boolean playing) {
    if (index == channel && !playing) return;
    channel = index;
    attempts = 0;
    this.playing = -1L;
  }

  public void playing(long now) {
    if (playing < 0L) playing = now;
  }

  public long failed(long now) {
    // A stream that played long enough before failing starts a fresh retry cycle.
    if (playing >= 0L && now >= playing && now - playing >= STABLE_MS) attempts = 0;
    playing = -1L;
    if (attempts >= BACKOFF_MS.length) return -1L;
    return BACKOFF_MS[attempts++];
  }
}
