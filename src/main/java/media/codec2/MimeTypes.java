package media.codec2;

/**
 * MIME type helpers; the work is done by ExoPlayer's
 * {@link com.google.android.exoplayer2.util.MimeTypes}.
 */
public final class MimeTypes {

    private MimeTypes() {
    }

    /**
     * Returns whether the given string is a video MIME type.
     */
    public static boolean isVideo(String mimeType) {
        return com.google.android.exoplayer2.util.MimeTypes.isVideo(mimeType);
    }

    /**
     * Returns the MIME type corresponding to an RFC 6381 codec string, or null if it could not be
     * determined.
     */
    public static String getMediaMimeType(String codec) {
        return com.google.android.exoplayer2.util.MimeTypes.getMediaMimeType(codec);
    }
}
