/*
 * Handles DPAD arrows on the news page directly. A down arrow is first offered to
 * News112.navigation. If that declines, FocusFinder picks the next focusable view in that
 * direction inside the page root. The matching up is then swallowed.
 */
package ott.vlc;

import android.app.Activity;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.WeakHashMap;

/** Resuelve las cuatro direcciones de forma síncrona dentro de la raíz de la página. */
public final class NewsGrid15 {
    /**
     * Holds, per activity, the arrow whose down was handled, so that only that arrow's up is
     * consumed.
     */
    static final WeakHashMap<Activity,Integer> armed=new WeakHashMap<>();
    public static boolean key(Activity activity,KeyEvent event){
        int code=event.getKeyCode();
        // Relies on DPAD_UP through DPAD_RIGHT being consecutive key codes.
        if(code<KeyEvent.KEYCODE_DPAD_UP||code>KeyEvent.KEYCODE_DPAD_RIGHT)return false;
        int action=event.getAction();
        if(action==KeyEvent.ACTION_UP){
            Integer pressed=armed.remove(activity);
            // The entry is always cleared, but the up is consumed only if it matches the armed
            // arrow; a LEFT down followed by a RIGHT up passes through.
            return pressed!=null&&code==pressed;
        }
        if(action!=KeyEvent.ACTION_DOWN)return false;
        News112.Page page=News112.page.get();
        if(page==null||page.activity!=activity||!page.current())return false;
        LinearLayout root=page.root;
        View focus=activity.getCurrentFocus();
        // Focus outside the page root is left to the system.
        if(focus==null||!TopNav43.inside(focus,root)){
            return false;
        }
        armed.put(activity,code);
        if(!News112.navigation(activity,event)){
            int direction=code==KeyEvent.KEYCODE_DPAD_UP?View.FOCUS_UP:code==KeyEvent.KEYCODE_DPAD_DOWN?View.FOCUS_DOWN:code==KeyEvent.KEYCODE_DPAD_LEFT?View.FOCUS_LEFT:View.FOCUS_RIGHT;
            View next=FocusFinder.getInstance().findNextFocus(root,focus,direction);
            // Focus moves only to a shown, enabled, focusable view inside the root. If there is
            // none, focus stays put but the key is still consumed.
            if(next!=null&&next!=focus&&TopNav43.inside(next,root)&&next.isShown()&&next.isEnabled()&&next.isFocusable())next.requestFocus();
        }
        return true;
    }
}
