/*
 * Holds the screen's theme colours, rounded gold-stroked state backgrounds and two custom
 * drawables. Brand fits the splash logo, scaled down, into its bounds. Art draws either one of
 * five tiles or a wide banner from a single asset atlas that is decoded once and shared. install
 * applies the colours to the main menu, refreshes its focusable items through GoldMenu140, sets
 * the brand drawable and darkens the root view.
 */
package ott.vlc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mdprime.ottgold.R;

import java.io.InputStream;

/** Theme colours, button backgrounds and artwork drawables for the main screen. */
public final class Skin117 {
    public static final int DARK = 0xFF101112;
    public static final int GOLD = 0xFFE7BD69;
    /**
     * Static caches shared by every activity: the atlas is decoded once and one Brand instance is
     * reused.
     */
    static Bitmap atlas; static Drawable brand;
    /**
     * Returns null if opening or decoding fails; since the field stays null, the next call tries
     * again.
     */
    static Bitmap atlas(Context c) {
        if (atlas == null) try {
            InputStream in = c.getAssets().open("mdprime117-art.png");
            try { atlas = BitmapFactory.decodeStream(in); } finally { in.close(); }
        } catch (Exception ignored) {}
        return atlas;
    }
    static GradientDrawable plain(int fill, int stroke) {
        GradientDrawable g = new GradientDrawable(); g.setColor(fill); g.setCornerRadius(14f); g.setStroke(2, stroke); return g;
    }
    /**
     * A StateListDrawable uses the first entry that matches, so focused wins over pressed, pressed
     * over checked, and the empty set is the default.
     */
    public static StateListDrawable background() {
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_focused}, plain(0xFF443722, GOLD));
        s.addState(new int[]{android.R.attr.state_pressed}, plain(0xFF564224, GOLD));
        s.addState(new int[]{android.R.attr.state_checked}, plain(0xFF443722, GOLD));
        s.addState(new int[]{}, plain(0xFF1B1C1F, 0xFF454341));
        return s;
    }
    /**
     * Same as background but with no checked entry, so a checked item looks like the default
     * unless it is focused or pressed.
     */
    public static StateListDrawable menuBackground() {
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_focused}, plain(0xFF443722, GOLD));
        s.addState(new int[]{android.R.attr.state_pressed}, plain(0xFF564224, GOLD));
        s.addState(new int[]{}, plain(0xFF1B1C1F, 0xFF454341));
        return s;
    }
    static final class Brand extends Drawable {
        final Bitmap logo; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * inSampleSize 4 decodes the logo at a quarter of its width and height.
         */
        Brand(Context c) { int id=c.getResources().getIdentifier("logo_splash","mipmap",c.getPackageName()); BitmapFactory.Options o=new BitmapFactory.Options(); o.inSampleSize=4; logo=BitmapFactory.decodeResource(c.getResources(), id, o); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public void setAlpha(int a) { paint.setAlpha(a); } @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
        /**
         * Fits the logo inside the bounds and centres it: bounds 200x100 with a 400x100 logo gives
         * s = min(0.5, 1) = 0.5, a 200x50 image.
         */
        @Override public void draw(Canvas canvas) { if (logo == null) return; Rect b=getBounds(); if(b.isEmpty()) return; float lw=logo.getWidth(), lh=logo.getHeight(), s=Math.min(b.width()/lw,b.height()/lh); RectF d=new RectF(b.exactCenterX()-s*lw/2f,b.exactCenterY()-s*lh/2f,b.exactCenterX()+s*lw/2f,b.exactCenterY()+s*lh/2f); canvas.drawBitmap(logo,null,d,paint); }
    }
    /**
     * kind below zero selects the banner region, 0 to 4 select a tile, and larger values fall back
     * to tile 0.
     */
    static final class Art extends Drawable {
        final Bitmap bitmap; final int kind; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Art(Context c, int kind) { bitmap = atlas(c); this.kind=kind; }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public void setAlpha(int a) { paint.setAlpha(a); } @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
        @Override public void draw(Canvas canvas) {
            // Only tiles get the rounded clip. The dark fill is drawn even when the atlas could
            // not be loaded.
            Rect b=getBounds(); if(b.isEmpty()) return; int save=canvas.save(); if(kind>=0) roundClip(canvas,b); canvas.drawColor(0xFF0D1112); if(bitmap==null) { canvas.restoreToCount(save); return; }
            // Unknown kinds fall back to the first atlas tile.
            Rect d=new Rect(b); Rect src; if(kind<0) { src=new Rect(650,90,1672,495); d.left+=d.width()*2/5; } else { int[][] s={{34,500,345,808},{362,500,668,808},{690,500,986,808},{1007,500,1310,808},{1330,500,1636,808}}; int k=kind<s.length?kind:0; src=new Rect(s[k][0],s[k][1],s[k][2],s[k][3]); }
            // Cover scaling fills d and crops the overflow. Tile 0 is 311x308, so d of 300x200
            // gives scale = max(0.965, 0.649) = 0.965, about 300x297, clipped to 200 high.
            float scale=Math.max(d.width()/(float)src.width(), d.height()/(float)src.height()); RectF target=new RectF(d.exactCenterX()-src.width()*scale/2,d.exactCenterY()-src.height()*scale/2,d.exactCenterX()+src.width()*scale/2,d.exactCenterY()+src.height()*scale/2);
            // The inner save holds the clip to d, so it is undone before the outer restore removes
            // the rounded clip.
            int reveal=canvas.save(); canvas.clipRect(d); canvas.drawBitmap(bitmap,src,target,paint); if(kind<0) fade(canvas,getBounds()); canvas.restoreToCount(reveal); canvas.restoreToCount(save);
        }
        /**
         * The gradient covers the second fifth of the bounds, from the opaque fill colour to
         * transparent, blending the banner's left edge into the background.
         */
        private static void fade(Canvas canvas, Rect b) { GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xFF0D1112,0}); int w=b.width()/5,left=b.left+w*2; g.setBounds(left,b.top,left+w,b.bottom); g.draw(canvas); }
        /**
         * Clips to the bounds inset by 2 px with a 14 px corner radius, the same radius that plain
         * uses.
         */
        private static void roundClip(Canvas canvas, Rect b) { RectF r=new RectF(b); r.inset(2,2); Path p=new Path(); p.addRoundRect(r,14,14,Path.Direction.CW); canvas.clipPath(p); }
    }
    public static void install(Activity a) {
        View main=a.findViewById(R.id.main_rb);
        // The menu background is the DARK colour with alpha 0xF5, so it is slightly translucent.
        if(main instanceof ViewGroup) { main.setBackgroundColor(0xF5101112); ViewGroup menu=(ViewGroup)main; for(int i=0;i<menu.getChildCount();i++) { View child=menu.getChildAt(i); if(child.isFocusable()) GoldMenu140.refresh(child); }
            View brandIcon=menu.findViewWithTag("ott43_brand_icon"); if(brandIcon instanceof ImageView) { if(brand==null) brand=new Brand(a); ((ImageView)brandIcon).setImageDrawable(brand); }
        }
        // The root id is looked up by name at runtime, and nothing is recoloured when no view is
        // found.
        View root=a.findViewById(a.getResources().getIdentifier("root","id",a.getPackageName())); if(root!=null) root.setBackgroundColor(DARK);
    }
}
