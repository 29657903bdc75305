package ott.vlc;

/**
 * One TV screen adjustment: a margin in percent on each side, horizontal and vertical, and the
 * text size in percent. The screen content is shrunk into the frame left inside the margins.
 */
final class ScreenConfig {
    final int horizontal;
    final int vertical;
    final int text;

    ScreenConfig(int horizontal, int vertical, int text) {
        this.horizontal = horizontal;
        this.vertical = vertical;
        this.text = text;
    }

    /** Text scale: 100 % is 1.0. */
    float font() {
        return text / 100f;
    }

    /** Horizontal scale once both side margins are taken off: 5 % per side gives 0.9. */
    float sx() {
        return 1f - 2f * horizontal / 100f;
    }

    float sy() {
        return 1f - 2f * vertical / 100f;
    }

    /**
     * Shift for a view scaled about its own top-left corner whose left edge sits at left inside a
     * frame width wide, so that the point x of the frame lands at margin + x × sx.
     */
    float tx(int width, float left) {
        return width * horizontal / 100f - left * (1f - sx());
    }

    float ty(int height, float top) {
        return height * vertical / 100f - top * (1f - sy());
    }
}
