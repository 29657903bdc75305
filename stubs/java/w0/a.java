// Stand-in for an image-loading library's request (obfuscated in the original build as w0.a; Posters43
// reaches it as w0.c): the URL (field i, set together with k), the size mode (g full size, h scaled
// down to the view) and the priority (u, raised by Catalog134.art); i(ImageView) loads the image into
// the view, from the memory cache when it is there. A failed load leaves the view as it was.
package w0;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicLong;

public class a implements Runnable, Comparable<a> {
    public enum Priority { IMMEDIATE, HIGH, NORMAL, LOW }

    static final String ASSETS = "file:///android_asset/";
    static final AtomicLong sequence = new AtomicLong();

    /** The model: the image's URL. */
    public Object i;
    /** Whether the model was set. */
    public boolean k;
    Priority u = Priority.NORMAL;

    final e_2 loader;
    boolean thumbnail;
    ImageView view;
    int width, height;
    long order;

    a(e_2 loader) {
        this.loader = loader;
    }

    /** Full size. */
    public a g() {
        thumbnail = false;
        return this;
    }

    /** Scaled down to the view's size. */
    public a h() {
        thumbnail = true;
        return this;
    }

    /** Loads the image into the view (into); call on the main thread. */
    public void i(ImageView view) {
        if (!k || i == null) throw new IllegalArgumentException("No URL set before i(ImageView)");
        this.view = view;
        width = view.getWidth() > 0 ? view.getWidth() : view.getLayoutParams() != null ? view.getLayoutParams().width : 0;
        height = view.getHeight() > 0 ? view.getHeight() : view.getLayoutParams() != null ? view.getLayoutParams().height : 0;
        e_2.targets.put(view, this);
        Bitmap cached = e_2.cache.get(key());
        if (cached != null) {
            e_2.targets.remove(view);
            view.setImageBitmap(cached);
            return;
        }
        order = sequence.incrementAndGet();
        e_2.executor.execute(this);
    }

    String key() {
        return (thumbnail ? "h" + width + "x" + height + ":" : "g:") + i;
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        try {
            bitmap = decode(read(String.valueOf(i)));
        } catch (Exception ignored) {
        }
        if (bitmap != null) e_2.cache.put(key(), bitmap);
        final Bitmap result = bitmap;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (e_2.targets.get(view) != a.this) return;
                e_2.targets.remove(view);
                if (result != null) view.setImageBitmap(result);
            }
        });
    }

    byte[] read(String url) throws Exception {
        InputStream in;
        if (url.startsWith(ASSETS)) {
            in = loader.context.getAssets().open(url.substring(ASSETS.length()));
        } else {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() / 100 != 2) {
                ((HttpURLConnection) connection).disconnect();
                return null;
            }
            in = connection.getInputStream();
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    Bitmap decode(byte[] data) {
        if (data == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (thumbnail && width > 0 && height > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) sample *= 2;
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    @Override
    public int compareTo(a other) {
        if (u != other.u) return u.compareTo(other.u);
        return Long.compare(order, other.order);
    }
}
