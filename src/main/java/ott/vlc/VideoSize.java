/*
 * Computes the largest rectangle with the video's aspect ratio, corrected by sample aspect, that
 * fits inside the frame.
 */
package ott.vlc;

// Rectángulo del vídeo ajustado al marco, con 16:9 como relación de aspecto por defecto.
public final class VideoSize {
/**
 * Example: for a 1920x1080 frame, 4:3 video gives height 1440, which exceeds 1080, so the result
 * is 1440x1080.
 */
public static int[] fit(int frameW, int frameH, int videoW, int videoH, int sarNum, int sarDen) {
double aspect = videoW > 0 && videoH > 0 ? videoW / (double) videoH : 16d / 9d;
if (sarNum > 0 && sarDen > 0) aspect = aspect * sarNum / (double) sarDen;
if (aspect <= 0 || Double.isInfinite(aspect) || Double.isNaN(aspect)) aspect = 16d / 9d;
int height = Math.max(1, (int) (frameW / aspect));
int width = frameW;
if (height > frameH) {
height = frameH;
width = Math.max(1, (int) (frameH * aspect));
}
return new int[] {
Math.max(1, Math.min(frameW, width)), Math.max(1, Math.min(frameH, height))
};
}
}
