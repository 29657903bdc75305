/*
 * Turns a center or Enter press on a news card into a click on release. The down records the
 * focused card per activity. The up clicks that card only if it is still a focused card and the
 * press was not canceled.
 */
package ott.vlc;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import java.util.Iterator;
import java.util.WeakHashMap;

import org.json.JSONObject;

/** Convierte Enter/DPAD_CENTER en el mismo click nativo de la tarjeta enfocada. */
public final class NewsInput14 {
    /**
     * The card whose press is in progress, per activity.
     */
    static final WeakHashMap<Activity,View> armed=new WeakHashMap<>();
    public static boolean key(Activity activity,KeyEvent event){
        int code=event.getKeyCode();
        if(code!=KeyEvent.KEYCODE_DPAD_CENTER&&code!=KeyEvent.KEYCODE_ENTER&&code!=KeyEvent.KEYCODE_NUMPAD_ENTER)return false;
        // The armed card holds its activity, so entries of finishing activities are dropped here.
        for(Iterator<Activity> it=armed.keySet().iterator();it.hasNext();)if(it.next().isFinishing())it.remove();
        int action=event.getAction();
        if(action==KeyEvent.ACTION_UP){
            View expected=armed.remove(activity);
            // An up with no recorded down passes through.
            if(expected==null)return false;
            if(!event.isCanceled()&&card(activity,expected)&&activity.getCurrentFocus()==expected)expected.performClick();
            return true;
        }
        if(action!=KeyEvent.ACTION_DOWN)return false;
        // Repeats from a held key are consumed only while a press is armed, and they never re-arm
        // or click.
        if(event.getRepeatCount()!=0)return armed.containsKey(activity);
        // A new first down drops any stale card before the current focus is checked.
        armed.remove(activity);
        View focus=activity.getCurrentFocus();
        if(!card(activity,focus))return false;
        armed.put(activity,focus);
        return true;
    }
    /**
     * A card is a shown, enabled view inside the current page's root whose tag is a JSONObject.
     */
    static boolean card(Activity activity,View view){
        if(view==null)return false;
        News112.Page page=News112.page.get();
        if(page==null||page.activity!=activity||!page.current()||!TopNav43.inside(view,page.root)||!view.isShown()||!view.isEnabled())return false;
        return view.getTag() instanceof JSONObject;
    }
}
