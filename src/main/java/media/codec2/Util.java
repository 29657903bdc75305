package media.codec2;

/**
 * Device information used by the codec helpers; taken from ExoPlayer's
 * {@link com.google.android.exoplayer2.util.Util}.
 */
public final class Util {

    /**
     * The SDK version of the device ({@code Build.VERSION.SDK_INT}).
     */
    public static final int SDK_INT = com.google.android.exoplayer2.util.Util.SDK_INT;

    private Util() {
    }
}
