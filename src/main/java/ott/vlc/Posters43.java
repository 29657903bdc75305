/*
 * Shows a channel logo. It looks up the channel by id in data.ChannelRegistry.channelsById through
 * reflection, then walks getLogo, getImage and getBig, falling back to getSmall when the big URL
 * is null or empty. The URL and image view then go to objects from w0.e_2 and w0.a. Each missing
 * link returns early and any exception is swallowed.
 */
package ott.vlc;

import android.content.Context;
import android.widget.ImageView;

import java.util.Map;

/** Loads a channel's logo into an image view, preferring the big image over the small one. */
final class Posters43 {
    static void show(ImageView image, int chid) {
        try {
            Class<?> e = Class.forName("data.ChannelRegistry");
            Object channels = e.getField("channelsById").get(null);
            if (!(channels instanceof Map)) return;
            // chid is boxed to Integer, so the lookup only finds channels stored under Integer
            // keys.
            Object channel = ((Map<?, ?>) channels).get(chid);
            if (channel == null) return;
            Object logo = channel.getClass().getMethod("getLogo").invoke(channel);
            if (logo == null) return;
            Object media = logo.getClass().getMethod("getImage").invoke(logo);
            if (media == null) return;
            String url = (String) media.getClass().getMethod("getBig").invoke(media);
            if (url == null || url.isEmpty()) url = (String) media.getClass().getMethod("getSmall").invoke(media);
            if (url == null || url.isEmpty()) return;
            Object loader = Class.forName("w0.e_2").getMethod("e", Context.class).invoke(null, image.getContext());
            Object job = loader.getClass().getMethod("d", Class.class).invoke(loader, String.class);
            Class<?> jobClass = Class.forName("w0.a");
            // Sets field i to the URL and k to true on the object returned by d, before calling g
            // and then i with the view.
            jobClass.getField("i").set(job, url);
            jobClass.getField("k").setBoolean(job, true);
            job.getClass().getMethod("g").invoke(job);
            job.getClass().getMethod("i", ImageView.class).invoke(job, image);
        } catch (Exception ignored) {}
    }
}
