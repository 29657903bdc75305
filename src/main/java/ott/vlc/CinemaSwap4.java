/*
 * Adjusts a screen's layout and D-pad navigation in VOD mode, reaching its views by reflection.
 * layout and configure place the side panel and set the group list orientation. key acts only
 * while the VOD radio button is checked. It keeps up and down inside the group list and sends
 * right to the channel grid. It sends left from the grid's first column back to the groups.
 * Reflection failures are swallowed, so a helper then does nothing or reports -1.
 */
package ott.vlc;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.mdprime.ottgold.R;

public final class CinemaSwap4 {
 /**
  * channelView is read as a static field, keyboardLayout from the instance. The parent stack of
  * the side view gets a left margin of 890 when that view is visible, otherwise 360.
  */
 public static void layout(Object main){try{android.view.View side=(android.view.View)main.getClass().getField("channelView").get(null);ViewGroup.MarginLayoutParams slp=(ViewGroup.MarginLayoutParams)side.getLayoutParams();slp.leftMargin=0;side.setLayoutParams(slp);android.view.View channels=(android.view.View)main.getClass().getField("keyboardLayout").get(main);android.view.View stack=(android.view.View)side.getParent();RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)stack.getLayoutParams();lp.leftMargin=channels.getVisibility()==android.view.View.VISIBLE?890:360;stack.setLayoutParams(lp);}catch(Exception ignored){}}
 /**
  * Value 1 is the vertical orientation constant of the list's layout manager.
  */
 public static void configure(Object main){try{Object rv=main.getClass().getField("groupView").get(main);Object lm=rv.getClass().getMethod("getLayoutManager").invoke(rv);lm.getClass().getMethod("setOrientation",int.class).invoke(lm,1);}catch(Exception ignored){}}
 /**
  * Walks up the parent chain; true when v is parent or a descendant of it, and false for a null v.
  */
 static boolean inside(android.view.View v,android.view.View parent){while(v!=null){if(v==parent)return true;android.view.ViewParent p=v.getParent();v=p instanceof android.view.View?(android.view.View)p:null;}return false;}
 static Object call(Object o,String n)throws Exception{return o.getClass().getMethod(n).invoke(o);}
 /**
  * Returns the adapter's public focusedPosition, or -1 when any lookup fails.
  */
 static int position(android.view.View rv){try{return call(rv,"getAdapter").getClass().getField("focusedPosition").getInt(call(rv,"getAdapter"));}catch(Exception e){return -1;}}
 /**
  * Delegates to a static moveFocus helper that takes the adapter, the layout manager and a signed
  * step; any failure leaves focus unchanged.
  */
 static void move(android.view.View rv,int step){try{Object ad=call(rv,"getAdapter");Object lm=call(rv,"getLayoutManager");Class<?> h=Class.forName("app.adapter.BaseSelectAdapter");h.getMethod("moveFocus",h,Class.forName("androidx.recyclerview.widget.RecyclerView$LayoutManager"),int.class).invoke(null,ad,lm,step);}catch(Exception ignored){}}
 /**
  * Resolves the id by name at runtime and focuses only a view that is currently shown.
  */
 static void focus(android.app.Activity a,String id){android.view.View v=a.findViewById(a.getResources().getIdentifier(id,"id",a.getPackageName()));if(v!=null&&v.isShown())v.requestFocus();}
 // D-pad handling for the VOD group list and the left edge of the channel grid.
 public static boolean key(android.app.Activity activity,KeyEvent event){android.view.View vod=activity.findViewById(R.id.rb_vod);if(!(vod instanceof RadioButton)||!((RadioButton)vod).isChecked())return false;android.view.View groups=activity.findViewById(R.id.group_rview),channels=activity.findViewById(R.id.channel_rview);android.view.View focus=activity.getCurrentFocus();int code=event.getKeyCode();boolean down=event.getAction()==KeyEvent.ACTION_DOWN;
 // Every arrow key inside the group list is consumed, on key-up too, so the default focus search
 // never runs. Up at position 0 goes to the search button instead of moving.
 if(groups!=null&&inside(focus,groups)&&code>=KeyEvent.KEYCODE_DPAD_UP&&code<=KeyEvent.KEYCODE_DPAD_RIGHT){if(down){if(code==KeyEvent.KEYCODE_DPAD_UP){if(position(groups)>0)move(groups,-1);else focus(activity,"searchBtn");}else if(code==KeyEvent.KEYCODE_DPAD_DOWN)move(groups,1);else if(code==KeyEvent.KEYCODE_DPAD_RIGHT)focus(activity,"channel_rview");}return true;}
 // The channel adapter's field d is read as the focused index. With 4 columns, indices 0, 4 and 8
 // start a row, so left goes to the group list and is consumed. Other indices fall through to
 // false.
 if(channels!=null&&inside(focus,channels)&&code==KeyEvent.KEYCODE_DPAD_LEFT)try{Object ad=call(channels,"getAdapter");int pos=ad.getClass().getField("d").getInt(ad),columns=Class.forName("org.welbenix.android.AppConfig").getField("gridColumns").getInt(null);if(pos>=0&&columns>0&&pos%columns==0){if(down)focus(activity,"group_rview");return true;}}catch(Exception ignored){}
 return false;}
}
