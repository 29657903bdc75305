package ott.vlc;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.mdprime.ottgold.R;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * KEYCODE_DPAD_CENTER/ENTER and touch event token.  Different physical
 * presses have different event times, so marking the same press again does
 * not advance the token.
 */
public final class MiniInput103
{
    /**
     * Weak keys let the state of a discarded activity be collected without calling clear.
     */
    static final WeakHashMap<Activity,State> states=new WeakHashMap<>();

    static final class State
    {
        WeakReference<View> list;
        long stamp=-1,serial;
        int kind;
    }

    static State state(Activity activity)
    {
        State value=states.get(activity);
        if(value==null){value=new State();states.put(activity,value);}
        return value;
    }

    static void mark(Activity activity,long stamp,int kind)
    {
        State value=state(activity);
        // The same down time and kind means the same physical press delivered again, so serial is
        // not advanced.
        if(value.stamp==stamp&&value.kind==kind)return;
        // Serial starts at 0 and only grows here, so a token of 0 means no press has been accepted
        // yet.
        value.stamp=stamp;value.kind=kind;value.serial++;
    }

    public static void clear(Activity activity){states.remove(activity);}

    /** Returns the current accepted event token; zero means no accepted input. */
    public static long token(Activity activity){return state(activity).serial;}

    /** Records a remote-control OK press. */
    public static void key(Activity activity,KeyEvent event)
    {
        // Only the first ACTION_DOWN counts. Holding OK auto-repeats, and those repeats are
        // ignored.
        if(event.getAction()!=KeyEvent.ACTION_DOWN||event.getRepeatCount()!=0)return;
        int code=event.getKeyCode();
        if(code==KeyEvent.KEYCODE_DPAD_CENTER||code==KeyEvent.KEYCODE_ENTER)
            mark(activity,event.getDownTime(),1);
    }

    /** Catches touch delivery on the channel list. */
    public static void bind(final Activity activity)
    {
        View list=activity.findViewById(R.id.channel_listview);
        State value=state(activity);
        // Binding the same list again is a no-op. A new list view gets the listener and becomes
        // the bound one.
        if(list==null||(value.list!=null&&value.list.get()==list))return;
        value.list=new WeakReference<>(list);
        list.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View view,MotionEvent event)
            {
                if(event.getAction()==MotionEvent.ACTION_DOWN)mark(activity,event.getDownTime(),2);
                // Returning false leaves the touch unconsumed, so the list still scrolls and
                // handles clicks.
                return false;
            }
        });
    }
}
