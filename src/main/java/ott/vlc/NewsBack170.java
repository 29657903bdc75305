/*
 * Lets BACK close a news detail dialog only after a full press and release. bind tags the dialog's
 * decor view with a State and records that State per activity. key and activity route BACK events
 * from the dialog or the activity to that State. closed clears both records and returns focus to
 * the trigger or to the saved card.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import com.mdprime.ottgold.R;

/** Guarda el foco real antes de un detalle modal y se lo devuelve al cerrarlo. */
public final class NewsBack170 {
    /**
     * Tag key under which the State is stored on the dialog's decor view.
     */
    static final int KEY=R.id.goldpro_news_back_state_170;
    /**
     * Keys and values are both weak, so this map keeps neither a finished activity nor a dropped
     * State alive.
     */
    static final java.util.WeakHashMap<Activity,WeakReference<State>> active=new java.util.WeakHashMap<>();
    static final class State{
        final News112.Page page;final Dialog dialog;final View origin;final Object focus;boolean armed;
        State(News112.Page owner,Dialog modal,View clicked){page=owner;dialog=modal;origin=clicked;focus=NewsFocus138.capture(owner);}
        /**
         * Every BACK event reaching here is consumed. The dialog is dismissed only on an up that
         * follows a first, non-repeat down seen by this State. An unmatched up or a canceled press
         * does nothing.
         */
        boolean key(KeyEvent event){
            if(event.isCanceled()){armed=false;return true;}
            if(event.getAction()==KeyEvent.ACTION_DOWN){if(event.getRepeatCount()==0)armed=true;return true;}
            if(event.getAction()==KeyEvent.ACTION_UP){boolean close=armed;armed=false;if(close&&dialog.isShowing())dialog.dismiss();return true;}
            return true;
        }
    }
    public static void bind(News112.Page page,Dialog dialog,View origin){
        // Nothing is bound for a page that is no longer current, or for a dialog without a window.
        if(!page.current()||dialog==null||dialog.getWindow()==null)return;
        State state=new State(page,dialog,origin);
        dialog.getWindow().getDecorView().setTag(KEY,state);
        active.put(page.activity,new WeakReference<>(state));
    }
    public static boolean key(DialogInterface dialog,KeyEvent event){
        if(dialog instanceof Dialog&&event!=null&&event.getKeyCode()==KeyEvent.KEYCODE_BACK){State state=state((Dialog)dialog);return state!=null&&state.key(event);}
        return false;
    }
    public static boolean activity(Activity owner,KeyEvent event){
        // Activity-level BACK reaches the State only if it belongs to this activity and its dialog
        // is still showing.
        if(event!=null&&event.getKeyCode()==KeyEvent.KEYCODE_BACK){WeakReference<State> found=active.get(owner);State state=found==null?null:found.get();return state!=null&&state.page.activity==owner&&state.dialog.isShowing()&&state.key(event);}
        return false;
    }
    static State state(Dialog dialog){
        if(dialog.getWindow()==null)return null;Object tag=dialog.getWindow().getDecorView().getTag(KEY);return tag instanceof State?(State)tag:null;
    }
    public static void closed(News112.Page page,Dialog dialog,View trigger){
        State state=state(dialog);if(dialog.getWindow()!=null)dialog.getWindow().getDecorView().setTag(KEY,null);
        // The activity's entry is removed only if it still points at this dialog's State, so a
        // newer dialog keeps its own entry.
        WeakReference<State> current=active.get(page.activity);if(current!=null&&current.get()==state)active.remove(page.activity);
        if(!page.current())return;
        // The trigger gets focus if it is still shown, enabled and focusable. Otherwise focus goes
        // to the card whose id was captured at bind time.
        if(trigger!=null&&trigger.isShown()&&trigger.isEnabled()&&trigger.isFocusable()){trigger.requestFocus();return;}
        NewsFocus138.restore(page,state==null?null:state.focus);
    }
}
