// Stand-in for an image-loading library (obfuscated in the original build as package w0; Posters43
// names its entry class w0.e, Art139 w0.e_2). It loads the image itself: the URL (http(s), file: or
// file:///android_asset/) is read on a background thread, decoded with BitmapFactory and set on the
// ImageView on the main thread; decoded bitmaps stay in a small memory cache.
package w0;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.WeakHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class e_2 {
    /** Decoded bitmaps by size mode and URL, up to an eighth of the heap. */
    static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /** The latest request of each view (main thread only): an older one finishing late is dropped. */
    static final WeakHashMap<ImageView, a> targets = new WeakHashMap<ImageView, a>();
    /** Runs requests by priority, then in the order they were made. */
    static final ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "w0-image");
            thread.setDaemon(true);
            return thread;
        }
    });

    static {
        executor.allowCoreThreadTimeOut(true);
    }

    final Context context;

    e_2(Context context) {
        this.context = context;
    }

    /** The loader for a context (with). */
    public static e_2 e(Context context) {
        return new e_2(context.getApplicationContext());
    }

    /** A request for the image at url (load). */
    public a c(String url) {
        a request = d(Bitmap.class);
        request.i = url;
        request.k = true;
        return request;
    }

    /** A request without its URL yet (as); the image is always decoded to a Bitmap. */
    public a d(Class<?> resourceClass) {
        return new a(this);
    }
}
