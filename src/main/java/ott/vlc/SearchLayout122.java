/*
 * Passes the activity unchanged to Search124.layout.
 */
package ott.vlc;

public final class SearchLayout122 {
    public static void layout(Object activity) {
        Search124.layout(activity);
    }
}
