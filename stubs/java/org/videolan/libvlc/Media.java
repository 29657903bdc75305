// Stand-in for LibVLC's Media (the real LibVLC ships only Android-ABI native libraries, which cannot
// load on this JVM). It keeps the URL and the options MediaPlayer uses, and a registry of what is
// known about a URL: as nothing is demuxed here, a run registers the length and tracks of the media it
// plays (like Robolectric's ShadowMediaPlayer); an unregistered URL plays as a live stream.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    /** What a run registered for a URL: length in ms (0 or less: live) and the track names. */
    static final class Registered {
        final long length;
        final String[] audio;
        final String[] subtitles;

        Registered(long length, String[] audio, String[] subtitles) {
            this.length = length;
            this.audio = audio;
            this.subtitles = subtitles;
        }
    }

    private static final String[] ONE_AUDIO_TRACK = {"Track 1"};
    /** An unregistered URL: a live stream with one audio track and no subtitles. */
    private static final Registered LIVE = new Registered(0, ONE_AUDIO_TRACK, new String[0]);
    private static final Map<String, Registered> registry = new ConcurrentHashMap<String, Registered>();

    /**
     * Registers the media behind a URL (the string given to Uri.parse). A length of 0 or less plays as
     * live. Null track lists mean one audio track and no subtitles.
     */
    public static void register(String url, long lengthMs, String[] audioTracks, String[] subtitleTracks) {
        registry.put(url, new Registered(lengthMs,
                audioTracks == null ? ONE_AUDIO_TRACK : audioTracks.clone(),
                subtitleTracks == null ? new String[0] : subtitleTracks.clone()));
    }

    /** Registers a URL's length with one audio track and no subtitles. */
    public static void register(String url, long lengthMs) {
        register(url, lengthMs, null, null);
    }

    static Registered registered(String url) {
        Registered known = registry.get(url);
        return known == null ? LIVE : known;
    }

    /** The size of a video track, as MediaPlayer.getCurrentVideoTrack reports it. */
    public static class VideoTrack {
        public final int width;
        public final int height;
        public final int sarNum;
        public final int sarDen;

        VideoTrack(int width, int height, int sarNum, int sarDen) {
            this.width = width;
            this.height = height;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
        }
    }

    final String url;
    volatile String userAgent;

    public Media(ILibVLC libVLC, Uri uri) {
        url = uri.toString();
    }

    /** Only ":http-user-agent=" matters here; caching options tune the native engine, which is not here. */
    public void addOption(String option) {
        if (option != null && option.startsWith(":http-user-agent=")) userAgent = option.substring(":http-user-agent=".length());
    }

    /** Nothing is decoded here. */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    /** The player keeps its own reference, so there is nothing to free. */
    public void release() {
    }
}
