package util;

/**
 * Argument checks; the work is done by ExoPlayer's
 * {@link com.google.android.exoplayer2.util.Assertions}.
 */
public final class Assertions {

    private Assertions() {
    }

    /**
     * Throws {@link IllegalArgumentException} if {@code expression} evaluates to false.
     */
    public static void check(boolean expression) {
        com.google.android.exoplayer2.util.Assertions.checkArgument(expression);
    }
}
