/*
 * Steers D-pad focus in a dialog with a season tab strip over a ViewPager2 whose pages hold
 * episode lists. focus() creates one state per dialog and runs it to focus the current season tab,
 * retrying on the decor view until the views exist. key() then routes the dialog's key events
 * between strip and list, and clear() drops the state.
 */
package ott.vlc;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.adapter.EpisodeAdapter;

import com.mdprime.ottgold.R;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class NewsSeries129 implements Runnable{
private static final int PAGER=R.id.view_pager;
private static final int TABS=R.id.seasons;
/**
 * run() exits once its dialog maps to another state or none, so clear() also stops pending
 * retries.
 */
private static final WeakHashMap<Dialog,NewsSeries129>states=new WeakHashMap<>();
private final WeakReference<Dialog>dialog;
/**
 * selectingSeason swallows the rest of a center press begun on a tab; wantEpisodes makes run()
 * retry entering the list instead of refocusing a tab.
 */
private boolean selectingSeason,wantEpisodes;
private int attempts;
private NewsSeries129(Dialog d){dialog=new WeakReference<>(d);}
public static boolean focus(Dialog d){
if(d==null||!d.isShowing())return false;View t=d.findViewById(TABS),p=d.findViewById(PAGER);
if(!(t instanceof ViewGroup)||!t.isShown()||!(p instanceof ViewPager2)||!p.isShown())return false;
NewsSeries129 s=states.get(d);if(s==null){s=new NewsSeries129(d);states.put(d,s);s.run();}return true;
}
public static void clear(Dialog d){states.remove(d);}
private static boolean inside(View v,View root){while(v!=null){if(v==root)return true;if(!(v.getParent() instanceof View))return false;v=(View)v.getParent();}return false;}
private static ViewGroup strip(Dialog d){View t=d.findViewById(TABS);if(!(t instanceof ViewGroup)||!t.isShown())return null;
ViewGroup r=(ViewGroup)t;if(!(r.getChildAt(0) instanceof ViewGroup))return null;return(ViewGroup)r.getChildAt(0);}
/**
 * Depth-first search for the list with an EpisodeAdapter; inside the ViewPager2 only the current
 * page's view holder is searched, so an unbound page gives null.
 */
private static RecyclerView episodes(View root){if(root==null||!root.isShown())return null;if(root instanceof ViewPager2){ViewPager2 p=(ViewPager2)root;
if(!(p.getChildAt(0) instanceof RecyclerView))return null;RecyclerView list=(RecyclerView)p.getChildAt(0);
RecyclerView.ViewHolder h=list.findViewHolderForAdapterPosition(p.getCurrentItem());return h==null?null:episodes(h.itemView);}
if(root instanceof RecyclerView&&((RecyclerView)root).getAdapter() instanceof EpisodeAdapter)return(RecyclerView)root;
if(root instanceof ViewGroup)for(int i=0;i<((ViewGroup)root).getChildCount();i++){RecyclerView r=episodes(((ViewGroup)root).getChildAt(i));if(r!=null)return r;}return null;}
private boolean season(Dialog d,int wanted){ViewGroup t=strip(d);View p=d.findViewById(PAGER);if(t==null||t.getChildCount()==0||!(p instanceof ViewPager2))return false;
// Clamps into the strip: with 3 tabs, wanted -1 gives tab 0 and wanted 3 gives tab 2.
int idx=Math.max(0,Math.min(wanted,t.getChildCount()-1));View tab=t.getChildAt(idx);if(!tab.isShown()||!tab.isEnabled())return false;
// Blocking descendants makes the tab itself take focus; any pending move into episodes is dropped.
if(tab instanceof ViewGroup)((ViewGroup)tab).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);tab.setFocusable(true);tab.setFocusableInTouchMode(true);((ViewPager2)p).setCurrentItem(idx,false);wantEpisodes=false;
return tab.requestFocus();}
private boolean enterEpisodes(Dialog d){RecyclerView list=episodes(d.findViewById(PAGER));if(list==null||list.getAdapter().getItemCount()==0)return false;
list.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);list.setFocusable(true);list.setFocusableInTouchMode(true);
// On failure wantEpisodes stays set so run() retries; on success the adapter's target follows its
// focused row.
boolean f=list.requestFocus();if(f){EpisodeAdapter adapter=(EpisodeAdapter)list.getAdapter();adapter.targetPosition=adapter.focusedPosition;adapter.notifyItemChanged(adapter.focusedPosition);wantEpisodes=false;}return f;}
/**
 * At most 30 retries 100 ms apart, counted until a key press resets attempts.
 */
private void retry(Dialog d){if(++attempts>30||d.getWindow()==null)return;d.getWindow().getDecorView().postDelayed(this,100);}
@Override public void run(){Dialog d=dialog.get();if(d==null||!d.isShowing()||states.get(d)!=this)return;
if(wantEpisodes){if(!enterEpisodes(d))retry(d);return;}View f=d.getCurrentFocus();RecyclerView r=episodes(d.findViewById(PAGER));ViewGroup t=strip(d);
if((t!=null&&inside(f,t))||(r!=null&&f==r))return;View p=d.findViewById(PAGER);if(!(p instanceof ViewPager2)||!season(d,((ViewPager2)p).getCurrentItem()))retry(d);}
public static boolean key(DialogInterface iface,KeyEvent event){if(!(iface instanceof Dialog)||event==null)return false;Dialog d=(Dialog)iface;NewsSeries129 s=states.get(d);
if(s==null||!d.isShowing())return false;int k=event.getKeyCode();boolean center=(k==KeyEvent.KEYCODE_DPAD_CENTER||k==KeyEvent.KEYCODE_ENTER||k==KeyEvent.KEYCODE_NUMPAD_ENTER);
// Codes DPAD_UP to DPAD_RIGHT are the four arrows; other keys except center and enter pass through
// unhandled.
if((k<KeyEvent.KEYCODE_DPAD_UP||k>KeyEvent.KEYCODE_DPAD_RIGHT)&&!center)return false;if(event.isCanceled()){s.selectingSeason=false;return true;}
// Repeats and the release of a center press that left a tab are eaten, so they never reach an
// episode.
if(center&&s.selectingSeason){if(event.getAction()==KeyEvent.ACTION_UP)s.selectingSeason=false;return true;}
ViewGroup t=strip(d);View p=d.findViewById(PAGER);if(t==null||!(p instanceof ViewPager2))return false;ViewPager2 pager=(ViewPager2)p;View focused=d.getCurrentFocus();
// On the strip every event is consumed but only key down acts: left and right change season, down
// or center moves into the list with a fresh retry budget.
if(inside(focused,t)){if(event.getAction()==KeyEvent.ACTION_DOWN){int idx=pager.getCurrentItem();if(center)s.selectingSeason=true;
if(k==KeyEvent.KEYCODE_DPAD_LEFT)s.season(d,idx-1);else if(k==KeyEvent.KEYCODE_DPAD_RIGHT)s.season(d,idx+1);
else if(k==KeyEvent.KEYCODE_DPAD_DOWN||center){s.wantEpisodes=true;s.attempts=0;if(!s.enterEpisodes(d))s.retry(d);}}return true;}
RecyclerView r=episodes(pager);if(r!=null&&inside(focused,r)){EpisodeAdapter a=(EpisodeAdapter)r.getAdapter();
// Up from a position below 6 clears the target, redraws that row and returns focus to the current
// season tab.
if(k==KeyEvent.KEYCODE_DPAD_UP&&event.getAction()==KeyEvent.ACTION_DOWN&&a.focusedPosition<6){a.targetPosition=RecyclerView.NO_POSITION;a.notifyItemChanged(a.focusedPosition);s.season(d,pager.getCurrentItem());return true;}
if(focused!=r){r.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);r.setFocusable(true);r.setFocusableInTouchMode(true);r.requestFocus();}r.dispatchKeyEvent(event);return true;}
// Focus anywhere else is pulled back to the current season tab.
if(event.getAction()==KeyEvent.ACTION_DOWN)s.season(d,pager.getCurrentItem());return true;}
}
