/*
 * Scales a crest to fit a view and centres it.
 */
package ott.vlc;

/** Escala y centra el escudo dentro de la zona disponible de la vista. */
public final class CrestGeometry {
  /**
   * Returns {left, top, width, height}, or zeros for any non-positive size. A 100x100 crest alone
   * in a 200x200 view: sqrt(20800), about 144, loses to 1.8, giving 180x180 at (10, 10).
   */
  public static float[] fit(float sourceWidth, float sourceHeight, float crests, float viewWidth, float viewHeight) {
    if (sourceWidth <= 0f || sourceHeight <= 0f || viewWidth <= 0f || viewHeight <= 0f) return new float[]{0f, 0f, 0f, 0f};
    float area = Math.min(viewWidth, viewHeight);
    float area2 = area * area;
    float target = area2 * 0.52f / Math.max(1f, crests);
    float scale = Math.min((float) Math.sqrt(target), Math.min(viewWidth * .90f / sourceWidth, viewHeight * .90f / sourceHeight));
    float width = sourceWidth * scale;
    float height = sourceHeight * scale;
    return new float[]{(viewWidth - width) / 2f, (viewHeight - height) / 2f, width, height};
  }
}
