/*
 * Rejects events whose accent-free lowercase title or category mentions padel or paddle tennis;
 * everything else passes.
 */
package ott.vlc;

public final class GuideSports150 {

    public static boolean allowed(String title, String category) {
        String event = GuideModel144.clean(title);
        String source = GuideModel144.clean(category);
        return !event.contains("padel") && !source.contains("padel")
                && !event.contains("paddle tennis") && !source.contains("paddle tennis");
    }
}
