/*
 * Builds the NOW text shown in the mini player. channel() stores the activity and channel payload
 * and increments a shared generation. update() then reads the channel name and guide id by
 * reflection on a worker thread, loads the schedule and posts the text to the main thread. Each
 * run carries the generation it started with, so a later channel() call silences earlier runs and
 * their 15-second refreshes.
 */
package ott.vlc;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/** Keeps the NOW line in the mini up to date. */
public final class MiniNow106
{
    static final Handler main=new Handler(Looper.getMainLooper());
    /**
     * Weak reference, so a finished activity can still be collected.
     */
    static WeakReference<Activity> owner=new WeakReference<Activity>(null);
    static Object channel;
    static long generation;

    public static void bind(FrameLayout real,LinearLayout ignored)
    {
        // Detach the layout and keep the container out of focus and clicks.
        real.removeView(ignored);real.setFocusable(false);real.setClickable(false);
    }

    public static void channel(Activity activity,Object payload)
    {
        owner=new WeakReference<Activity>(activity);channel=payload;
        // Incrementing first makes every earlier refresh chain fail its generation check and stop.
        update(++generation);
    }

    static Object get(Object target,String name)throws Exception{return MiniVlc104.invoke(target,name,new Class<?>[0]);}

    static String pick(Object schedule,long now){return TvEpg219.describe(schedule,now);}

    static void update(final long turn)
    {
        final Activity activity=owner.get();
        // An update from an older generation, or for a gone or finishing activity, returns before
        // any work is queued.
        if(activity==null||activity.isFinishing()||turn!=generation)return;
        // Copied into a local so the worker uses this turn's channel even if channel() replaces
        // the static field meanwhile.
        final Object channel=MiniNow106.channel;
        Mini101.workers.execute(new Runnable(){public void run(){
            // Fallback values: if any reflective step throws, the name stays empty and the
            // fallback text is shown.
            String name="",now="Programación no disponible";
            try
            {
                name=String.valueOf(get(get(channel,"getName"),"getInit"));
                int identity=((Number)get(channel,"getChid")).intValue();int alias=((Number)get(channel,"getEpgSameAs")).intValue();
                // A positive alias replaces the channel id, so a channel with id 12 and alias 5
                // loads schedule 5.
                if(alias>0)identity=alias;
                // The clock offset is optional; if the class or field can't be read, the plain
                // system time is used.
                long base=System.currentTimeMillis();try{java.lang.reflect.Field offset=Class.forName("org.welbenix.android.AppConfig").getField("timeOffset");base+=offset.getLong(null);}catch(Exception ignored){}
                Object schedule=Class.forName("data.EpgHelper").getMethod("loadEpg",int.class).invoke(null,identity);
                String found=pick(schedule,base);if(found.length()>0)now=found;
            }catch(Exception e){}
            final String text=(name.length()>0?name+"\n":"")+"AHORA · "+now;
            main.post(new Runnable(){public void run(){
                // Checked again on the main thread, because channel() or the activity may have
                // changed while the worker ran.
                if(turn!=generation||owner.get()!=activity||activity.isFinishing())return;
                LiveTv219.epgResult(activity,text);View root=activity.findViewById(android.R.id.content);
                // The text is set only when it differs, which avoids a redundant redraw on each
                // refresh.
                View view=root.findViewWithTag("ott106_now");if(view instanceof TextView&&!text.contentEquals(((TextView)view).getText()))((TextView)view).setText(text);
                // Refresh every 15 seconds while the mini session stays open.
                if(Mini101.session!=null&&Mini101.session.activity==activity&&!Mini101.session.closed)
                    main.postDelayed(new Runnable(){public void run(){update(turn);}},15000);
            }});
        }});
    }
}
