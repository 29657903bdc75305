/*
 * Decodes one crest asset on the crest worker thread and stores it in the shared cache. It then
 * hands the bitmap, or null on failure, to the main thread for every view queued under its path.
 */
package ott.vlc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

class CrestLoadTask implements Runnable {
    CrestLoadTask(Context app, String path) {
        this.app = app; this.path = path;
    }

    private final Context app; private final String path;

    public void run() {
        Bitmap bitmap = null;
        try {
            // The first pass reads only the dimensions so sample can pick a power-of-two
            // downscale; the asset is opened again because the first stream is used up.
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            InputStream in = app.getAssets().open(path);
            try { BitmapFactory.decodeStream(in, null, bounds); } finally { in.close(); }
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = GuideCrest154.sample(bounds.outWidth, bounds.outHeight);
            in = app.getAssets().open(path);
            try { bitmap = BitmapFactory.decodeStream(in, null, options); } finally { in.close(); }
            if (bitmap != null) GuideCrest154.cache.put(path, bitmap);
        } catch (OutOfMemoryError memory) { GuideCrest154.cache.evictAll(); Diagnostics134.event("GUIDE154_CREST_MEMORY"); }
        catch (Exception missingAsset) { Diagnostics134.event("GUIDE154_CREST_FAIL"); }
        List<WeakReference<ImageView>> waiters;
        // Removing the entry under the lock lets the next bind for this path start a fresh load,
        // including after a failure.
        synchronized (GuideCrest154.pending) { waiters = GuideCrest154.pending.remove(path); }
        if (waiters != null) GuideCrest154.ui.post(new CrestDeliverTask(bitmap, waiters, path));
    }
}
