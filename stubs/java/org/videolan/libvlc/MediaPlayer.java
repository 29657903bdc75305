// Stand-in for LibVLC's MediaPlayer (the real LibVLC ships only Android-ABI native libraries, which
// cannot load on this JVM). It renders nothing, but opens the media's URL for real (a GET on a
// background thread) and then plays it on the clock: it reports Opening, Buffering, Playing and Vout,
// or EncounteredError when the URL does not answer, keeps time with SystemClock.uptimeMillis, honours
// pause, seek and track choice, and reports EndReached at the length Media.register gave the URL.
// Events reach the listener on the main looper, as real LibVLC delivers them.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Unlike real LibVLC, which decodes and draws through native threads, this player is only state
 * held under its own lock. Play runs the GET on a daemon thread and posts the outcome to the main
 * looper. Every event and timer carries the generation it was made in, so anything from before a
 * reset is dropped. Playback time is computed from uptime rather than read from a decoder.
 */
public class MediaPlayer {
    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int Vout = 0x112;

        public final int type;
        private final float buffering;
        private final int voutCount;

        Event(int type, float buffering, int voutCount) {
            this.type = type;
            this.buffering = buffering;
            this.voutCount = voutCount;
        }

        public float getBuffering() {
            return buffering;
        }

        public int getVoutCount() {
            return voutCount;
        }
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** The picture size reported for the video output, which draws nothing. */
    static final int VIDEO_WIDTH = 1920, VIDEO_HEIGHT = 1080;
    static final int TIMEOUT_MS = 10000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Window vout = new Window();
    private volatile EventListener listener;
    /** Bumped by every new opening, stop, setMedia and release, so older work and events are dropped. */
    private volatile int generation;
    private Media media;
    private boolean opening, opened, playing, ended, released;
    /** Media time at anchor; while playing the time is base plus the uptime since anchor. */
    private long base, anchor;
    private int audioTrack = 1, spuTrack = -1;
    private final Runnable end = new Runnable() {
        @Override public void run() {
            int turn;
            synchronized (MediaPlayer.this) {
                if (!playing) return;
                long length = length();
                if (time() < length) { main.postDelayed(this, length - time()); return; }
                base = length;
                playing = false;
                ended = true;
                turn = generation;
            }
            deliver(new Event(Event.EndReached, 0, 0), turn);
        }
    };

    /**
     * The engine argument is ignored here, whereas real LibVLC builds the native player on that
     * instance.
     */
    public MediaPlayer(ILibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public synchronized void setMedia(IMedia media) {
        reset();
        this.media = (Media) media;
    }

    public synchronized void play() {
        if (released || media == null || opening || playing) return;
        if (opened && !ended) {
            // Resume after pause.
            playing = true;
            anchor = SystemClock.uptimeMillis();
            post(new Event(Event.Playing, 0, 0), generation);
            scheduleEnd();
            return;
        }
        reset();
        opening = true;
        final int turn = generation;
        final String url = media.url;
        final String userAgent = media.userAgent;
        post(new Event(Event.Opening, 0, 0), turn);
        Thread connect = new Thread(new Runnable() {
            @Override public void run() {
                boolean answered;
                try {
                    open(url, userAgent);
                    answered = true;
                } catch (Exception failure) {
                    answered = false;
                }
                final boolean ok = answered;
                main.post(new Runnable() {
                    @Override public void run() {
                        if (ok) started(turn); else failed(turn);
                    }
                });
            }
        }, "LibVLC-open");
        connect.setDaemon(true);
        connect.start();
    }

    /** A GET of the URL; an error answer or a failed connection throws. */
    static void open(String url, String userAgent) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            try {
                http.setRequestMethod("GET");
                int code = http.getResponseCode();
                if (code >= 400) throw new IOException("HTTP " + code);
            } finally {
                http.disconnect();
            }
        } else {
            connection.getInputStream().close();
        }
    }

    private void started(int turn) {
        synchronized (this) {
            if (turn != generation) return;
            opening = false;
            opened = true;
            playing = true;
            anchor = SystemClock.uptimeMillis();
        }
        deliver(new Event(Event.Buffering, 100f, 0), turn);
        deliver(new Event(Event.Playing, 0, 0), turn);
        deliver(new Event(Event.Vout, 0, 1), turn);
        if (turn == generation) vout.layout();
        synchronized (this) {
            if (turn == generation) scheduleEnd();
        }
    }

    private void failed(int turn) {
        synchronized (this) {
            if (turn != generation) return;
            opening = false;
        }
        deliver(new Event(Event.EncounteredError, 0, 0), turn);
    }

    public synchronized void pause() {
        if (!playing) return;
        base = time();
        playing = false;
        main.removeCallbacks(end);
    }

    public synchronized void stop() {
        reset();
    }

    public synchronized void release() {
        reset();
        released = true;
        media = null;
        listener = null;
    }

    private void reset() {
        generation++;
        opening = opened = playing = ended = false;
        base = 0;
        audioTrack = 1;
        spuTrack = -1;
        main.removeCallbacks(end);
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized boolean isSeekable() {
        return opened && length() > 0;
    }

    public synchronized long getTime() {
        return time();
    }

    public synchronized long getLength() {
        return opened ? length() : 0;
    }

    public synchronized void setTime(long time) {
        if (!opened || ended || length() <= 0) return;
        base = Math.max(0, Math.min(length(), time));
        anchor = SystemClock.uptimeMillis();
        scheduleEnd();
    }

    private long length() {
        return media == null ? 0 : Math.max(0, Media.registered(media.url).length);
    }

    private long time() {
        long time = playing ? base + SystemClock.uptimeMillis() - anchor : base;
        long length = length();
        return length > 0 ? Math.min(time, length) : time;
    }

    private void scheduleEnd() {
        main.removeCallbacks(end);
        if (playing && length() > 0) main.postDelayed(end, Math.max(0, length() - time()));
    }

    public synchronized TrackDescription[] getAudioTracks() {
        return opened ? tracks(Media.registered(media.url).audio) : null;
    }

    public synchronized TrackDescription[] getSpuTracks() {
        return opened ? tracks(Media.registered(media.url).subtitles) : null;
    }

    /** Ids run from 1; null when there is no track, as LibVLC answers. */
    private static TrackDescription[] tracks(String[] names) {
        if (names.length == 0) return null;
        TrackDescription[] tracks = new TrackDescription[names.length];
        for (int i = 0; i < names.length; i++) tracks[i] = new TrackDescription(i + 1, names[i]);
        return tracks;
    }

    public synchronized boolean setAudioTrack(int index) {
        if (!opened || index < 1 || index > Media.registered(media.url).audio.length) return false;
        audioTrack = index;
        return true;
    }

    /** -1 turns subtitles off. */
    public synchronized boolean setSpuTrack(int index) {
        if (!opened || (index != -1 && (index < 1 || index > Media.registered(media.url).subtitles.length))) return false;
        spuTrack = index;
        return true;
    }

    public synchronized Media.VideoTrack getCurrentVideoTrack() {
        // A fixed 1920x1080 track with square pixels is reported for any opened media, unlike real
        // LibVLC, which reports the decoded stream's size.
        return opened ? new Media.VideoTrack(VIDEO_WIDTH, VIDEO_HEIGHT, 1, 1) : null;
    }

    public synchronized int getVideoTracksCount() {
        // One video track is counted for any opened media, even audio-only media, whereas real
        // LibVLC counts the stream's actual video tracks.
        return opened ? 1 : 0;
    }

    /** Nothing is drawn, so the video track, aspect, scale and volume change nothing. */
    public void setVideoTrackEnabled(boolean enabled) {
    }

    public void setAspectRatio(String aspect) {
    }

    public void setScale(float scale) {
    }

    public void setVolume(int volume) {
    }

    private void post(final Event event, final int turn) {
        main.post(new Runnable() {
            @Override public void run() {
                deliver(event, turn);
            }
        });
    }

    /** Runs on the main looper. */
    private void deliver(Event event, int turn) {
        EventListener target = listener;
        if (target != null && turn == generation) target.onEvent(event);
    }

    /**
     * The video output: it follows the views' surfaces for the surface callbacks, and reports the
     * picture's layout once playback has a video output. Used on the main thread.
     */
    private final class Window implements IVLCVout {
        private SurfaceView video, subtitles;
        private OnNewVideoLayoutListener layout;
        private boolean attached, ready;
        private final ArrayList<Callback> callbacks = new ArrayList<Callback>();
        private final SurfaceHolder.Callback surfaces = new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) { check(); }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { check(); }
            @Override public void surfaceDestroyed(SurfaceHolder holder) { lost(); }
        };

        @Override public void setVideoView(SurfaceView view) {
            video = view;
        }

        @Override public void setSubtitlesView(SurfaceView view) {
            subtitles = view;
        }

        @Override public void attachViews(OnNewVideoLayoutListener listener) {
            if (attached || video == null) throw new IllegalStateException("already attached or video view not configured");
            attached = true;
            layout = listener;
            video.getHolder().addCallback(surfaces);
            if (subtitles != null) subtitles.getHolder().addCallback(surfaces);
            check();
            // A player that already has a video output reports its layout to the new views.
            main.post(new Runnable() {
                @Override public void run() {
                    if (getVideoTracksCount() > 0) layout();
                }
            });
        }

        @Override public void detachViews() {
            if (!attached) return;
            video.getHolder().removeCallback(surfaces);
            if (subtitles != null) subtitles.getHolder().removeCallback(surfaces);
            lost();
            attached = false;
            layout = null;
            video = null;
            subtitles = null;
        }

        @Override public boolean areViewsAttached() {
            return attached;
        }

        /**
         * The size is ignored here, while real LibVLC uses it to fit the picture to the window.
         */
        @Override public void setWindowSize(int width, int height) {
        }

        @Override public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) callbacks.add(callback);
        }

        @Override public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        void layout() {
            OnNewVideoLayoutListener target = layout;
            if (attached && target != null) target.onNewVideoLayout(this, VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_WIDTH, VIDEO_HEIGHT, 1, 1);
        }

        private boolean valid(SurfaceView view) {
            return view == null || (view.getHolder().getSurface() != null && view.getHolder().getSurface().isValid());
        }

        private void check() {
            if (!attached || ready || !valid(video) || !valid(subtitles)) return;
            ready = true;
            for (Callback callback : new ArrayList<Callback>(callbacks)) callback.onSurfacesCreated(this);
        }

        private void lost() {
            if (!ready) return;
            ready = false;
            for (Callback callback : new ArrayList<Callback>(callbacks)) callback.onSurfacesDestroyed(this);
        }
    }
}
