/*
 * Fills a card with bundled artwork plus a gradient overlay when the row maps to one, and returns
 * true. Custom or unmatched rows leave the card untouched and return false. The image is added
 * before the overlay so that the gradient draws on top.
 */
package ott.vlc;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONObject;

/** Fills a card with a bundled motorsport photograph under a gradient overlay. */
public final class MotorPhotos192
{
    public static boolean bind(FrameLayout card, JSONObject row, boolean focused)
    {
        // Custom rows keep their own content.
        if(LiveGuide197.custom(row))return false;
        String asset=MotorArtwork192.asset(row);
        if(asset.isEmpty())return false;
        ImageView image=new ImageView(card.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(0xFF101419);
        image.setFocusable(false);
        image.setContentDescription(asset.contains("motogp")
            ?"Fotografía ilustrativa de MotoGP":"Fotografía ilustrativa de Fórmula 1");
        // -1 is MATCH_PARENT, so the image covers the whole card.
        card.addView(image,new FrameLayout.LayoutParams(-1,-1));
        Art139.load(card.getContext(),"file:///android_asset/sports/"+asset,image);
        View overlay=new View(card.getContext());
        overlay.setFocusable(false);
        // Focused cards darken from the left edge. Other cards darken toward the bottom, where
        // text usually sits.
        overlay.setBackground(new GradientDrawable(
            focused?GradientDrawable.Orientation.LEFT_RIGHT:GradientDrawable.Orientation.TOP_BOTTOM,
            focused?new int[]{0xCC080B0D,0x33080B0D,0x05080B0D}
                :new int[]{0x00080B0D,0x00080B0D,0xB8080B0D}));
        card.addView(overlay,new FrameLayout.LayoutParams(-1,-1));
        return true;
    }
}
