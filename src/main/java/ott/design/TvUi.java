/*
 * Connects a Live TV screen's channel list, group list and guide to a preview panel and to watch
 * and favorite buttons, and adds D-pad and home-shortcut handling. bindMenu must run first: it
 * stores a Menu on the live menu root under the "ott_ui_state" tag, and selected later finds that
 * Menu from any channel row. Menu keeps the chosen row's tag object and its list position. A
 * delayed or layout-driven check clears that choice once the list no longer holds the same object
 * there. Playback and favorite status reach the fragment and a channel registry through
 * reflection.
 */
package ott.design;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mdprime.ottgold.R;

import java.lang.ref.WeakReference;
import java.util.Set;

import ott.vlc.Language;

public final class TvUi {
    static final int CHANNELS=R.id.channel_listview, GROUPS=R.id.group_listview, EPG=R.id.epg_listview;
    static final int NAME=R.id.channel_name, LOGO=R.id.channel_logo;

    /** Resolves a view id from its resource name. */
    static int id(View v,String n){return v.getResources().getIdentifier(n,"id",v.getContext().getPackageName());}
    /**
     * Looks the id up by resource name at runtime, so the result is null when the layout has no
     * view with that name.
     */
    static View named(View r,String n){return r.findViewById(id(r,n));}
    /**
     * Unwraps base contexts until an Activity turns up, and stops on a wrapper that is its own
     * base so the loop cannot spin. Returns null when the chain holds no Activity.
     */
    static Activity activity(Context c){for(;c instanceof ContextWrapper;c=((ContextWrapper)c).getBaseContext()){if(c instanceof Activity)return(Activity)c;if(((ContextWrapper)c).getBaseContext()==c)break;}return c instanceof Activity?(Activity)c:null;}
    static void message(View v,String t){Toast.makeText(v.getContext(),t,Toast.LENGTH_SHORT).show();}

    /** Home shortcuts: "cinema" opens VOD, every other tag opens Live TV;
     * "favorites" then selects the favorites group once it is available. */
    public static void shortcut(final View v){
        final Activity a=activity(v.getContext()); if(a==null)return;
        String tag=String.valueOf(v.getTag());
        // String.valueOf turns a missing tag into "null", so an untagged view also opens Live TV.
        View rb="cinema".equals(tag)?a.findViewById(R.id.rb_vod):a.findViewById(R.id.rb_menu);
        if(rb==null)return;
        // Focusing and then clicking the radio button switches tabs the same way a user press
        // would.
        rb.requestFocus(); rb.performClick();
        if("favorites".equals(tag)){
            // Polls for the favorites group: first after 200 ms, then every 150 ms. That makes ten
            // attempts in all, about 200 + 9×150 = 1550 ms, before the toast appears.
            a.getWindow().getDecorView().postDelayed(new Runnable(){
                int retries; public void run(){
                    RadioButton live=(RadioButton)a.findViewById(R.id.rb_menu);
                    // Stops quietly if the activity is closing or the user has left the Live tab.
                    if(a.isFinishing()||live==null||!live.isChecked())return;
                    ListView list=(ListView)a.findViewById(R.id.group_listview);
                    if(list!=null&&list.getAdapter()!=null){
                        for(int i=0;i<list.getCount();i++){
                            try{
                                Object g=list.getItemAtPosition(i);
                                // A group counts as favorites when its public int field "type"
                                // equals -5. Items without that field throw and are skipped by the
                                // catch.
                                if(g!=null&&g.getClass().getField("type").getInt(g)==-5){
                                    final int index=i; list.setSelection(index);
                                    // The click is posted so the row can lay out after
                                    // setSelection first.
                                    list.post(new Runnable(){public void run(){
                                        ListView groups=(ListView)a.findViewById(R.id.group_listview);
                                        // The list is fetched again and bounds-checked because it
                                        // may have changed since the post.
                                        if(groups==null||groups.getAdapter()==null||index>=groups.getCount())return;
                                        // Child views cover only the visible rows, so the adapter
                                        // index is offset by the first visible position.
                                        View row=groups.getChildAt(index-groups.getFirstVisiblePosition());
                                        if(row!=null){groups.requestFocus();groups.performItemClick(row,index,groups.getItemIdAtPosition(index));}
                                    }});
                                    // Ends polling once the favorites group is found.
                                    return;
                                }
                            }catch(Exception ignored){}
                        }
                    }
                    if(++retries<10)a.getWindow().getDecorView().postDelayed(this,150);
                    else message(v,"Todavía no hay canales favoritos disponibles");
                }
            },200);
        }
    }

    /** Connects the existing Live TV lists with the new action buttons. */
    public static void bindMenu(Object fragment,View root){
        // Any failure, such as a missing view or a wrong cast, leaves the buttons unbound without
        // an error.
        try{Menu m=new Menu(fragment,root);root.setTag(id(root,"ott_ui_state"),m);m.bind();}catch(Exception ignored){}
    }

    /** Single channel selection point used by touch and D-pad. */
    public static void selected(View row){
        if(row==null)return;
        // Only rows whose window contains the live menu reach a Menu.
        View root=row.getRootView().findViewById(R.id.live_menu); if(root==null)return;
        Object s=root.getTag(id(root,"ott_ui_state"));
        if(s instanceof Menu)((Menu)s).select(row);
    }

    /** Moves focus right from Home to the live-TV shortcut. */
    public static boolean homeNavigation(View v,int keyCode,KeyEvent e){
        if(v.getId()!=R.id.rb_home||keyCode!=KeyEvent.KEYCODE_DPAD_RIGHT)return false;
        View target=named(v.getRootView(),"ott_shortcut_live");
        if(target==null||!target.isShown())return false;
        // Both key actions are consumed so the matching key-up is not handled elsewhere, but focus
        // moves only on key-down.
        if(e.getAction()==KeyEvent.ACTION_DOWN)target.requestFocus(); return true;
    }

    /** Enables right→Watch on channel selection only when watching is possible. */
    public static boolean navigation(View v,int keyCode,KeyEvent e){
        if(v.getId()!=R.id.channel_listview||keyCode!=KeyEvent.KEYCODE_DPAD_RIGHT)return false;
        View root=v.getRootView().findViewById(R.id.live_menu); if(root==null)return false;
        View watch=named(root,"ott_watch"); if(watch==null||!watch.isEnabled())return false;
        // Same pattern as homeNavigation: a disabled Watch button lets the key fall through to the
        // default focus search.
        if(e.getAction()==KeyEvent.ACTION_DOWN)watch.requestFocus(); return true;
    }

    static final class Menu {
        final ListView channels,groups; final ExpandableListView epg;
        /**
         * bean is the tag of the selected row and position is its adapter index, with -1 meaning
         * nothing is selected. emptyPending holds the last scheduled check so it can be cancelled.
         */
        final WeakReference<Object> fragment; final View root; Object bean; int position=-1; private Runnable emptyPending;
        /**
         * The fragment is held weakly, so the Menu stored on the root view does not keep it
         * reachable.
         */
        Menu(Object f,View r){fragment=new WeakReference<Object>(f);root=r;channels=(ListView)r.findViewById(CHANNELS);groups=(ListView)r.findViewById(GROUPS);epg=(ExpandableListView)r.findViewById(EPG);}
        void bind(){
            named(root,"ott_watch").setOnClickListener(new PlayListener());
            // The preview is display-only and never takes focus.
            View preview=named(root,"ott_preview"); preview.setClickable(false); preview.setFocusable(false);
            named(root,"ott_favorite").setOnClickListener(new View.OnClickListener(){public void onClick(View v){favorite();}});
            View.OnKeyListener left=new View.OnKeyListener(){public boolean onKey(View v,int k,KeyEvent e){
                // D-pad left from Watch or the preview returns focus to the channel list.
                if(k!=KeyEvent.KEYCODE_DPAD_LEFT||v.getId()==id(root,"ott_favorite"))return false;
                if(e.getAction()==KeyEvent.ACTION_DOWN)channels.requestFocus(); return true;
            }};
            named(root,"ott_watch").setOnKeyListener(left); named(root,"ott_preview").setOnKeyListener(left);
            // Runs on every layout while the root is shown, keeping the empty-guide label and the
            // selection state current.
            root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){public void onGlobalLayout(){if(root.isShown())emptyGuide();}});
            // The actions stay disabled until a channel row is selected.
            named(root,"ott_watch").setEnabled(false); named(root,"ott_preview").setEnabled(false); named(root,"ott_favorite").setEnabled(false);
        }
        void select(View row){
            // getPositionForView is negative for rows that are not in the channel list.
            bean=row.getTag(); position=channels.getPositionForView(row); if(bean==null||position<0)return;
            TextView rowName=(TextView)row.findViewById(NAME), previewName=(TextView)named(root,"ott_channel_title");
            if(rowName!=null)Language.set(previewName,rowName.getText());
            ImageView rowLogo=(ImageView)row.findViewById(LOGO), previewLogo=(ImageView)named(root,"ott_channel_logo");
            android.graphics.drawable.Drawable d=rowLogo==null?null:rowLogo.getDrawable();
            // Copies the logo through its ConstantState and mutates the copy, so the preview does
            // not share drawable state with the row. Without a ConstantState the same drawable is
            // used.
            if(d!=null){android.graphics.drawable.Drawable.ConstantState s=d.getConstantState();previewLogo.setImageDrawable(s!=null?s.newDrawable(root.getResources()).mutate():d);}
            else previewLogo.setImageResource(root.getResources().getIdentifier("logo_splash","mipmap",root.getContext().getPackageName()));
            named(root,"ott_watch").setEnabled(true); named(root,"ott_preview").setEnabled(true); named(root,"ott_favorite").setEnabled(true);
            favoriteLabel();
            // The folder title changes only when the group list has a selected row.
            View groupRow=groups.getSelectedView(); TextView group=groupRow==null?null:(TextView)groupRow.findViewById(R.id.group_name);
            if(group!=null)Language.set((TextView)named(root,"ott_folder_title"),group.getText());
            // Re-check the selection and the guide once the selection has settled.
            if(emptyPending!=null)root.removeCallbacks(emptyPending);
            // Debounces rapid selections: each new one cancels the pending check and restarts the
            // 400 ms wait.
            root.postDelayed(emptyPending=new Runnable(){public void run(){emptyGuide();}},400);
        }
        void emptyGuide(){
            // The choice is stale when the position is out of range or now holds a different
            // object; the comparison is by identity. For example, after the list is refilled for
            // another group, position 3 holds a new bean, so the preview resets.
            if(bean!=null&&(position<0||position>=channels.getCount()||channels.getItemAtPosition(position)!=bean)){
                bean=null; position=-1; Language.set((TextView)named(root,"ott_channel_title"),"Selecciona un canal");
                ((ImageView)named(root,"ott_channel_logo")).setImageResource(root.getResources().getIdentifier("logo_splash","mipmap",root.getContext().getPackageName()));
                named(root,"ott_watch").setEnabled(false); named(root,"ott_preview").setEnabled(false);
                named(root,"ott_favorite").setEnabled(false); Language.set((Button)named(root,"ott_favorite"),"☆ Favorito");
            }
            // The empty label shows when the guide has no adapter or zero groups. Visibility is
            // set only on change, so each layout callback does not request another layout.
            View empty=named(root,"ott_epg_empty");int v=epg.getExpandableListAdapter()==null||epg.getExpandableListAdapter().getGroupCount()==0?View.VISIBLE:View.GONE;
            if(empty.getVisibility()!=v)empty.setVisibility(v);
        }
        final class PlayListener implements View.OnClickListener{public void onClick(View v){play();}}
        void play(){
            Object f=fragment.get(); if(f==null||bean==null)return;
            // Calls the fragment's playChannel(ChannelBean) by reflection. A missing class or
            // method, or an exception inside the call, ends in the toast.
            try{Class<?> c=Class.forName("org.welbenix.android.beans.ChannelBean"); f.getClass().getMethod("playChannel",c).invoke(f,bean);}
            catch(Exception e){message(root,"No se pudo abrir el canal. Prueba desde la lista.");}
        }
        void favorite(){
            // Works only when the chosen row is still on screen and still carries the same bean.
            if(bean==null||channels.getAdapter()==null||position<0||position>=channels.getCount())return;
            View row=channels.getChildAt(position-channels.getFirstVisiblePosition());
            if(row==null||row.getTag()!=bean){message(root,"Selecciona de nuevo el canal");return;}
            // Reuses the list's own long-click handler to toggle the favorite, then refreshes the
            // label. Without such a handler nothing happens.
            AdapterView.OnItemLongClickListener original=channels.getOnItemLongClickListener();
            if(original!=null){original.onItemLongClick(channels,row,position,channels.getItemIdAtPosition(position));favoriteLabel();}
        }
        void favoriteLabel(){
            boolean found=false;
            // The channel counts as saved when the static favoriteIds set contains its chid as a
            // string; chid 42 is looked up as "42". A null bean or any reflection failure leaves
            // the "not saved" label.
            try{int id=(Integer)bean.getClass().getMethod("getChid").invoke(bean);Set<?>saved=(Set<?>)Class.forName("data.ChannelRegistry").getField("favoriteIds").get(null);found=saved!=null&&saved.contains(String.valueOf(id));}catch(Exception ignored){}
            Language.set((Button)named(root,"ott_favorite"),found?"★ Guardado":"☆ Favorito");
        }
    }
}
