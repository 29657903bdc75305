/*
 * Handles Back on the main screen in two phases: the first key-down picks an action from what is
 * showing and stores it per activity, and the key-up runs it, so repeats keep the first choice and
 * a cancelled press does nothing. newsKey passes keys to News112 and moves focus into the open
 * news sheet on Down.
 */
package ott.vlc;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;

import com.mdprime.ottgold.R;

import java.util.WeakHashMap;

public final class Back114 {
    /**
     * Weak keys keep an armed action from holding a destroyed activity in memory.
     */
    static final WeakHashMap<Activity,Integer> armed=new WeakHashMap<>();
    private static final int NEWS=1,HOME=2,MINI=3;

    /**
     * True only while the view tagged ott43_home under the content root is shown.
     */
    static boolean home(Activity activity){View root=activity.findViewById(android.R.id.content),home=root==null?null:root.findViewWithTag("ott43_home");return home!=null&&home.isShown();}
    /**
     * Walks up the parent chain until it meets parent or reaches a parent that is not a View.
     */
    static boolean inside(View view,View parent){while(view!=null){if(view==parent)return true;ViewParent value=view.getParent();view=value instanceof View?(View)value:null;}return false;}

    /**
     * Back while the main ribbon is shown: the first key-down chooses and arms an action,
     * and the matching key-up runs it.
     */
    public static boolean key(Activity act,KeyEvent e){
        if(e.getKeyCode()!=KeyEvent.KEYCODE_BACK) return false;
        View ribbon=act.findViewById(R.id.main_rb); if(ribbon==null||!ribbon.isShown()||act.isFinishing())return false;
        View focus=act.getCurrentFocus(); Integer action=armed.get(act);
        if(e.getAction()==KeyEvent.ACTION_DOWN){
            // Only the first down chooses; repeats keep the armed action, so holding Back does not
            // change it.
            if(e.getRepeatCount()==0){
                // Priority order: open news is closed, a focused text field keeps Back for itself,
                // home asks MenuBack to confirm, and anything else closes the mini view and
                // returns home.
                if(News112.visible(act)) action=NEWS;
                else if(focus instanceof EditText) return false;
                else if(home(act)) action=HOME;
                else action=MINI;
                armed.put(act,action);
            }
            return action!=null;
        }
        if(e.getAction()==KeyEvent.ACTION_UP&&action!=null){
            // Disarmed before acting, so a cancelled up is still consumed but runs nothing.
            armed.remove(act); if(e.isCanceled())return true;
            if(action==NEWS)News112.back(act);
            else if(action==HOME)MenuBack.confirm(act);
            else if(action==MINI){Mini101.close(act);View rb=act.findViewById(R.id.rb_home);if(rb!=null){rb.performClick();rb.requestFocus();}}
            else MenuBack.focusSidebar(act);
            return true;
        }
        return false;
    }

    public static boolean newsKey(Activity act,KeyEvent e){
        if(News112.navigation(act,e))return true;
        // Down on the focused news sheet is consumed; on key-up focus moves into the sheet's content.
        if(News112.visible(act)&&e.getKeyCode()==KeyEvent.KEYCODE_DPAD_DOWN){
            View focus=act.getCurrentFocus();
            if(focus!=null&&"ott112_news".equals(focus.getTag())){if(e.getAction()==KeyEvent.ACTION_UP&&!e.isCanceled())News112.focusContent(act);return true;}
        }
        return false;
    }
}
