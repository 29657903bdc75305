/*
 * Image geometry helpers. find() computes a padded bounding box of the visible pixels in an ARGB
 * array, and fit() centers a source size inside a target with a small margin. Both return null on
 * invalid input.
 */
package ott.vlc;

public final class AlphaBounds192 {
    /**
     * A pixel with alpha at most 8 counts as transparent. The box is padded by 2% of its larger
     * side, at least 1, then clamped to the image; right and bottom are exclusive. For example,
     * visible x 10..109 and y 20..69 in a 200×100 image give pad 2 and {8, 18, 112, 72}.
     */
    public static int[] find(int[] pixels, int width, int height) {
        // The long multiplication keeps the size check from overflowing an int.
        if (width <= 0 || height <= 0 || pixels == null
                || width * (long) height > pixels.length) return null;
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                if ((pixels[row + x] >>> 24) <= 8) continue;
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x);
                bottom = Math.max(bottom, y);
            }
        }
        // right stays at -1 when no pixel is visible.
        if (right < left) return null;
        int size = Math.max(right - left + 1, bottom - top + 1);
        int pad = Math.max(1, Math.round(size * 0.02f));
        return new int[]{Math.max(0, left - pad), Math.max(0, top - pad),
                Math.min(width, right + 1 + pad),
                Math.min(height, bottom + 1 + pad)};
    }

    /**
     * Applies one scale that fits both dimensions, reduced to 96%, and returns the centered {left,
     * top, right, bottom}. For example, 100×50 into 200×200 gives a scale of 1.92 and {4, 52, 196,
     * 148}.
     */
    public static float[] fit(int sourceWidth, int sourceHeight,
                              int targetWidth, int targetHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0
                || targetWidth <= 0 || targetHeight <= 0) return null;
        float scale = Math.min(targetWidth / (float) sourceWidth,
                targetHeight / (float) sourceHeight) * 0.96f;
        float width = sourceWidth * scale;
        float height = sourceHeight * scale;
        return new float[]{(targetWidth - width) / 2f,
                (targetHeight - height) / 2f,
                (targetWidth + width) / 2f,
                (targetHeight + height) / 2f};
    }
}
