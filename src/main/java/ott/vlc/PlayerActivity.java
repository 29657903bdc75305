/*
 * Full-screen LibVLC player activity that builds its whole interface in code and plays the "url"
 * extra, with optional "ua", "title" and "position" extras. Player events are moved to the UI
 * thread, where they update the loading status, mark the player ready, apply a saved resume
 * position or end playback. A tick runnable repeats every second to refresh the seek bar and clock
 * and to save throttled position checkpoints. Remote-control keys move focus through one flat list
 * of overlay buttons. Finishing, stopping and destroying all go through release, which sets
 * closing so that every pending callback returns early.
 */
package ott.vlc;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

public class PlayerActivity extends Activity implements IVLCVout.OnNewVideoLayoutListener {
 LibVLC engine; MediaPlayer player; SurfaceView video, subs; FrameLayout root, videoFrame; LinearLayout controls;
 TextView status, title, time; SeekBar seek; Button pause; String url;
 /**
  * Holds every Button made by button() in creation order; remoteIndex points into it, and D-pad
  * keys move it by 1 sideways or by 6 up and down.
  */
 final java.util.ArrayList<Button> remoteButtons = new java.util.ArrayList<>(); int remoteIndex;
 /**
  * True only when Enter went down while the overlay was already visible, so only the matching
  * key-up clicks the focused button.
  */
 boolean selectArmed;
 /**
  * ready is set by the Playing event, and closing is set by release. A resumeDeadline of 0 means
  * the resume window has not started, and lastCheckpoint holds the elapsedRealtime of the last
  * saved sample.
  */
 boolean ready, dragging, closing, browsing; long resumeDeadline; long lastCheckpoint; Handler handler = new Handler(); int sn, sd, vw, vh; boolean repeatedLogin136; boolean resumePending; float buffering;
 /**
  * timeout reports an error if Playing has not arrived. hide acts only after ready. tick scales
  * position to the 0–1000 seek range, for example 30000 of 120000 ms gives 250; a length of 0 or
  * less shows the live label with progress 0.
  */
 Runnable timeout = new Runnable() { public void run() { if (!ready && !closing) error(); } }, hide = new Runnable() { public void run() { if (ready && controls != null) { controls.setVisibility(View.GONE); title.setVisibility(View.GONE); } } },
 tick = new Runnable() { public void run() { if (player == null || closing) return; applyResume(); checkpoint(false, false); long total = player.getLength(), position = player.getTime(); if (!dragging) seek.setProgress(total > 0 ? (int)(position * 1000L / total) : 0); Language.set(time, total > 0 ? clock(position) + " / " + clock(total) : "EN DIRECTO"); handler.postDelayed(this, 1000); } };
 /**
  * Shows minutes without wrapping to hours, for example 3725000 ms becomes 3725 s and "62:05";
  * negative input clamps to "00:00".
  */
 String clock(long ms) { long s=Math.max(0,ms/1000); return String.format(Locale.ROOT,"%02d:%02d",s/60,s%60); }
 /**
  * Truncates toward zero, for example density 1.5 turns dp(12) into 18 px.
  */
 int dp(int value) { return (int)(value * getResources().getDisplayMetrics().density); }
 TextView text(String v,int size){TextView t=new TextView(this);Language.set(t,v);t.setTextColor(Color.WHITE);t.setTextSize(size);t.setPadding(dp(12),dp(8),dp(12),dp(8));return t;}
 /**
  * Zero width with weight 1 makes buttons in a row share its width equally. Gaining focus restyles
  * the button, syncs remoteIndex and shows the overlay, and a click shows the overlay before
  * running the action.
  */
 Button button(String v,final Runnable click){Button b=new Button(this);Language.set(b,v);b.setTextColor(0xffe7bd69);b.setTextSize(15);b.setFocusable(true);b.setFocusableInTouchMode(true);b.setAllCaps(false);b.setMaxLines(2);b.setLayoutParams(new LinearLayout.LayoutParams(0,dp(54),1));b.setOnFocusChangeListener(new View.OnFocusChangeListener(){public void onFocusChange(View view,boolean focused){GradientDrawable shape=new GradientDrawable();shape.setColor(focused?0xff3f3425:0xff2a251d);shape.setCornerRadius(dp(10));shape.setStroke(dp(focused?2:1),focused?0xffe7bd69:0xff423526);view.setBackgroundDrawable(shape);if(focused){remoteIndex=remoteButtons.indexOf(view);show();}}});GradientDrawable shape=new GradientDrawable();shape.setColor(0xff2a251d);shape.setCornerRadius(dp(10));shape.setStroke(dp(1),0xff423526);b.setBackgroundDrawable(shape);remoteButtons.add(b);b.setOnClickListener(new View.OnClickListener(){public void onClick(View view){show();click.run();}});return b;}

 /**
  * A resume is pending only when "position" is above 0, and the deadline is left at 0 so
  * applyResume starts its 15 s window on its first real attempt.
  */
 @Override public void onCreate(Bundle saved) { super.onCreate(saved); setVolumeControlStream(AudioManager.STREAM_MUSIC); getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN); url = getIntent().getStringExtra("url"); resumePending = getIntent().getIntExtra("position", 0) > 0; resumeDeadline = 0;
 // The subtitle surface sits above the video through media-overlay Z order with a translucent
 // format, and neither surface is focusable, so D-pad focus stays on the buttons.
 root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK); setContentView(root); videoFrame = new FrameLayout(this); root.addView(videoFrame, new FrameLayout.LayoutParams(-1,-1)); video = new SurfaceView(this); subs = new SurfaceView(this); video.setFocusable(false); subs.setFocusable(false); videoFrame.setFocusable(false); subs.setZOrderMediaOverlay(true); subs.getHolder().setFormat(PixelFormat.TRANSLUCENT); videoFrame.addView(video,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER)); videoFrame.addView(subs,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));
 status = text("Preparando VLC integrado…", 21); status.setGravity(Gravity.CENTER); root.addView(status,new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER));
 title=text((getIntent().getStringExtra("title")==null?"OTT":getIntent().getStringExtra("title"))+" · VLC integrado",18);title.setMaxLines(2);title.setBackgroundColor(0xb0171717);FrameLayout.LayoutParams tp=new FrameLayout.LayoutParams(-1,-2,Gravity.TOP);tp.setMargins(dp(28),dp(20),dp(28),0);root.addView(title,tp);
 controls=new LinearLayout(this);controls.setOrientation(LinearLayout.VERTICAL);controls.setPadding(dp(12),dp(8),dp(12),dp(8));GradientDrawable bar=new GradientDrawable();bar.setColor(0xe8171717);bar.setCornerRadius(dp(16));bar.setStroke(dp(1),0xff92754a);controls.setBackgroundDrawable(bar);FrameLayout.LayoutParams cp=new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM);cp.setMargins(dp(24),0,dp(24),dp(20));root.addView(controls,cp);
 // While dragging, tick leaves the bar alone and the hide timer is cancelled; on release the seek
 // goes to length × progress / 1000, for example 600 with 100000 ms gives 60000 ms.
 time=text("Cargando…",14);controls.addView(time);seek=new SeekBar(this);seek.setMax(1000);controls.addView(seek,new LinearLayout.LayoutParams(-1,dp(30)));seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){}public void onStartTrackingTouch(SeekBar s){dragging=true;handler.removeCallbacks(hide);}public void onStopTrackingTouch(SeekBar s){if(player!=null&&player.isSeekable())player.setTime(player.getLength()*s.getProgress()/1000L);dragging=false;show();}});
 // These six buttons fill remote indices 0–5, which matches the step of 6 used for up and down
 // navigation.
 LinearLayout playback=new LinearLayout(this);playback.setGravity(Gravity.CENTER);controls.addView(playback);pause=button("Pausa",new Runnable(){public void run(){toggle();}});playback.addView(pause);playback.addView(button("−10 s",new Runnable(){public void run(){jump(-10000);}}));playback.addView(button("+10 s",new Runnable(){public void run(){jump(10000);}}));playback.addView(button("Audio",new Runnable(){public void run(){tracks(false);}}));playback.addView(button("Subtítulos",new Runnable(){public void run(){tracks(true);}}));playback.addView(button("Volver",new Runnable(){public void run(){backToList();}}));
 // Channel buttons are added only when a host activity exists and ChannelTools.live accepts it;
 // Información cancels auto-hide so the overlay stays up during diagnostics.
 LinearLayout live=new LinearLayout(this);live.setGravity(Gravity.CENTER);controls.addView(live);Activity host=Bridge.host.get();if(host!=null&&ChannelTools.live(host)){live.addView(button("Canal anterior",new Runnable(){public void run(){ChannelTools.next(PlayerActivity.this,-1);}}));live.addView(button("Canal siguiente",new Runnable(){public void run(){ChannelTools.next(PlayerActivity.this,1);}}));}live.addView(button("Información",new Runnable(){public void run(){handler.removeCallbacks(hide);ChannelTools.diagnostic(PlayerActivity.this);}}));ScreenMode.install(this,live);root.setOnClickListener(new View.OnClickListener(){public void onClick(View view){show();}});
 videoFrame.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){public void onLayoutChange(View v,int left,int top,int right,int bottom,int oLeft,int oTop,int oRight,int oBottom){resize();}});
 // A pre-built engine is taken from Bridge.pending and cleared so it is used once; otherwise a new
 // LibVLC starts with no options. Events are ignored once closing is set.
 try { engine = Bridge.pending; Bridge.pending = null; if (engine == null) engine = new LibVLC(getApplicationContext(), new ArrayList<String>()); player = new MediaPlayer(engine); IVLCVout outputWindow = player.getVLCVout(); outputWindow.setVideoView(video); outputWindow.setSubtitlesView(subs); outputWindow.attachViews(this); player.setEventListener(new MediaPlayer.EventListener() { public void onEvent(final MediaPlayer.Event event) { runOnUiThread(new Runnable() { public void run() { if (closing) return; switch (event.type) {
  // Buffering below 100 shows the percentage. Playing cancels the timeout, enables seeking only
  // for seekable media and retries the resume. EndReached forces a final checkpoint marked as
  // ended and finishes unless Next134.vlcEnded takes over.
  case MediaPlayer.Event.Buffering:buffering=event.getBuffering();if(event.getBuffering()<100f){status.setVisibility(View.VISIBLE);Language.set(status,"Cargando canal · "+(int)event.getBuffering()+" %");}else status.setVisibility(View.GONE);break;case MediaPlayer.Event.Playing: buffering=100f; ready=true; handler.removeCallbacks(timeout); status.setVisibility(View.GONE); seek.setEnabled(player.isSeekable());applyResume(); show();break;case MediaPlayer.Event.EncounteredError:error();break;case MediaPlayer.Event.EndReached:checkpoint(true,true);if(!Next134.vlcEnded(PlayerActivity.this))finish();break;default:break; } } }); } });
  // The user agent is set only when it is non-empty. The tick starts at once, and the error path
  // runs after 45 s without Playing; any Throwable during setup also goes to error().
  Media media = new Media(engine, Uri.parse(url)); String ua = getIntent().getStringExtra("ua"); if (ua != null && !ua.isEmpty()) media.addOption(":http-user-agent=" + ua); media.setHWDecoderEnabled(true, false); player.setMedia(media); media.release(); player.play(); handler.post(tick); handler.postDelayed(timeout, 45000); pause.requestFocus(); } catch (Throwable error) { error(); } }

 /**
  * Each call restarts the 6.5 s auto-hide timer.
  */
 void show(){ if(closing)return; controls.setVisibility(View.VISIBLE); title.setVisibility(View.VISIBLE); handler.removeCallbacks(hide); handler.postDelayed(hide,6500); }
 /**
  * Pausing forces a checkpoint so the paused position is saved at once.
  */
 void toggle(){if(player!=null){if(player.isPlaying()){player.pause();checkpoint(false,true);Language.set(pause,"Reproducir");}else{player.play();Language.set(pause,"Pausa");}}}
 /**
  * Clamps the target to [0, length], for example 5000 ms minus 10000 gives 0.
  */
 void jump(long delta){if(player!=null&&player.isSeekable())player.setTime(Math.max(0,Math.min(player.getLength(),player.getTime()+delta)));}
 void tracks(final boolean subtitle){
  if(player==null)return;
  final MediaPlayer.TrackDescription[] values=subtitle?player.getSpuTracks():player.getAudioTracks();
  if(values==null||values.length==0){Toast.makeText(this,"No hay pistas disponibles",Toast.LENGTH_SHORT).show();return;}
  // Auto-hide is cancelled while the track panel is open, and choosing an item calls show() again.
  handler.removeCallbacks(hide);
  final Panels panel=new Panels(this,subtitle?"Subtítulos":"Audio","Elige una pista");
  Button first=null;
  // Unnamed tracks are labelled from 1, and selection passes the track id rather than its array
  // index.
  for(int packed=0;packed<values.length;packed++){final int pos=packed;String name=values[packed].name==null?"Pista "+(packed+1):values[packed].name;Button item=panel.add(name,new Runnable(){public void run(){if(player!=null){if(subtitle)player.setSpuTrack(values[pos].id);else player.setAudioTrack(values[pos].id);}panel.dialog.dismiss();show();}});if(first==null)first=item;}
  panel.show(first);
 }
 /**
  * Visible dimensions are used when positive, otherwise the full ones; sar is stored in sn and the
  * last argument in sd.
  */
 @Override public void onNewVideoLayout(IVLCVout v,int w,int h,int visibleWidth,int visibleHeight,int sar,int p){vw=visibleWidth>0?visibleWidth:w;vh=visibleHeight>0?visibleHeight:h;sn=sar;sd=p;resize();}
 /**
  * Keys are first remapped by PlayerKeys and offered to ChannelTools. Back acts only on an
  * uncancelled key-up. Enter on a hidden overlay only reveals it and focuses a button; a press
  * that starts on a visible overlay clicks on key-up. Media keys act on the first down only. On
  * the seek bar, left and right jump 10 s. Elsewhere, focus moves through a grid six wide, for
  * example index 2 with Down goes to 8, clamped to the last button. Up from the first row goes to
  * the seek bar if it is enabled.
  */
 @Override public boolean dispatchKeyEvent(KeyEvent raw){KeyEvent event=PlayerKeys.event(this,raw);if(ChannelTools.key(this,event))return true;int code=event.getKeyCode();boolean move=code==KeyEvent.KEYCODE_DPAD_LEFT||code==KeyEvent.KEYCODE_DPAD_RIGHT||code==KeyEvent.KEYCODE_DPAD_UP||code==KeyEvent.KEYCODE_DPAD_DOWN;boolean enter=code==KeyEvent.KEYCODE_DPAD_CENTER||code==KeyEvent.KEYCODE_ENTER||code==KeyEvent.KEYCODE_NUMPAD_ENTER;boolean media=code==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE||code==KeyEvent.KEYCODE_MEDIA_PLAY||code==KeyEvent.KEYCODE_MEDIA_PAUSE||code==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD||code==KeyEvent.KEYCODE_MEDIA_REWIND;if(code==KeyEvent.KEYCODE_BACK){if(event.getAction()==KeyEvent.ACTION_UP&&!event.isCanceled())backToList();return true;}if(enter&&!closing){if(event.getAction()==KeyEvent.ACTION_DOWN){if(event.getRepeatCount()==0){selectArmed=controls.getVisibility()==View.VISIBLE;show();if(!selectArmed)focusButton();}return true;}if(event.getAction()==KeyEvent.ACTION_UP){boolean wasOverlayEnter=selectArmed;selectArmed=false;if(wasOverlayEnter&&!event.isCanceled()){View current=getCurrentFocus();if(current instanceof Button&&remoteButtons.contains(current))current.performClick();else focusButton();}return true;}return true;}if(!closing&&(move||media)){if(event.getAction()!=KeyEvent.ACTION_DOWN)return true;if(media){if(event.getRepeatCount()==0){if(code==KeyEvent.KEYCODE_MEDIA_PLAY){if(player!=null)player.play();Language.set(pause,"Pausa");}else if(code==KeyEvent.KEYCODE_MEDIA_PAUSE){if(player!=null)player.pause();checkpoint(false,true);Language.set(pause,"Reproducir");}else if(code==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)jump(10000);else if(code==KeyEvent.KEYCODE_MEDIA_REWIND)jump(-10000);else toggle();show();}return true;}if(controls.getVisibility()!=View.VISIBLE){show();focusButton();return true;}show();View current=getCurrentFocus();if(enter){if(event.getRepeatCount()==0){if(current==seek||!(current instanceof Button)||!remoteButtons.contains(current))focusButton();else current.performClick();}return true;}if(current==seek){if(code==KeyEvent.KEYCODE_DPAD_LEFT)jump(-10000);else if(code==KeyEvent.KEYCODE_DPAD_RIGHT)jump(10000);else if(code==KeyEvent.KEYCODE_DPAD_DOWN)focusButton();return true;}if(code==KeyEvent.KEYCODE_DPAD_LEFT)remoteIndex=Math.max(0,remoteIndex-1);else if(code==KeyEvent.KEYCODE_DPAD_RIGHT)remoteIndex=Math.min(remoteButtons.size()-1,remoteIndex+1);else if(code==KeyEvent.KEYCODE_DPAD_DOWN)remoteIndex=Math.min(remoteButtons.size()-1,remoteIndex+6);else if(code==KeyEvent.KEYCODE_DPAD_UP){if(remoteIndex>=6)remoteIndex-=6;else if(seek.isEnabled()){seek.requestFocus();return true;}}focusButton();return true;}return super.dispatchKeyEvent(event);}
 /**
  * Clamps remoteIndex before use, so a stale index cannot go past the list.
  */
 void focusButton(){if(!remoteButtons.isEmpty()){remoteIndex=Math.max(0,Math.min(remoteButtons.size()-1,remoteIndex));remoteButtons.get(remoteIndex).requestFocus();}}
 /**
  * Works only after ready. A position within 3 s of the saved one counts as restored, for example
  * saved 120000 and current 118500 differ by 1500; otherwise it seeks again once the length is
  * known.
  */
 void applyResume(){
  if(!ready||!resumePending||player==null)return;
  if(resumeDeadline==0)resumeDeadline=android.os.SystemClock.elapsedRealtime()+15000;
  int saved=getIntent().getIntExtra("position",0);
  if(player.isSeekable()){
   long current=player.getTime();
   if(Math.abs(current-saved)<3000){resumePending=false;getIntent().removeExtra("position");}
   else if(player.getLength()>0){player.setTime(saved);}
  }
  // After 15 s without a match it gives up, drops the extra and shows a toast.
  if(resumePending&&android.os.SystemClock.elapsedRealtime()>resumeDeadline){
   resumePending=false;getIntent().removeExtra("position");
   Toast.makeText(this,"No se pudo recuperar la posición de este contenido",Toast.LENGTH_LONG).show();
  }
 }
 /**
  * Skipped before ready unless ended, and while a resume is pending, so the pre-seek position is
  * not saved. Unforced calls save at most once every 10 s, and lastCheckpoint changes only when a
  * sample is written.
  */
 void checkpoint(boolean ended,boolean force){
  if(player==null||(!ready&&!ended)||resumePending)return;
  long now=android.os.SystemClock.elapsedRealtime();
  if(!force&&now-lastCheckpoint<10000)return;
  try{
   if(player.isSeekable()||ended){
    Resume.vlcSample(this,player.getTime(),Math.max(0,player.getLength()),ended);
    lastCheckpoint=now;
   }
  }catch(Exception ignored){}
 }
 /**
  * Finishes only when LiveBrowse.enter returns false.
  */
 void backToList(){ if(!LiveBrowse.enter(this)) finish(); }
 @Override public void onBackPressed(){backToList();}
 @Override protected void onResume(){super.onResume();RepeatedLogin136.bind(this);ScreenMode.hide(this);LiveBrowse.foreground(this);NoticeOverlay.resumed(this);}
 /**
  * onPause forces a checkpoint. onStop keeps the player while browsing; otherwise it releases, and
  * if the activity is not already finishing it marks Bridge inactive, stops the source and
  * finishes.
  */
 @Override protected void onPause(){checkpoint(false,true);RepeatedLogin136.clear(this);super.onPause();}@Override protected void onStop(){super.onStop(); if(browsing)return; release(); if(!isFinishing()){Bridge.active=false;Bridge.stopSource();finish();}}
 @Override protected void onDestroy(){ScreenMode.destroy(this);LiveBrowse.destroyed(this);release();RepeatedLogin136.clear(this);super.onDestroy();}
 /**
  * Playback112 handles the failure first, and Recovery runs only if it returns false.
  */
 void error(){Diagnostics134.event("VLC_PLAY_FAIL");if(Playback112.failed(this))return;Recovery.failed(this);}
 /**
  * Releases before the normal finish so the position is saved while the player still exists.
  */
 @Override public void finish(){release();super.finish();}
 @Override public void onWindowFocusChanged(boolean has){super.onWindowFocusChanged(has);if(has)ScreenMode.hide(this);}
 /**
  * closing is set first so late events and runnables return early. The forced checkpoint and
  * Bridge.record run before the fields are cleared, and player and engine are set to null before
  * shutdown so repeated calls skip the checkpoint and record.
  */
 void release(){closing=true;checkpoint(false,true);VideoOutput.cancel(this);handler.removeCallbacksAndMessages(null);if(player!=null){try{if(player.isSeekable())Bridge.record(player.getTime());}catch(Exception ignored){}}MediaPlayer p=player;LibVLC e=engine;player=null;engine=null;ready=false;browsing=false;PlayerShutdown.release(p,e);}
 void resize(){VideoOutput.fullSize(this);}
}
