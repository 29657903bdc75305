/*
 * Runs on the main thread after a crest load ends. It sets the bitmap on each waiting view that is
 * still alive and whose tag still names the loaded path. A null bitmap leaves every view as bind
 * cleared it.
 */
package ott.vlc;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

/** Delivers a decoded crest only to holders that still request the same asset. */
class CrestDeliverTask implements Runnable {
    CrestDeliverTask(Bitmap bitmap, List targets, String path) {
        this.bitmap = bitmap; this.targets = targets; this.path = path;
    }

    private final Bitmap bitmap; private final List targets; private final String path;

    public void run() {
        if (bitmap == null) return;
        Iterator it = targets.iterator();
        while (it.hasNext()) { ImageView image = (ImageView) ((WeakReference) it.next()).get(); if (image != null && path.equals(image.getTag(GuideCrest154.TAG))) image.setImageBitmap(bitmap); }
    }
}
