package ott.vlc;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONObject;

public final class SportAssets {
    /**
     * Missing keys read as empty strings. True only when AssetRules yields a non-empty scene code.
     */
    public static boolean has(JSONObject ev) {
        return !AssetRules.scene(ev.optString("sport"), ev.optString("event"), ev.optString("competition")).isEmpty();
    }
    /**
     * Without a scene code nothing is added and false is returned. Otherwise a full-size,
     * non-focusable image is inserted behind the existing children.
     */
    public static boolean background(FrameLayout root, JSONObject ev) {
        String code = AssetRules.scene(ev.optString("sport"),ev.optString("event"),ev.optString("competition"));
        if (code.isEmpty()) return false;
        // Packaged artwork; F1 and MotoGP use their own files.
        String path = code.equals("f1") ? "sports/ott192-f1.jpg"
                : code.equals("motogp") ? "sports/ott192-motogp.jpg"
                : "sport-scenes/"+code+".webp";
        ImageView image = new ImageView(root.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setFocusable(false);
        image.setContentDescription(code);
        root.addView(image, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Art139.load(root.getContext(),"file:///android_asset/"+path,image);
        return true;
    }
}
