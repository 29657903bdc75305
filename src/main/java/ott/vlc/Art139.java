/*
 * Loads an image URL into an ImageView through the w0 request chain with Catalog134.art applied,
 * skipping null or empty URLs and ignoring any exception.
 */
package ott.vlc;

import android.content.Context;
import android.widget.ImageView;

import w0.a;
import w0.e_2;

public final class Art139 {

    public static void load(Context c, String url, ImageView v) {
        if (url == null || url.isEmpty()) return;
        try {
            a r = e_2.e(c).c(url);
            Catalog134.art(r);
            r.h();
            r.i(v);
        } catch (Exception ignored) { }
    }

    /**
     * Same as load except it calls g instead of h.
     */
    public static void loadFull(Context c, String url, ImageView v) {
        if (url == null || url.isEmpty()) return;
        try {
            a r = e_2.e(c).c(url);
            Catalog134.art(r);
            r.g();
            r.i(v);
        } catch (Exception ignored) { }
    }
}
