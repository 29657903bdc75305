/*
 * Styles a news action button for remote-control focus. When focused or pressed it shows a gold
 * gradient, a thick light border and dark text. Otherwise it shows a dark gradient and light text
 * with a thin border, gold for favorites and grey for the rest. All sizes scale with screen width.
 */
package ott.vlc;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.widget.TextView;

public final class NewsButtonFocus181 {
    public static void apply(TextView button,boolean favorite){
        // Sizes are based on a 1920 px width. At 1280 px the scale is 0.667, so the 14 px corner
        // radius becomes about 9.3. The scale never drops below 0.25.
        float scale=Math.max(.25f,button.getResources().getDisplayMetrics().widthPixels/1920f);
        // Clears the tint and the system focus highlight so that only these drawables show the
        // state.
        if(Build.VERSION.SDK_INT>=21)button.setBackgroundTintList(null);
        if(Build.VERSION.SDK_INT>=26)button.setDefaultFocusHighlightEnabled(false);
        StateListDrawable states=new StateListDrawable();
        // A StateListDrawable picks the first matching entry, so the empty state must come last.
        states.addState(new int[]{android.R.attr.state_pressed},shape(scale,true,favorite));
        states.addState(new int[]{android.R.attr.state_focused},shape(scale,true,favorite));
        states.addState(new int[0],shape(scale,false,favorite));
        button.setBackground(states);
        button.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_pressed},{android.R.attr.state_focused},new int[0]},new int[]{0xff0b0d0e,0xff0b0d0e,0xfff4f2ed}));
    }
    static GradientDrawable shape(float scale,boolean active,boolean favorite){
        GradientDrawable shape=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,active?new int[]{0xfff2d085,0xffc49b4f}:new int[]{0xff202326,0xff111416});
        shape.setCornerRadius(14*scale);
        // The stroke is at least 1 px: 4 px when active and 1 px when idle, before scaling.
        shape.setStroke(Math.max(1,Math.round((active?4:1)*scale)),active?0xffffe4a6:(favorite?0xffe7bd69:0xff66696c));
        return shape;
    }
}
