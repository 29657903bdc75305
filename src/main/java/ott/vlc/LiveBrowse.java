/*
 * Keeps a live channel's player running while the user browses the host activity, and shows its
 * video in a small preview box there. enter() stores the playing PlayerActivity in the static
 * owner field and brings the host forward. The host's hostReturned() then builds a LiveBrowse in
 * its preview slot, and attach() routes the player's video output onto that box's surfaces.
 * Clicking the box, or pressing Back on the menu tab, calls resume() to bring the player back;
 * foreground() then clears owner, and attachFull() moves the output back to the player's own
 * views. close() tears down the player, the preview and the bridge flag together.
 */
package ott.vlc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mdprime.ottgold.R;

import org.videolan.libvlc.interfaces.IVLCVout;

public final class LiveBrowse implements IVLCVout.OnNewVideoLayoutListener {
    /**
     * The one preview box in the host; removePreview() clears it before any new one is built, so
     * at most one exists at a time.
     */
    static LiveBrowse preview;
    /**
     * Player kept alive during browsing; it is set in enter() and cleared by foreground() or
     * close().
     */
    static PlayerActivity owner;
    /**
     * Channel captured in enter(); selecting() compares against it to decide whether a pick simply
     * returns to the running player.
     */
    static int channelId;

    final Activity host;
    final FrameLayout box;
    final SurfaceView surface;
    final SurfaceView subtitles;
    /**
     * True while the player's output is routed to this box; resize() does nothing while it is
     * false.
     */
    boolean attached;

    /**
     * Two full-size surfaces are stacked, with subtitles above the video as a transparent media
     * overlay; the box itself, not its children, takes focus and clicks.
     */
    LiveBrowse(final Activity a, FrameLayout slot) {
        host=a;
        box=new FrameLayout(a);
        box.setBackgroundColor(Color.BLACK);
        box.setKeepScreenOn(true);
        surface=new SurfaceView(a);
        subtitles=new SurfaceView(a);
        surface.setFocusable(false);
        subtitles.setFocusable(false);
        subtitles.setZOrderMediaOverlay(true);
        subtitles.getHolder().setFormat(PixelFormat.TRANSPARENT);
        box.addView(surface,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));
        box.addView(subtitles,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));
        TextView h=new TextView(a);
        Language.set(h,"▶ Volver al canal en directo");
        h.setTextColor(Color.WHITE);
        h.setTextSize(13);
        h.setGravity(Gravity.CENTER);
        h.setBackgroundColor(0xd0171717);
        // Label strip is 36dp tall at the bottom, so at density 2.0 it is 72 px.
        box.addView(h,new FrameLayout.LayoutParams(-1,(int)(36*a.getResources().getDisplayMetrics().density),Gravity.BOTTOM));
        box.setFocusable(true);
        box.setClickable(true);
        box.setContentDescription("Volver al canal que sigue reproduciéndose");
        box.setOnClickListener(new View.OnClickListener(){public void onClick(View v){resume(a);}});
        // DPAD left is consumed on both down and up, but focus moves to the channel list only on
        // the down event, so it moves once per press.
        box.setOnKeyListener(new View.OnKeyListener(){
            @Override public boolean onKey(View v,int code,KeyEvent e){
                if(code==KeyEvent.KEYCODE_DPAD_LEFT){
                    if(e.getAction()==KeyEvent.ACTION_DOWN){
                        View l=a.findViewById(R.id.channel_listview);
                        if(l!=null)l.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });
        PreviewKeys.bind(slot,a,true);
        slot.addView(box,new FrameLayout.LayoutParams(-1,-1));
        // Every layout change re-fits the video to the box's new size.
        box.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){
            @Override public void onLayoutChange(View v,int l,int t,int r,int b,int ol,int ot,int orr,int ob){resize();}
        });
    }

    /**
     * Browsing needs an owner that has flagged browsing and still holds a player.
     */
    public static boolean active(){return owner!=null&&owner.browsing&&owner.player!=null;}

    public static boolean owns(PlayerActivity man){return owner==man;}

    /**
     * Returns true whenever browsing is active for this host, even if the reflective calls throw;
     * the preview is built later in a posted task.
     */
    public static boolean hostReturned(final Activity a){
        if(!active()||Bridge.host.get()!=a)return false;
        try{
            // Host activity members are reached by name
            a.getClass().getField("t1").setBoolean(null,false);
            a.getClass().getMethod("e0",new Class[]{boolean.class}).invoke(a,new Object[]{Boolean.TRUE});
            View v0=a.findViewById(R.id.main_vp);
            if(v0!=null)v0.setVisibility(View.VISIBLE);
            View rb=a.findViewById(R.id.main_rb);
            if(rb!=null)rb.setVisibility(View.VISIBLE);
            Bridge.quietInput(a,false);
            a.getWindow().getDecorView().post(new Runnable(){public void run(){
                View v=a.findViewById(R.id.main_vp);
                // Rechecks state, because close() or resume() may have run before this posted
                // task.
                if(!active()||a.isFinishing()||v==null||!v.isShown())return;
                if(preview!=null)return;
                // Slot is found by resource name; if it is missing or is not a FrameLayout, no
                // preview is built but browse state is still restored.
                int id=a.getResources().getIdentifier("ott_preview","id",a.getPackageName());
                View slot=a.findViewById(id);
                if(slot instanceof FrameLayout){removePreview();preview=new LiveBrowse(a,(FrameLayout)slot);preview.attach();}
                BrowseState.restore(a);
            }});
        }catch(Exception e){}
        return true;
    }

    /**
     * attached is set before attaching so resize callbacks fired during the attach are not
     * ignored; on failure it is reset and a toast replaces the preview.
     */
    void attach(){
        if(!active())return;
        try{
            attached=true;
            VideoOutput.attach(owner,surface,subtitles,box,this,new Runnable(){public void run(){resize();}});
        }catch(Exception e){
            attached=false;
            Toast.makeText(host,"La emisión sigue activa. Pulsa Atrás para volver al canal.",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Refreshes the player's output window, then fits both surfaces into the box using the owner's
     * stored vw, vh, sn and sd values.
     */
    void resize(){
        if(!attached||owner==null||owner.player==null)return;
        VideoOutput.Binding b=VideoOutput.bindings.get(owner);
        if(b!=null)b.window();
        VideoOutput.fitPair(surface,subtitles,box,owner.vw,owner.vh,owner.sn,owner.sd);
    }

    /**
     * Stores the layout on the owner so it survives moving between preview and full view; a zero
     * visible size falls back to the buffer size, so vw 0 with w 1920 stores 1920.
     */
    @Override public void onNewVideoLayout(IVLCVout vout,int w,int h,int vw,int vh,int sa,int sd){
        if(owner==null)return;
        owner.vw=vw>0?vw:w;
        owner.vh=vh>0?vh:h;
        owner.sn=sa;
        owner.sd=sd;
        resize();
    }

    /**
     * preview is nulled before teardown, so a repeated call finds nothing to remove;
     * PreviewKeys.restore runs on the parent while the box is still attached to it.
     */
    static void removePreview(){
        LiveBrowse m=preview;
        preview=null;
        if(m==null)return;
        m.attached=false;
        if(m.box.getParent() instanceof ViewGroup){
            ViewGroup vg=(ViewGroup)m.box.getParent();
            PreviewKeys.restore(vg,m.host);
            vg.removeView(m.box);
        }
    }

    /**
     * Output is detached first so the preview surfaces give it up before the player's own views
     * take it; any failure goes to man.error().
     */
    static void attachFull(final PlayerActivity man){
        if(man.player==null)return;
        try{
            VideoOutput.detach(man);
            removePreview();
            VideoOutput.attach(man,man.video,man.subs,man.videoFrame,man,new Runnable(){public void run(){man.resize();}});
            man.show();
            man.pause.requestFocus();
        }catch(Exception e){man.error();}
    }

    /**
     * Browsing and ownership are cleared at once, and full video is reattached in a post that is
     * skipped if the player closed or browsing began again meanwhile.
     */
    public static void foreground(final PlayerActivity man){
        if(owner!=man)return;
        man.browsing=false;
        owner=null;
        man.videoFrame.post(new Runnable(){public void run(){
            if(man.player!=null&&!man.closing&&!man.browsing&&!man.isFinishing())attachFull(man);
        }});
    }

    /**
     * browsing is cleared before the player is started so active() turns false; if the start fails
     * it is set back so the preview keeps working.
     */
    public static void resume(Activity from){
        if(!active())return;
        BrowseState.capture(from);
        PlayerActivity man=owner;
        man.browsing=false;
        try{
            from.startActivity(new Intent(from,PlayerActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|
                            Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }catch(Exception e){
            man.browsing=true;
            Toast.makeText(from,"No se pudo volver al canal",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles Back only on this host while the menu tab is checked; BrowseState.finishInput may
     * consume it first, and both down and up are swallowed but only an uncancelled key-up resumes.
     */
    public static boolean key(Activity a,KeyEvent e){
        if(!active()||Bridge.host.get()!=a||e.getKeyCode()!=KeyEvent.KEYCODE_BACK)return false;
        View b=a.findViewById(R.id.rb_menu);
        if(!(b instanceof RadioButton)||!((RadioButton)b).isChecked())return false;
        if(BrowseState.finishInput(a,e))return true;
        if(e.getAction()==KeyEvent.ACTION_UP&&!e.isCanceled())resume(a);
        return true;
    }

    /**
     * Back on a live channel: the player keeps playing and the host comes forward, where
     * hostReturned() shows the video in the preview box. Anything else lets the player finish.
     */
    public static boolean enter(PlayerActivity man){
        Activity a=Bridge.host.get();
        if(a==null||a.isFinishing()||man.player==null||man.closing||!ChannelTools.live(a))return false;
        // owner and browsing are set before the start so that active() is already true when the
        // host returns; both are rolled back if the start throws.
        owner=man;
        channelId=ChannelTools.playing(a);
        man.browsing=true;
        try{
            man.startActivity(new Intent(man,a.getClass()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            return true;
        }catch(Exception e){
            owner=null;
            man.browsing=false;
            return false;
        }
    }

    /**
     * Returns true when the pick is handled here: the channel already playing resumes it, or goes
     * fullscreen for a native preview; a different channel stops the current playback and returns
     * false so normal selection goes on.
     */
    public static boolean selecting(Object fragment,Object channel){
        Activity a=ChannelTools.activity(fragment);
        if(a==null)return false;
        if(active()&&Bridge.host.get()==a){
            if(ChannelTools.chid(channel)==channelId){resume(a);return true;}
            close(false);
        }else if(NativePreview.current!=null&&NativePreview.current.host==a){
            if(ChannelTools.chid(channel)==ChannelTools.playing(a)){BrowseState.fullscreen(a);return true;}
            NativePreview.hide(a);
        }
        BrowseState.captureFragment(fragment,channel);
        return false;
    }

    public static void close(boolean stopSource){
        // owner is cleared first so active() is false during teardown, and closing makes the
        // deferred attachFull() in foreground() skip this player.
        PlayerActivity man=owner;
        owner=null;
        if(man!=null){
            man.browsing=false;
            man.closing=true;
            VideoOutput.cancel(man);
            man.release();
            man.finish();
        }
        removePreview();
        Bridge.active=false;
        if(stopSource)Bridge.stopSource();
    }

    public static void hostStopped(Activity a){
        // Configuration changes are ignored so a rotation does not close the player.
        if(!active()||Bridge.host.get()!=a||a.isChangingConfigurations())return;
        close(false);
    }

    public static void destroyed(PlayerActivity man){
        // Only the current owner stops the source; destroying a player that no longer owns
        // browsing does nothing.
        if(owner==man)close(true);
    }

    public static void failed(PlayerActivity man){
        Activity a=Bridge.host.get();
        if(owner!=man)return;
        close(true);
        // The toast is shown only if the host is still alive after teardown.
        if(a==null||a.isFinishing())return;
        Toast.makeText(a,"El canal dejó de responder. Puedes elegir otro.",Toast.LENGTH_LONG).show();
    }
}
