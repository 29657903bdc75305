package codec2;

/**
 * Device information and small helpers used by {@code media.codec.MediaCodecCapability}; taken
 * from ExoPlayer's {@link com.google.android.exoplayer2.util.Util}.
 */
public final class Util {

    /**
     * The SDK version of the device ({@code Build.VERSION.SDK_INT}).
     */
    public static final int sdkInt = com.google.android.exoplayer2.util.Util.SDK_INT;

    /**
     * The name of the device ({@code Build.DEVICE}).
     */
    public static final String device = com.google.android.exoplayer2.util.Util.DEVICE;

    /**
     * The model of the device ({@code Build.MODEL}).
     */
    public static final String model = com.google.android.exoplayer2.util.Util.MODEL;

    private Util() {
    }

    /**
     * Tests two objects for equality, either of which may be null.
     */
    public static boolean areEqual(Object o1, Object o2) {
        return com.google.android.exoplayer2.util.Util.areEqual(o1, o2);
    }

    /**
     * Divides {@code numerator} by {@code denominator}, rounding up.
     */
    public static int ceilDivide(int numerator, int denominator) {
        return com.google.android.exoplayer2.util.Util.ceilDivide(numerator, denominator);
    }
}
