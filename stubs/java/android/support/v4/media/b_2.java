// Stand-in for the app's obfuscated android.support.v4.media.b_2: outlined StringBuilder helpers
// (shared code sequences the minifier moved out of their callers). Only the helpers called are here.
// c(...) is handed an encrypted string: it decodes nothing and appends nothing decoded.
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

    /** Appends {@code i} and {@code s} to {@code sb}. */
    public static void m(StringBuilder sb, int i, String s) {
        sb.append(i);
        sb.append(s);
    }

    /** Appends {@code s1} and {@code s2} to {@code sb}. */
    public static void q(StringBuilder sb, String s1, String s2) {
        sb.append(s1);
        sb.append(s2);
    }
}
