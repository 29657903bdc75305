/*
 * Loads crest images from app assets into ImageViews off the main thread. bind serves cache hits
 * at once. Otherwise it records the view in the pending map under the asset path and queues one
 * CrestLoadTask per path, which fills the cache and posts a CrestDeliverTask through ui. Views are
 * held weakly and matched by tag, so a recycled view gets only its latest crest.
 */
package ott.vlc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class GuideCrest154 {
    static final int TAG = 0x7f154001;
    /**
     * The budget is in bytes: one thirty-second of the heap limit, clamped to 1–4 MB. A 256 MB
     * heap gives 8 MB, which is capped to 4 MB.
     */
    static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) Math.max(1024L * 1024L, Math.min(4L * 1024L * 1024L, Runtime.getRuntime().maxMemory() / 32L))) { protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); } };
    static final Handler ui = new Handler(Looper.getMainLooper());
    static final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(64));
    static final Map<String, List<WeakReference<ImageView>>> pending = new HashMap<String, List<WeakReference<ImageView>>>();

    public static void bind(ImageView image, String path) {
        image.setTag(TAG, path); Bitmap cached = cache.get(path);
        if (cached != null) { image.setImageBitmap(cached); return; }
        image.setImageDrawable(null);
        Context app = image.getContext().getApplicationContext();
        synchronized (pending) {
            List<WeakReference<ImageView>> waiters = pending.get(path);
            if (waiters != null) {
                if (waiters.size() < 64) waiters.add(new WeakReference<ImageView>(image));
                return;
            }
            waiters = new ArrayList<WeakReference<ImageView>>(); waiters.add(new WeakReference<ImageView>(image)); pending.put(path, waiters);
        }
        try { worker.execute(new CrestLoadTask(app, path)); }
        catch (RejectedExecutionException saturated) {
            // With one thread and 64 queue slots, a rejected load drops its waiters so a later
            // bind can retry.
            synchronized (pending) { pending.remove(path); }
            Diagnostics134.event("GUIDE154_CREST_QUEUE_FULL");
        }
    }
    /**
     * Doubles the divisor until the longer side fits in 256 px or the divisor reaches 128. A
     * 1000x600 asset gives 1000, 500, then 250, so the result is 4.
     */
    public static int sample(int width, int height) { int result = 1; while (Math.max(width, height) / result > 256 && result < 128) result *= 2; return result; }
}
