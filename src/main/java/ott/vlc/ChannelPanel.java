package ott.vlc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mdprime.ottgold.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.welbenix.android.Spark;
import org.welbenix.android.beans.ChannelBean;

/**
 * The channel side of the live menu: the logos of the channel rows and of the preview panel, the
 * guide panel inside the preview box, and the host's own player when the menu comes back.
 */
public final class ChannelPanel {
    static final ExecutorService loader = Executors.newFixedThreadPool(2);
    static final Handler main = new Handler(Looper.getMainLooper());
    /** Bounded by bitmap bytes; logos are decoded at most 160 px on their long side. */
    static final LruCache<String, Bitmap> logos = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /** Shows the channel's logo in the row; a recycled row drops the logo of its previous channel. */
    public static void bindRow(View row, ChannelBean channel) {
        View logo = row.findViewById(R.id.channel_logo);
        if (logo instanceof ImageView) load((ImageView) logo, logo(channel), true);
    }

    /** The preview panel's logo (set from the row by TvUi) is loaded from the channel's own logo. */
    public static void selected(View row) {
        View root = row.getRootView().findViewById(R.id.live_menu);
        if (root == null || !(row.getTag() instanceof ChannelBean)) return;
        View preview = root.findViewById(root.getResources().getIdentifier("ott_channel_logo", "id", root.getContext().getPackageName()));
        String url = logo((ChannelBean) row.getTag());
        if (preview instanceof ImageView) load((ImageView) preview, url, false);
    }

    /** The guide panel only shows text: like the preview box it takes no focus and no clicks. */
    public static void layout(FrameLayout preview, LinearLayout panel) {
        panel.setFocusable(false);
        panel.setClickable(false);
    }

    /**
     * The menu is back over the host's own live player. ExoPlayer goes on in the preview box
     * (NativePreview, which hands the picture back when the menu closes); Android's VideoView can't
     * move its picture, so it stops.
     */
    public static void stopNative(Activity activity) {
        View slot = activity.findViewById(R.id.ott_preview);
        if (Spark.J1 != 0 && Spark.H1 != null && slot instanceof FrameLayout && slot.isShown()) {
            NativePreview.hide(activity);
            NativePreview.current = new NativePreview(activity, Spark.H1, Spark.F1, (FrameLayout) slot);
            return;
        }
        try {
            activity.getClass().getMethod("stopSource").invoke(activity);
        } catch (Exception ignored) {
        }
    }

    static String logo(ChannelBean channel) {
        if (channel == null || channel.getLogo() == null || channel.getLogo().getImage() == null) return null;
        ChannelBean.LogoBean.ImageBean image = channel.getLogo().getImage();
        String url = image.getSmall() != null && !image.getSmall().isEmpty() ? image.getSmall() : image.getBig();
        return url == null || url.isEmpty() ? null : url;
    }

    /**
     * Each request replaces the view's LogoTicket, so only the latest one may set the image. With
     * clear, the view is emptied until its logo arrives (or stays empty without one).
     */
    static void load(ImageView view, final String url, boolean clear) {
        final Object ticket = LogoTicket.assign(view);
        Bitmap cached = url == null ? null : logos.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        if (clear) view.setImageDrawable(null);
        if (url == null) return;
        final WeakReference<ImageView> target = new WeakReference<ImageView>(view);
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                if (bitmap == null) return;
                logos.put(url, bitmap);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageView view = target.get();
                        if (LogoTicket.matches(view, ticket)) view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    static Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != 200) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    // Logos are small; anything over 2 MB is not one.
                    if (out.size() > 2 * 1024 * 1024) return null;
                }
            }
            byte[] data = out.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) return null;
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / sample > 160) sample *= 2;
            options.inSampleSize = sample;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception failed) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
