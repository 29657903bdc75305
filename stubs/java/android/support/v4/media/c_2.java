// Stand-in for the app's obfuscated android.support.v4.media.c_2: an outlined StringBuilder helper
// (a shared code sequence the minifier moved out of its callers). Only the helper called is here.
package android.support.v4.media;

public final class c_2 {
    private c_2() {}

    /** Returns a new StringBuilder holding {@code s}, for the caller to append to. */
    public static StringBuilder b(String s) {
        StringBuilder sb = new StringBuilder();
        sb.append(s);
        return sb;
    }
}
