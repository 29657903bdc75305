/*
 * Replaces the top bar's image search button with a text Button that keeps its id, tag, index and
 * side margins, links left and right focus to the nearest focusable neighbours, and opens search
 * on click. The search entry then gets a text label and a SearchIcon190 once, guarded by a marker
 * tag, and is restyled through NewsButtonFocus181 on every call and after each focus change. A
 * second marker tag makes sure the bar's global focus listener is added only once, so install can
 * be called repeatedly.
 */
package ott.vlc;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/** Restyles the top bar search entry as a labelled button with a search icon. */
public final class SearchStyle190 {
    /**
     * The scale is screen width over 1920, floored at 0.25, and the result is at least 1. On a
     * 1280 px wide screen the ratio is about 0.667, so px(140) gives 93.
     */
    static int px(Activity context, int pixelsOn1920Wide) {
        float ratio = Math.max(0.25f, context.getResources().getDisplayMetrics().widthPixels / 1920f);
        return Math.max(1, Math.round(pixelsOn1920Wide * ratio));
    }
    /**
     * Styles the view right away and again on the next message-loop pass. The second run only
     * happens if the view still exists and is shown, and the weak reference keeps the queued task
     * from holding the view.
     */
    static void paint(View view) {
        if (view instanceof TextView) {
            NewsButtonFocus181.apply((TextView)view, false);
            WeakReference<View> weak = new WeakReference<>(view);
            view.post(new Runnable() { @Override public void run() {
                View current = weak.get();
                if (current instanceof TextView && current.isShown()) NewsButtonFocus181.apply((TextView)current, false);
            }});
        }
    }
    public static void install(final Activity activity) {
        // Returns early so no views are touched in an activity that is closing or already
        // destroyed.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        ViewGroup bar = TopNav43.bar(activity); if (bar == null) return;
        View search = bar.findViewWithTag("ott43_search");
        // Only a direct child ImageButton is swapped. The new Button carries the same tag, so
        // later calls skip this block and only restyle.
        if (search instanceof ImageButton && search.getParent() == bar) {
            int index = bar.indexOfChild(search); boolean hadFocus = search.isFocused();
            // Reusing the id keeps any nextFocus links that point at the old button working, and
            // the tag lets findViewWithTag and the focus listener find the replacement.
            Button button = new Button(activity); button.setId(search.getId()); button.setTag("ott43_search");
            button.setFocusable(true); button.setFocusableInTouchMode(true); button.setAllCaps(false); button.setContentDescription("Buscar canales");
            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(px(activity,140), px(activity,82));
            if (search.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m=(ViewGroup.MarginLayoutParams)search.getLayoutParams(); lp.leftMargin=m.leftMargin; lp.rightMargin=m.rightMargin; }
            // Removing the old view and adding the new one at the same index keeps the bar's
            // order.
            bar.removeViewAt(index); bar.addView(button,index,lp);
            // Searches outward from the new button for the closest focusable sibling on each side.
            for(int i=index-1;i>=0;i--) if(bar.getChildAt(i).isFocusable()) { button.setNextFocusLeftId(bar.getChildAt(i).getId()); break; }
            for(int i=index+1;i<bar.getChildCount();i++) if(bar.getChildAt(i).isFocusable()) { button.setNextFocusRightId(bar.getChildAt(i).getId()); break; }
            button.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { SearchFocus189.open(activity); } });
            // The removed view loses focus, so it is handed to the new button if the old one had
            // it.
            if(hadFocus) button.requestFocus(); search=button;
        }
        if(search instanceof TextView) {
            // Resource id tag marking a button that has already been styled.
            TextView button=(TextView)search; Object done=button.getTag(2131693968);
            // The marker stops text, size and icon from being set again on later calls, while
            // paint below still runs every time.
            if(!Boolean.TRUE.equals(done)) { button.setTag(2131693968,Boolean.TRUE); button.setText("Buscar");
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX,px(activity,23)); button.setSingleLine(true);
                button.setPadding(px(activity,10),0,px(activity,10),0);
                // setCompoundDrawables draws drawables at their existing bounds, so the icon's
                // size must be set first.
                SearchIcon190 icon=new SearchIcon190(button); icon.setBounds(0,0,px(activity,36),px(activity,36));
                button.setCompoundDrawables(icon,null,null,null); button.setCompoundDrawablePadding(px(activity,8));
            }
            paint(button);
        }
        // Resource id tag marking a bar whose focus listener is already registered.
        if(!Boolean.TRUE.equals(bar.getTag(2131693969))) { bar.setTag(2131693969,Boolean.TRUE);
            // The global listener fires for any focus change in the window's view tree, so both
            // sides are filtered by the search tag.
            bar.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
                // The view losing focus is repainted too, so it drops its focused look.
                @Override public void onGlobalFocusChanged(View oldFocus,View newFocus) { if(oldFocus!=null&&"ott43_search".equals(oldFocus.getTag())) paint(oldFocus); if(newFocus!=null&&"ott43_search".equals(newFocus.getTag())) paint(newFocus); }
            });
        }
    }
}
