/*
 * Loads sport icons into ImageViews through three levels: an in-memory LruCache, a hashed PNG file
 * in the app cache directory, then an asset bundled with the app or a download through SportsNet.
 * bind tags the view with the asset key and serves a memory hit at once. Otherwise it queues the
 * view in pending, so concurrent requests for one key share a single load. Loads run on pool and
 * downloads on remote, and the loader ends in complete, which clears the pending entry and posts
 * the bitmap to the main thread for views whose tag still matches.
 */
package ott.vlc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class SportsIcons {
  /**
   * Two threads read disk files and bundled assets, while network fetches wait on the separate
   * remote pool.
   */
  private static final ExecutorService pool = Executors.newFixedThreadPool(2);
  static final ExecutorService remote = Executors.newFixedThreadPool(2);
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * The budget is 4 MiB of bitmap bytes, because sizeOf reports getByteCount; a 160x160 ARGB_8888
   * SVG render counts 102,400 bytes, so about 40 of them fit.
   */
  private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
    @Override
    protected int sizeOf(String key, Bitmap value) {
      return value.getByteCount();
    }
  };
  /**
   * Maps an asset key to the views waiting for it and is guarded by locking the map itself. An
   * entry's presence means a load is in flight, and weak references let a discarded view be
   * collected before its load ends.
   */
  private static final Map<String, ArrayList<WeakReference<ImageView>>> pending = new HashMap<>();

  static void bind(final ImageView view, final String asset) {
    // The tag is set first, even for empty or cached assets, so an earlier load still pending for
    // this view skips it, because complete compares the tag.
    view.setTag(asset);
    if (asset == null || asset.isEmpty()) return;
    Bitmap cached = memory.get(asset);
    if (cached != null) {
      view.setImageBitmap(cached);
      return;
    }
    final String key = asset;
    final Context context = view.getContext().getApplicationContext();
    // A request for a key that is already loading only joins the waiting list and starts no new
    // task.
    synchronized (pending) {
      ArrayList<WeakReference<ImageView>> waiting = pending.get(key);
      if (waiting != null) {
        waiting.add(new WeakReference<>(view));
        return;
      }
      waiting = new ArrayList<>();
      waiting.add(new WeakReference<>(view));
      pending.put(key, waiting);
    }
    pool.execute(new Runnable() {
      @Override
      public void run() {
        try {
          // On a disk hit the saved PNG is decoded without resampling; a file that fails to decode
          // falls through to the bundled and remote sources.
          File file = file(context, key);
          if (file.isFile()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null) {
              complete(key, bitmap);
              return;
            }
          }
          byte[] data;
          try {
            // Only an IOException, such as a missing asset or one over 1,500,000 bytes, leads to a
            // download; any other failure reaches the outer catch and ends the load with no
            // bitmap.
            data = bundled(context, key);
          } catch (IOException bundledError) {
            // Not shipped with the app: download it instead.
            remote.execute(new Runnable() {
              @Override
              public void run() {
                try {
                  // A decoded download is saved to disk, so the next cold load takes the file
                  // path.
                  Bitmap remoteBitmap = decode(SportsNet.get(key, 1500000));
                  save(context, key, remoteBitmap);
                  complete(key, remoteBitmap);
                } catch (Exception ignored) {
                  complete(key, null);
                }
              }
            });
            return;
          }
          Bitmap bitmap = decode(data);
          save(context, key, bitmap);
          complete(key, bitmap);
        } catch (Exception ignored) {
          complete(key, null);
        }
      }
    });
  }

  /**
   * A null bitmap ends a failed load: the key still leaves pending, so a later bind starts a new
   * load, but no view is touched.
   */
  static void complete(final String key, final Bitmap bitmap) {
    if (bitmap != null) memory.put(key, bitmap);
    final ArrayList<WeakReference<ImageView>> targets;
    synchronized (pending) {
      targets = pending.remove(key);
    }
    if (bitmap == null || targets == null) return;
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (WeakReference<ImageView> reference : targets) {
          ImageView view = reference.get();
          if (view != null && key.equals(view.getTag())) view.setImageBitmap(bitmap);
        }
      }
    });
  }

  /**
   * Raster input is checked from its header bounds and rejected unless both sides are 1 to 4096
   * pixels.
   */
  static Bitmap decode(byte[] data) throws Exception {
    // PNG and JPEG are recognised by their signature bytes; anything else is treated as SVG.
    boolean png = data.length > 4 && data[0] == (byte) 0x89 && data[1] == 0x50 && data[2] == 0x4e;
    boolean jpeg = data.length > 2 && data[0] == (byte) 0xff && data[1] == (byte) 0xd8;
    if (png || jpeg) {
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 4096 || bounds.outHeight > 4096) throw new IOException("Invalid image");
      // The sample size doubles until the longer side is at most 320. For 1000x800 the sizes are
      // 1000, 500 and 250 at samples 1, 2 and 4, so 4 is used.
      int sample = 1;
      int largest = Math.max(bounds.outWidth, bounds.outHeight);
      while (largest / sample > 320) sample *= 2;
      bounds.inSampleSize = sample;
      bounds.inJustDecodeBounds = false;
      // A null result travels on, and save and complete both treat it as a failed load.
      return BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
    }
    // Non-raster bytes are read as UTF-8 markup, refused if they declare a DOCTYPE or ENTITY, and
    // rendered into a fixed 160x160 bitmap whatever the SVG's own size.
    String markup = new String(data, "UTF-8");
    if (markup.contains("<!ENTITY") || markup.contains("<!DOCTYPE")) throw new IOException("External XML disallowed");
    SVG svg = SVG.getFromString(markup);
    Bitmap bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawPicture(svg.renderToPicture(160, 160));
    return bitmap;
  }

  /**
   * The disk name is the key's SHA-256 hex plus .png, so any key gives a fixed-length, path-safe
   * name; the directory is created on each call.
   */
  static File file(Context context, String key) throws Exception {
    File dir = new File(context.getCacheDir(), "sports77-icons");
    dir.mkdirs();
    return new File(dir, hex(key) + ".png");
  }

  /**
   * The PNG is written to a .tmp sibling and renamed over the target, so file() never names a
   * partly written icon. Errors at any step are swallowed and only cost a later reload.
   */
  static void save(Context context, String key, Bitmap bitmap) {
    if (bitmap == null) return;
    try {
      File file = file(context, key);
      File temporary = new File(file.getPath() + ".tmp");
      FileOutputStream output = new FileOutputStream(temporary);
      try {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
      } finally {
        output.close();
      }
      if (!temporary.renameTo(file)) temporary.delete();
      // Trim the disk cache to the 300 most recent icons once it grows past 350.
      File[] files = file.getParentFile().listFiles();
      if (files != null && files.length > 350) {
        // Sorting puts the oldest modification first, so the loop removes the oldest files.length
        // - 300; 351 files lose 51.
        Arrays.sort(files, new Comparator<File>() {
          @Override
          public int compare(File left, File right) {
            return left.lastModified() < right.lastModified() ? -1 : (left.lastModified() > right.lastModified() ? 1 : 0);
          }
        });
        for (int i = 0; i < files.length - 300; i++) files[i].delete();
      }
    } catch (Exception ignored) {
    }
  }

  static byte[] bundled(Context context, String key) throws Exception {
    // The key is assumed to begin with assets/, and the path gets a .png extension:
    // assets/crests/club.svg becomes sports/crests/club.png.
    String raw = "sports/" + key.substring("assets/".length());
    String path = raw.replaceFirst("\\.[^.]+$", ".png");
    InputStream input = context.getAssets().open(path);
    try {
      return SportsNet.read(input, 1500000);
    } finally {
      input.close();
    }
  }

  static String hex(String value) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
    StringBuilder result = new StringBuilder();
    // Masking with 255 turns each signed byte into 0..255, so each prints as two lowercase hex
    // digits, 64 characters in all.
    for (byte item : digest) result.append(String.format(Locale.US, "%02x", item & 255));
    return result.toString();
  }
}
