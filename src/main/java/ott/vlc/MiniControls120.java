/*
 * Attaches an on-screen control bar and remote-key handling to one session object at a time,
 * reaching that session's fields ("activity", "frame", "anchor", "player", "closed", "flow",
 * "videoReady") and methods through reflection. The static entry points all route to one shared
 * State held in current, and act only when the session passed in is the bound one. State builds a
 * two-row grid of eight buttons over the frame on first use. It shows the grid on taps or D-pad
 * input, hides it after inactivity, and forwards presses to the player or to other classes by
 * reflection. The aspect mode picked in a dialog is saved in shared preferences and passed into
 * fit and fill sizing.
 */
package ott.vlc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mdprime.ottgold.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class MiniControls120 {
    /**
     * getDeclaredField only sees fields declared on the runtime class itself, not inherited ones,
     * so a missing name throws and the caller's catch decides the outcome.
     */
    private static Object read(Object o,String n)throws Exception{
        Field f=o.getClass().getDeclaredField(n);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Uses the same declared-field lookup as read; a value whose type does not match the field
     * makes Field.set throw.
     */
    private static void write(Object o,String n,Object v)throws Exception{
        Field f=o.getClass().getDeclaredField(n);
        f.setAccessible(true);
        f.set(o,v);
    }

    /**
     * Finds only methods declared on the runtime class, and the parameter types must match
     * exactly, for example Boolean.TYPE for a primitive boolean.
     */
    private static Object invoke(Object o,String n,Class<?>[] t,Object...a)throws Exception{
        Method m=o.getClass().getDeclaredMethod(n,t);
        m.setAccessible(true);
        return m.invoke(o,a);
    }

    private static Object call(Object o,String n)throws Exception{
        return invoke(o,n,new Class[0]);
    }

    /**
     * Unlike invoke, getMethod finds public methods, including inherited ones, so the player can
     * be any class that exposes these names publicly.
     */
    private static Object player(Object p,String n,Class<?>[] t,Object...a)throws Exception{
        Method m=p.getClass().getMethod(n,t);
        m.setAccessible(true);
        return m.invoke(p,a);
    }

    /**
     * Walks up the parent chain, so a view counts as inside itself; a null view, or one whose
     * chain ends at a non-View parent, gives false.
     */
    private static boolean inside(View v,View parent){
        while(v!=null){
            if(v==parent)return true;
            ViewParent p=v.getParent();
            v=p instanceof View ? (View)p : null;
        }
        return false;
    }

    /**
     * Any earlier state is destroyed first, so its bar and pending callbacks go away. If the
     * constructor throws, current stays null and every entry point becomes a no-op until the next
     * bind.
     */
    public static void bind(Object session){
        try{
            if(current!=null)current.destroy();
            current=new State(session);
        }catch(Exception ignored){current=null;}
    }

    /**
     * Only the bound session can tear the state down; calls for any other session are ignored.
     */
    public static void closed(Object session){
        if(current!=null&&current.session==session){current.destroy();current=null;}
    }

    /**
     * Clears transient input state as well as hiding the bar: dropping armed and downView means a
     * confirm-key release after the change is not taken as a click.
     */
    public static void changed(Object session){
        if(current!=null&&current.session==session){
            current.hide(false);
            current.paused=false;
            current.press.reset();
            current.armed=0;
            current.downView=null;
        }
    }

    /**
     * Makes the frame focusable again after expansion, so key handling can keep focus on the
     * video.
     */
    public static void expanded(Object session){
        if(current!=null&&current.session==session){
            current.hide(false);
            current.press.reset();
            current.frame.setFocusable(true);
            current.frame.setFocusableInTouchMode(true);
        }
    }

    /**
     * Mode 0 skips applyAspect; any other stored mode is reapplied once the session reports ready.
     */
    public static void ready(Object session){
        if(current!=null&&current.session==session){
            current.paused=false;
            if(current.mode!=0)current.applyAspect();
        }
    }

    public static boolean paused(Object session){
        return current!=null&&current.session==session&&current.paused;
    }

    /**
     * fit and fill differ only in the last flag passed to MiniPress120.size, and use mode 0 when
     * nothing is bound.
     */
    public static int[] fit(int frameW,int frameH,int videoW,int videoH){
        return MiniPress120.size(frameW,frameH,videoW,videoH,current==null?0:current.mode,true);
    }

    public static int[] fill(int frameW,int frameH,int videoW,int videoH){
        return MiniPress120.size(frameW,frameH,videoW,videoH,current==null?0:current.mode,false);
    }

    /**
     * Returns true only when the key was consumed. Any exception hides the bar and returns false,
     * so the activity's normal key handling takes over.
     */
    public static boolean key(Activity a,KeyEvent ev){
        State state=current;
        if(state==null||state.activity!=a)return false;
        try{return state.key(ev);}
        catch(Exception e){
            state.hide(false);
            return false;
        }
    }

    /**
     * Rounds to the nearest pixel, e.g. 37 dp at density 1.5 gives 55.5 + 0.5 = 56.
     */
    private static int dp(Context c,int v){
        return (int)(v*c.getResources().getDisplayMetrics().density+.5f);
    }

    private static GradientDrawable rect(int fill,int line){
        GradientDrawable d=new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(9f);
        d.setStroke(2,line);
        return d;
    }

    /**
     * StateListDrawable uses the first entry that matches, so the empty state set is the fallback
     * and has to be added last.
     */
    private static StateListDrawable background(){
        StateListDrawable s=new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_focused},rect(0xFF6A5124,0xFFFFDA86));
        s.addState(new int[]{android.R.attr.state_pressed},rect(0xFF6A5124,0xFFFFDA86));
        s.addState(new int[0],rect(0xFF252A2C,0xFF85714A));
        return s;
    }

    private static State current;

    static final class State{
        final Object session;
        final Activity activity;
        final FrameLayout frame;
        final View anchor;
        /**
         * Both delayed tasks, openTask and hideTask, are posted here, and destroy clears them all
         * at once.
         */
        final Handler ui=new Handler(Looper.getMainLooper());
        final MiniPress120 press=new MiniPress120();
        LinearLayout bar;
        TextView info;
        /**
         * Index is row*4+column: 0–3 form the top row and 4–7 the bottom row, an order that move
         * relies on.
         */
        Button[] buttons=new Button[8];
        AlertDialog aspect;
        View downView;
        /**
         * Key code whose down press was used for navigation; its matching release is swallowed and
         * nav is cleared.
         */
        int nav;
        /**
         * Confirm key awaiting release. KEYCODE_UNKNOWN, which is 0 and also the field default,
         * means none is pending.
         */
        int armed;
        /**
         * Index 0–5 into the aspect dialog's item list.
         */
        int mode;
        boolean downWasControl;
        boolean paused;

        /**
         * Any missing or wrongly typed session field throws here, and bind catches it. A stored
         * mode outside 0–5 falls back to 0. The touch listener consumes every touch event and taps
         * only on ACTION_UP; the click listener covers clicks raised without touch.
         */
        State(Object bound)throws Exception{
            session=bound;
            activity=(Activity)MiniControls120.read(bound,"activity");
            frame=(FrameLayout)MiniControls120.read(bound,"frame");
            anchor=(View)MiniControls120.read(bound,"anchor");
            mode=activity.getSharedPreferences("mini_controls120",0).getInt("aspect",0);
            if(mode<0||mode>5)mode=0;
            frame.setFocusable(true);
            frame.setFocusableInTouchMode(true);
            frame.setOnTouchListener(new View.OnTouchListener(){
                public boolean onTouch(View v,MotionEvent event){
                    if(event.getAction()==MotionEvent.ACTION_UP)tap();
                    return true;
                }
            });
            frame.setOnClickListener(new android.view.View.OnClickListener(){
                public void onClick(View v){tap();}
            });
        }

        /**
         * All four conditions must hold. A reflection failure counts as not live, which stops
         * every action and display path.
         */
        boolean live(){
            try{
                return MiniControls120.current==this&&!activity.isFinishing()&&
                    !Boolean.TRUE.equals(MiniControls120.read(session,"closed"))&&
                    frame.isShown();
            }catch(Exception e){return false;}
        }

        /**
         * Reads the nested session.flow.full flag; any lookup failure is treated as not full.
         */
        boolean full(){
            try{return Boolean.TRUE.equals(MiniControls120.read(MiniControls120.read(session,"flow"),"full"));}
            catch(Exception e){return false;}
        }

        /**
         * The video counts as focused when focus is on the frame itself or anywhere inside anchor.
         */
        boolean videoFocus(View v){
            return v==frame||(anchor!=null&&MiniControls120.inside(v,anchor));
        }

        boolean visible(){
            return bar!=null&&bar.getVisibility()==View.VISIBLE;
        }

        void focusVideo(){
            if(live())frame.requestFocus();
        }

        /**
         * Falls back to the video when the channel list is missing or not shown, so focus always
         * lands on a visible target.
         */
        void focusChannels(){
            View list=activity.findViewById(R.id.channel_listview);
            if(list!=null&&list.isShown())list.requestFocus();else focusVideo();
        }

        /**
         * Pending openTask is removed first so repeated taps never stack. In full mode a tap
         * always shows the bar with focus on the buttons. Otherwise a click result of 2 hides the
         * bar and expands. Any other result shows the bar while focus stays on the video, and
         * openTask moves focus to the buttons 601 ms later if focus is still there.
         */
        void tap(){
            if(!live())return;
            ui.removeCallbacks(openTask);
            if(full()){
                show();
                return;
            }
            int result=press.click(SystemClock.uptimeMillis());
            if(result==2){
                hide(false);
                expand(true);
            }else{
                focusVideo();
                show(false);
                ui.postDelayed(openTask,601L);
            }
        }

        /**
         * The failure text only appears if the bar's info view has already been built.
         */
        void expand(boolean value){
            try{MiniControls120.invoke(session,"expand",new Class[]{Boolean.TYPE},value);}
            catch(Exception e){message("No se pudo cambiar la pantalla.");}
        }

        /**
         * The two release checks come before live(), so releases are consumed even after the
         * session has stopped being live, and no stray up event reaches the activity.
         */
        boolean key(KeyEvent ev){
            int code=ev.getKeyCode();
            int action=ev.getAction();
            View focus=activity.getCurrentFocus();
            if(action==KeyEvent.ACTION_UP&&nav==code){
                nav=KeyEvent.KEYCODE_UNKNOWN;
                return true;
            }
            // Confirm keys act on release, and only if focus stayed where the press began.
            if(action==KeyEvent.ACTION_UP&&armed==code){
                View pressed=downView;
                boolean control=downWasControl;
                armed=KeyEvent.KEYCODE_UNKNOWN;
                downView=null;
                // A cancelled release, or focus having moved since the press, swallows the key
                // without acting.
                if(ev.isCanceled()||!live()||focus!=pressed)return true;
                if(control){
                    if(visible()&&MiniControls120.inside(pressed,bar)&&
                        pressed.isEnabled())pressed.performClick();
                }else if(videoFocus(pressed)){
                    tap();
                }
                return true;
            }
            // Past this point only live sessions handle keys; anything else goes back to the
            // activity.
            if(!live())return false;
            boolean buttonsFocused=visible()&&MiniControls120.inside(focus,bar);
            boolean videoHasFocus=videoFocus(focus);
            // Outside full mode, RIGHT from the channel list moves focus to the video; its release
            // is then swallowed through nav.
            View list=activity.findViewById(R.id.channel_listview);
            if(!full()&&list!=null&&MiniControls120.inside(focus,list)&&
                code==KeyEvent.KEYCODE_DPAD_RIGHT){
                if(action==KeyEvent.ACTION_DOWN){
                    nav=code;
                    focusVideo();
                }
                return true;
            }
            // Keys are only handled while focus is in the bar or on the video.
            if(!buttonsFocused&&!videoHasFocus)return false;
            // Only the first, non-repeat down arms the key, so holding it does not re-arm. An up
            // for a key that was not armed is still consumed.
            if(code==KeyEvent.KEYCODE_DPAD_CENTER||code==KeyEvent.KEYCODE_ENTER||
                code==KeyEvent.KEYCODE_NUMPAD_ENTER||code==KeyEvent.KEYCODE_BUTTON_A){
                if(action==KeyEvent.ACTION_DOWN){
                    if(ev.getRepeatCount()==0){
                        armed=code;
                        downView=focus;
                        downWasControl=buttonsFocused;
                        timeout();
                    }
                    return true;
                }
                return action==KeyEvent.ACTION_UP;
            }
            // With the bar hidden, BACK falls through to false so the activity handles it.
            if(code==KeyEvent.KEYCODE_BACK&&visible()){
                if(action==KeyEvent.ACTION_DOWN){
                    nav=code;
                    hide(true);
                }
                return true;
            }
            // DPAD_UP through DPAD_RIGHT are consecutive key codes, so this range covers exactly
            // the four directions.
            if(code>=KeyEvent.KEYCODE_DPAD_UP&&code<=KeyEvent.KEYCODE_DPAD_RIGHT){
                // Focus first jumps to the first enabled button, then moves from there: with
                // button 0 enabled, DOWN lands on 4, and UP hides the bar because index 0 is in
                // the top row.
                if(videoHasFocus&&visible()){
                    if(action==KeyEvent.ACTION_DOWN){
                        nav=code;
                        ui.removeCallbacks(openTask);
                        press.reset();
                        for(Button b:buttons){
                            if(b.isEnabled()){
                                b.requestFocus();
                                break;
                            }
                        }
                        move(activity.getCurrentFocus(),code);
                        timeout();
                    }
                    return true;
                }
                if(buttonsFocused){
                    if(action==KeyEvent.ACTION_DOWN){
                        nav=code;
                        move(focus,code);
                        timeout();
                    }
                    return true;
                }
                // With the bar hidden, DOWN on the video shows it and focuses the first enabled
                // button.
                if(videoHasFocus&&code==KeyEvent.KEYCODE_DPAD_DOWN){
                    if(action==KeyEvent.ACTION_DOWN){
                        nav=code;
                        ui.removeCallbacks(openTask);
                        press.reset();
                        show();
                    }
                    return true;
                }
                // LEFT on the video outside full mode goes to the channel list; in full mode it
                // falls through to false.
                if(videoHasFocus&&!full()&&code==KeyEvent.KEYCODE_DPAD_LEFT){
                    if(action==KeyEvent.ACTION_DOWN){
                        nav=code;
                        hide(false);
                        focusChannels();
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * Runs 601 ms after a single tap; it only opens the bar if focus is still on the video.
         */
        final Runnable openTask=new Runnable(){public void run(){
            if(!live())return;
            View f=activity.getCurrentFocus();
            if(videoFocus(f))show();
        }};

        /**
         * Does nothing if from is not one of the buttons. LEFT and RIGHT step by 1, UP by -4 and
         * DOWN by 4.
         */
        void move(View from,int direction){
            int index=-1;
            for(int i=0;i<buttons.length;i++)if(buttons[i]==from)index=i;
            if(index<0)return;
            int delta=direction==KeyEvent.KEYCODE_DPAD_LEFT?-1:
                direction==KeyEvent.KEYCODE_DPAD_RIGHT?1:
                direction==KeyEvent.KEYCODE_DPAD_UP?-4:4;
            // UP from the top row leaves the grid: the bar hides and focus goes back to the video.
            if(direction==KeyEvent.KEYCODE_DPAD_UP&&index<4){
                hide(true);
                return;
            }
            // LEFT from column 0 (index 0 or 4) goes to the channel list outside full mode; in
            // full mode the row check below stops the move and focus stays put.
            if(direction==KeyEvent.KEYCODE_DPAD_LEFT&&index%4==0&&!full()){
                hide(false);
                focusChannels();
                return;
            }
            // Horizontal moves stay within the row; vertical moves jump by a row of four.
            int i=index+delta;
            // Disabled buttons are skipped. Examples: from 3, RIGHT tries 4, which is in another
            // row, so focus stays. From 2, DOWN tries 6; if 6 is disabled, the next try, 10, is
            // out of range and focus stays.
            while(i>=0&&i<buttons.length&&(delta!=1&&delta!=-1||i/4==index/4)){
                if(buttons[i].isEnabled()){
                    buttons[i].requestFocus();
                    break;
                }
                i+=delta;
            }
        }

        /**
         * Runs only once per bar. The bar is added at the bottom of the frame and starts GONE, so
         * only show makes it visible.
         */
        void build(){
            if(bar!=null)return;
            bar=new LinearLayout(activity);
            bar.setOrientation(LinearLayout.VERTICAL);
            bar.setPadding(dp(activity,5),dp(activity,4),dp(activity,5),dp(activity,4));
            bar.setBackgroundColor(0xE8151C24);
            info=new TextView(activity);
            info.setTextColor(0xFFEDD5A2);
            info.setTextSize(11f);
            bar.addView(info);
            String[] labels={"Pausa","Escala","Detener","Completa","Anterior","Siguiente","−10 s","+10 s"};
            for(int row=0;row<2;row++){
                LinearLayout r=new LinearLayout(activity);
                r.setOrientation(LinearLayout.HORIZONTAL);
                bar.addView(r,new LinearLayout.LayoutParams(-1,-2));
                for(int column=0;column<4;column++){
                    // Copied into a final local so each listener keeps its own index.
                    final int index=row*4+column;
                    Button button=new Button(activity);
                    button.setText(labels[index]);
                    button.setAllCaps(false);
                    button.setTextSize(12f);
                    button.setSingleLine(true);
                    button.setPadding(dp(activity,2),0,dp(activity,2),0);
                    button.setMinWidth(0);
                    button.setMinimumWidth(0);
                    button.setMinHeight(0);
                    button.setMinimumHeight(0);
                    // The disabled entry must come before the empty default set, or disabled
                    // buttons would also be white.
                    button.setTextColor(new ColorStateList(
                        new int[][]{{-android.R.attr.state_enabled},new int[0]},
                        new int[]{0xFF727779,0xFFFFFFFF}));
                    button.setBackgroundDrawable(background());
                    // Zero width with weight 1 splits each row into four equal columns, each 37 dp
                    // tall.
                    LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(
                        0,dp(activity,37),1f);
                    p.setMargins(dp(activity,2),dp(activity,2),dp(activity,2),dp(activity,2));
                    r.addView(button,p);
                    buttons[index]=button;
                    button.setOnClickListener(new android.view.View.OnClickListener(){
                        public void onClick(View v){action(index);}
                    });
                    // Moving focus between buttons restarts the auto-hide timer.
                    button.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener(){
                        public void onFocusChange(View v,boolean f){if(f)timeout();}
                    });
                }
            }
            FrameLayout.LayoutParams position=new FrameLayout.LayoutParams(
                -1,-2,Gravity.BOTTOM);
            frame.addView(bar,position);
            bar.setVisibility(View.GONE);
        }

        /**
         * Button 0 is enabled only when a player exists and videoReady is true. The seek buttons 6
         * and 7 also need isSeekable. Any reflection failure disables these three and shows a
         * generic caption.
         */
        void refresh(){
            try{
                Object p=MiniControls120.read(session,"player");
                boolean ready=p!=null&&Boolean.TRUE.equals(MiniControls120.read(session,"videoReady"));
                boolean playing=ready&&Boolean.TRUE.equals(
                    MiniControls120.player(p,"isPlaying",new Class[0]));
                buttons[0].setText(playing?"Pausa":"Reproducir");
                buttons[0].setEnabled(ready);
                buttons[3].setText(full()?"Miniatura":"Completa");
                boolean seekable=ready&&Boolean.TRUE.equals(
                    MiniControls120.player(p,"isSeekable",new Class[0]));
                buttons[6].setEnabled(seekable);
                buttons[7].setEnabled(seekable);
                info.setText(!ready?"Preparando canal…":
                    seekable?"Reproducción · OK para elegir":
                    "En directo · Sin retroceso disponible");
            }catch(Exception e){
                buttons[0].setEnabled(false);
                buttons[6].setEnabled(false);
                buttons[7].setEnabled(false);
                info.setText("Controles de reproducción");
            }
        }

        void show(){show(true);}

        /**
         * tap passes false so focus stays on the video, which lets openTask detect it later. Any
         * failure while building or refreshing hides the bar again.
         */
        void show(boolean focusFirst){
            if(!live())return;
            try{
                build();
                refresh();
                bar.setVisibility(View.VISIBLE);
                bar.bringToFront();
                if(focusFirst){
                    for(Button b:buttons){
                        if(b.isEnabled()){
                            b.requestFocus();
                            break;
                        }
                    }
                }
                timeout();
            }catch(Exception e){hide(false);}
        }

        /**
         * Auto-hide after 6000 ms is only scheduled while the bar is visible and no aspect dialog
         * is open; the dialog's dismiss restarts it.
         */
        void timeout(){
            ui.removeCallbacks(hideTask);
            if(visible()&&aspect==null)ui.postDelayed(hideTask,6000L);
        }

        /**
         * Focus is checked before the bar goes GONE, since afterwards it no longer sits inside the
         * bar. Focus returns to the video only if it was in the bar.
         */
        void hide(boolean returnFocus){
            press.reset();
            ui.removeCallbacks(openTask);
            ui.removeCallbacks(hideTask);
            boolean focusInsideBar=bar!=null&&
                MiniControls120.inside(activity.getCurrentFocus(),bar);
            if(bar!=null)bar.setVisibility(View.GONE);
            if(returnFocus&&focusInsideBar)focusVideo();
        }

        final Runnable hideTask=new Runnable(){public void run(){hide(true);}};

        /**
         * Before build has run, info is null and the text is dropped.
         */
        void message(String text){if(info!=null)info.setText(text);}

        /**
         * Cases 1–5 return without refreshing; 0, 6 and 7 fall through to refresh and timeout. Any
         * reflection failure shows the unavailable message and keeps the bar on its timer.
         */
        void action(int index){
            if(!live())return;
            try{
                Object p=MiniControls120.read(session,"player");
                switch(index){
                    // Toggles on isPlaying; paused records a pause made through this bar and is
                    // read by the static paused method.
                    case 0:
                        if(p==null)break;
                        if(Boolean.TRUE.equals(MiniControls120.player(p,"isPlaying",new Class[0]))){
                            MiniControls120.player(p,"pause",new Class[0]);
                            paused=true;
                        }else{
                            paused=false;
                            MiniControls120.player(p,"play",new Class[0]);
                        }
                        break;
                    case 1:
                        aspect();
                        return;
                    // Full mode is left before Mini101.close is called, then focus goes to the
                    // channel list if it is shown.
                    case 2:
                        hide(false);
                        if(full())expand(false);
                        Class.forName("ott.vlc.Mini101")
                            .getMethod("close",Activity.class).invoke(null,activity);
                        View list=activity.findViewById(R.id.channel_listview);
                        if(list!=null&&list.isShown())list.requestFocus();
                        return;
                    case 3:
                        hide(false);
                        expand(!full());
                        return;
                    // ChannelTools.next gets -1 for button 4 and +1 for button 5.
                    case 4:
                    case 5:
                        hide(false);
                        Class.forName("ott.vlc.ChannelTools")
                            .getMethod("next",Activity.class,Integer.TYPE)
                            .invoke(null,activity,index==4?-1:1);
                        return;
                    case 6:
                    case 7:
                        if(p!=null&&Boolean.TRUE.equals(
                            MiniControls120.player(p,"isSeekable",new Class[0]))){
                            long position=((Number)MiniControls120.player(
                                p,"getTime",new Class[0])).longValue();
                            long length=((Number)MiniControls120.player(
                                p,"getLength",new Class[0])).longValue();
                            // Seeks 10 s from the current time, clamped to 0 and to the length
                            // when the length is positive. At 5000 ms, back gives 0; at 95000 of
                            // 100000, forward gives 100000; a length of 0 leaves the end
                            // unclamped.
                            long target=Math.max(0L,position+(index==6?-10_000L:10_000L));
                            if(length>0L)target=Math.min(target,length);
                            MiniControls120.player(p,"setTime",
                                new Class[]{Long.TYPE},target);
                        }
                        break;
                }
                refresh();
                timeout();
            }catch(Exception e){
                message("Esta opción no está disponible en este canal.");
                timeout();
            }
        }

        /**
         * The hide timer stops while the dialog is open, and the current mode is pre-checked.
         * Picking an item saves it, applies it and dismisses the dialog.
         */
        void aspect(){
            ui.removeCallbacks(hideTask);
            String[] items={"Automático","Ajustar · imagen completa",
                "Rellenar · recorta los bordes","Estirar · ocupa todo el marco",
                "16:9","4:3"};
            aspect=new AlertDialog.Builder(activity).setTitle("Relación de aspecto")
                .setSingleChoiceItems(items,mode,new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface d,int which){
                        mode=which;
                        activity.getSharedPreferences("mini_controls120",0)
                            .edit().putInt("aspect",mode).apply();
                        applyAspect();
                        d.dismiss();
                    }
                }).create();
            // Clearing aspect is what lets timeout schedule hiding again; focus then returns to
            // the scale button.
            aspect.setOnDismissListener(new DialogInterface.OnDismissListener(){
                public void onDismiss(DialogInterface d){
                    aspect=null;
                    if(live()&&visible()){
                        buttons[1].requestFocus();
                        timeout();
                    }
                }
            });
            aspect.show();
        }

        /**
         * Mode 4 and 5 pass fixed ratios and mode 3 passes the frame's pixel size, e.g.
         * "1920:1080". Other modes pass null. The scale is always set to 0, then fitW is set to
         * -1 before session.fit runs. Failures are ignored.
         */
        void applyAspect(){
            try{
                Object p=MiniControls120.read(session,"player");
                if(p!=null){
                    String text=mode==4?"16:9":mode==5?"4:3":
                        mode==3?(frame.getWidth()+":"+frame.getHeight()):null;
                    MiniControls120.player(p,"setAspectRatio",
                        new Class[]{String.class},text);
                    MiniControls120.player(p,"setScale",
                        new Class[]{Float.TYPE},0f);
                }
                MiniControls120.write(session,"fitW",-1);
                MiniControls120.call(session,"fit");
            }catch(Exception e){}
        }

        /**
         * The dismiss listener is removed before dismissing so it cannot refocus or reschedule on
         * a state that is going away.
         */
        void destroy(){
            hide(false);
            ui.removeCallbacksAndMessages(null);
            if(aspect!=null){
                aspect.setOnDismissListener(null);
                aspect.dismiss();
                aspect=null;
            }
            if(bar!=null){
                frame.removeView(bar);
                bar=null;
            }
        }
    }
}
