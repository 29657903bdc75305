/*
 * Draws an ImageView's bitmap crest cropped to the box AlphaBounds192 finds in its pixels and
 * placed by AlphaBounds192.fit inside the view's padding. source computes and caches that crop per
 * bitmap; draw uses it and returns false whenever the drawable, bitmap or fit cannot be used.
 */
package ott.vlc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.WeakHashMap;

/** Dibuja el escudo recortado a su zona opaca; si el recorte falla se usa la imagen entera. */
public final class CrestRender192 {
  /**
   * Weak keys let entries go with their bitmaps; the stored generation id marks a crop stale once
   * the bitmap's pixels change.
   */
  static final WeakHashMap<Bitmap, Bounds> cache = new WeakHashMap<>();
  /**
   * One Paint shared by every draw call, which overwrites its alpha and color filter each time.
   */
  static final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

  static final class Bounds {
    int generation;
    Rect src;

    Bounds(int generation, Rect src) { this.generation = generation; this.src = src; }
  }

  static Rect source(Bitmap bitmap) {
    synchronized (cache) {
      Bounds cached = cache.get(bitmap);
      int generation = bitmap.getGenerationId();
      if (cached != null && cached.generation == generation) return cached.src;
      Rect box = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
      // Only bitmaps with alpha and at most 1,048,576 pixels, such as 1024x1024, are scanned; the
      // long cast keeps the product from overflowing int.
      if (bitmap.hasAlpha() && (long) bitmap.getWidth() * bitmap.getHeight() <= 1_048_576) {
        try {
          int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
          bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
          int[] bounds = AlphaBounds192.find(pixels, bitmap.getWidth(), bitmap.getHeight());
          if (bounds != null) box = new Rect(bounds[0], bounds[1], bounds[2], bounds[3]);
        } catch (RuntimeException ignored) {
        } catch (OutOfMemoryError ignored) {
        }
      }
      // The full-image box is cached too when scanning fails or is skipped, so it is not retried
      // until the generation changes.
      cache.put(bitmap, new Bounds(generation, box));
      return box;
    }
  }

  /** Dibuja un escudo ya cargado. Devuelve false si no puede dibujarlo. */
  public static boolean draw(ImageView view, Canvas canvas) {
    Drawable drawable = view.getDrawable();
    if (!(drawable instanceof BitmapDrawable)) return false;
    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
    if (bitmap == null || bitmap.isRecycled()) return false;
    Rect box = source(bitmap);
    int viewWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
    int viewHeight = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
    // target holds left, top, right and bottom inside the padded area; padding is added back
    // below.
    float[] target = AlphaBounds192.fit(box.width(), box.height(), viewWidth, viewHeight);
    if (target == null) return false;
    RectF dest = new RectF(view.getPaddingLeft() + target[0], view.getPaddingTop() + target[1],
        view.getPaddingLeft() + target[2], view.getPaddingTop() + target[3]);
    paint.setAlpha(view.getImageAlpha());
    paint.setColorFilter(view.getColorFilter());
    canvas.drawBitmap(bitmap, box, dest, paint);
    return true;
  }
}
