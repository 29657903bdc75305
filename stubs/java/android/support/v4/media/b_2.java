// Stand-in for the app's obfuscated android.support.v4.media.b_2: an outlined StringBuilder helper
// (a shared code sequence the minifier moved out of its callers) that AacUtil calls with an
// encrypted string: it decodes nothing and appends nothing decoded.
package android.support.v4.media;

public final class b_2 {
    private b_2() {}

    /**
     * Builds a message from a hidden (encrypted) text and a number. The hidden text stays hidden:
     * it is not decoded and not appended; only {@code i} is appended.
     */
    public static String c(String hidden, StringBuilder sb, int i) {
        sb.append(i);
        return sb.toString();
    }
}
