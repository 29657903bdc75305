/*
 * Moves focus from a first-level group list up to the top navigation on DPAD_UP, choosing the item
 * horizontally nearest the focused row. It also clears name backgrounds in group rows. When key
 * moves focus it arms a per-activity flag, so repeats and the key-up of that same press are
 * consumed instead of reaching the list. The weak map lets finished activities drop out.
 */
package ott.vlc;

import android.view.KeyEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.mdprime.ottgold.R;

public final class CinemaUp13 {
 // Activities whose DPAD_UP press moved focus to the top navigation; the matching key-up is consumed.
 private static final java.util.WeakHashMap<android.app.Activity,Boolean> armed=new java.util.WeakHashMap<>();
 /**
  * A fresh press first clears any stale flag. It is ignored when this activity's mini session is
  * in full mode, when nothing is focused, or when focus is outside both the horizontal and
  * vertical group lists on screen. The flag is set only if requestFocus succeeds.
  */
 public static boolean key(android.app.Activity activity,KeyEvent event){if(event.getKeyCode()!=KeyEvent.KEYCODE_DPAD_UP)return false;if(event.getAction()==KeyEvent.ACTION_UP)return armed.remove(activity)!=null;if(event.getAction()!=KeyEvent.ACTION_DOWN)return false;if(event.getRepeatCount()!=0)return armed.containsKey(activity);armed.remove(activity);Mini101.Session s=Mini101.session;if(s!=null&&s.activity==activity&&s.flow.full)return false;android.view.View focus=activity.getCurrentFocus();if(focus==null)return false;android.view.View groups=activity.findViewById(R.id.groupL1_rview);if(groups==null||!groups.isShown()||!TopNav43.inside(focus,groups)){groups=activity.findViewById(R.id.groupL1_rview_v);if(groups==null||!groups.isShown()||!TopNav43.inside(focus,groups))return false;}android.view.View target=target(activity,focus);if(target==null||!target.requestFocus())return false;armed.put(activity,Boolean.TRUE);return true;}
 /**
  * Color 0 is transparent and is applied to whichever of the two name views the row contains.
  */
 public static void style(RecyclerView.ViewHolder holder){android.view.View v=holder.itemView;android.view.View n=v.findViewById(R.id.group_l1_name);if(n!=null)n.setBackgroundColor(0);android.view.View v2=v.findViewById(R.id.group_l1_v_name);if(v2!=null)v2.setBackgroundColor(0);}
 // Picks the visible navigation item horizontally closest to the source view's center.
 static android.view.View target(android.app.Activity activity,android.view.View source){java.util.ArrayList<android.view.View>items=TopNav43.items(activity);int[]loc=new int[2];source.getLocationOnScreen(loc);int center=loc[0]+source.getWidth()/2;android.view.View best=null;int bestD=Integer.MAX_VALUE;for(int i=0;i<items.size();i++){android.view.View v=items.get(i);if(!v.isShown()||!v.isEnabled())continue;int width=v.getWidth();if(width<=0)continue;v.getLocationOnScreen(loc);int d=Math.abs(loc[0]+width/2-center);if(d<bestD){bestD=d;best=v;}}return best;}
}
