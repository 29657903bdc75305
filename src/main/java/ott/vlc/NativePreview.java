/*
 * Shows the live player's video in a small framed preview inside an overlay. The constructor
 * builds a black box holding a second SurfaceView and a hint bar, then points the engine's output
 * at that surface by reflection. On each layout change the picture is refitted to the current
 * video's aspect ratio. Clicking the box opens fullscreen, and DPAD left sends focus to the
 * channel list. hide() moves output back to the original surface and removes the box, but only
 * when current belongs to the given activity.
 */
package ott.vlc;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

import com.mdprime.ottgold.R;

final class NativePreview {
    static NativePreview current;
    final Activity host;
    final Object engine;
    final SurfaceView original,mini;
    final FrameLayout box;
    NativePreview(final Activity a,Object e,SurfaceView live,FrameLayout overlay){
        host=a;engine=e;original=live;box=new FrameLayout(a);box.setBackgroundColor(Color.BLACK);box.setKeepScreenOn(true);
        // The mini surface is not focusable, so key and click events reach box, which owns the
        // listeners.
        mini=new SurfaceView(a);mini.setFocusable(false);box.addView(mini,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));
        TextView hint=new TextView(a);Language.set(hint,"▶ Volver al canal en directo");hint.setTextSize(13);hint.setTextColor(Color.WHITE);hint.setGravity(Gravity.CENTER);hint.setBackgroundColor(0xD0171717);
        // The hint bar is 36 dp tall, converted to pixels with the screen density.
        box.addView(hint,new FrameLayout.LayoutParams(-1,(int)(36*a.getResources().getDisplayMetrics().density),Gravity.BOTTOM));
        box.setFocusable(true);box.setClickable(true);box.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){BrowseState.fullscreen(host);}});
        // DPAD left is consumed on both down and up, so no other view receives it. Only the down
        // moves focus, and only if the channel list exists.
        box.setOnKeyListener(new View.OnKeyListener(){@Override public boolean onKey(View v,int k,KeyEvent e){if(k==KeyEvent.KEYCODE_DPAD_LEFT){if(e.getAction()==KeyEvent.ACTION_DOWN){View list=host.findViewById(R.id.channel_listview);if(list!=null)list.requestFocus();}return true;}return false;}});
        PreviewKeys.bind(overlay,a,false);overlay.addView(box,new FrameLayout.LayoutParams(-1,-1));box.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){public void onLayoutChange(View v,int l,int t,int r,int b,int ol,int ot,int or,int ob){resize();}});bind(mini);
    }
    /**
     * The engine's type is unknown here, so setVideoSurfaceHolder is looked up by reflection. If
     * the method is missing or throws, output stays where it was.
     */
    void bind(SurfaceView view){try{Method m=engine.getClass().getMethod("setVideoSurfaceHolder",SurfaceHolder.class);m.invoke(engine,view.getHolder());}catch(Exception ignored){}}
    void resize(){
        // A width or height of zero means no layout has happened yet. The ratio defaults to 16:9.
        int w=box.getWidth(),h=box.getHeight();if(w<=0||h<=0)return;double ratio=16.0/9.0;
        // Uses the current video format when both sides are positive; for example, 1440x1080 gives
        // 4:3.
        try{Object format=ChannelTools.videoFormat;if(format!=null){int fw=((Number)BrowseState.field(format,"width")).intValue(),fh=((Number)BrowseState.field(format,"height")).intValue();if(fw>0&&fh>0)ratio=(double)fw/fh;}}catch(Exception ignored){}
        // Fits the largest rectangle of that ratio inside the box. For a 1920x1080 box at 4:3, the
        // height would be 1440, which is over 1080, so the picture is 1440x1080; at 16:9 it is
        // 1920x1080.
        int height=(int)(w/ratio),pw=w,ph=h;if(height>h){ph=h;pw=(int)(h*ratio);}else ph=height;VideoOutput.fit(mini,pw,ph);
    }
    /**
     * show builds no preview; it only calls ChannelPanel.stopNative.
     */
    static void show(Activity a){ChannelPanel.stopNative(a);}
    /**
     * current is cleared before the surface is rebound. The parent's preview key handling is
     * restored before the box is removed.
     */
    static void hide(Activity a){if(current!=null&&current.host==a){NativePreview item=current;current=null;item.bind(item.original);if(item.box.getParent() instanceof ViewGroup){ViewGroup parent=(ViewGroup)item.box.getParent();PreviewKeys.restore(parent,a);parent.removeView(item.box);}}}
}
