// Stand-in for the app's hidden-string decoder. The first commit blanks its hidden strings to "";
// each call hands its argument back unchanged, so the hidden strings stay hidden.
package app.focus;

public final class Strings {
    private Strings() {}

    public static String get(String value) {
        return value;
    }

    public static String text(String value) {
        return value;
    }

    public static String decode(String value) {
        return value;
    }
}
