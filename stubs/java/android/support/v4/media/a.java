// Stand-in for the app's obfuscated android.support.v4.media.a: outlined StringBuilder helpers
// (shared code sequences the minifier moved out of their callers). Only the helpers called are here.
package android.support.v4.media;

public final class a {
    private a() {}

    /** Appends {@code s1}, {@code i} and {@code s2} to {@code sb}. */
    public static void k(String s1, StringBuilder sb, int i, String s2) {
        sb.append(s1);
        sb.append(i);
        sb.append(s2);
    }
}
