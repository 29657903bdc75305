/*
 * Drives the top bar of radio-button tabs. It restyles the bar, moves focus within it from
 * remote-control keys, and sends focus down into the content for the chosen tab. install
 * re-applies styles and click listeners, sets up the tagged favorites, search, account and brand
 * views, and starts several helper modules. go, key and favorites call install again after a
 * selection change so the bar reflects the new state. Keys are armed on their first DOWN and acted
 * on only at the matching UP, tracked per activity in a weak map that destroy clears.
 */
package ott.vlc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mdprime.ottgold.R;

import java.util.ArrayList;
import java.util.WeakHashMap;

import ott.design.TvUi;

public final class TopNav43 {
  static final String INSTALL="ott43_bar";
  /**
   * Holds the key code whose first DOWN arrived while the bar had focus, one per activity. Weak
   * keys let a finished activity's entry be collected.
   */
  static final WeakHashMap<Activity,Integer> armedKeys=new WeakHashMap<>();
  /**
   * The extra bar entries are addressed by tag, so they are found by searching the whole window
   * rather than by id.
   */
  static View named(Activity activity,String tag){ return activity.getWindow().getDecorView().findViewWithTag(tag); }
  /**
   * Null when main_rb is missing or not a ViewGroup; callers read null as no bar on this screen.
   */
  static ViewGroup bar(Activity activity){ View bar=activity.findViewById(R.id.main_rb); return bar instanceof ViewGroup?(ViewGroup)bar:null; }
  /**
   * Returns the id of the first checked RadioButton child. It gives 0 when there is no bar and
   * rb_home when nothing is checked, so home is the default tab.
   */
  static int selected(Activity activity){ ViewGroup bar=bar(activity); if(bar==null) return 0; for(int i=0;i<bar.getChildCount();i++){ View child=bar.getChildAt(i); if(child instanceof RadioButton&&((RadioButton)child).isChecked()) return child.getId(); } return R.id.rb_home; }
  static boolean favoritesSelected(Activity activity){
    // True only on the rb_menu tab with the channel list showing group -5. Any exception from the
    // lookups counts as false.
    try{ListView list=BrowseState.list(activity,"channelListView");return selected(activity)==R.id.rb_menu&&list!=null&&BrowseState.group(list)==-5;}
    catch(Exception ignored){return false;}
  }
  /**
   * The account entry lights up on the user or history tab, and the favorites entry follows
   * favoritesSelected. The menu tab yields to favorites so only one of them is lit; other views
   * match by id against the selected tab.
   */
  static boolean isActive(Activity activity,View view){
    int active=selected(activity);Object tag=view.getTag();
    if("ott43_account".equals(tag))return active==R.id.rb_user||active==R.id.rb_history;
    if("ott43_top_favorites".equals(tag))return favoritesSelected(activity);
    if(view.getId()==R.id.rb_menu&&favoritesSelected(activity))return false;
    return view.getId()==active;
  }

  public static void background(View view,int fallback){
    Activity activity=Home43.activity(view.getContext());ViewGroup bar=activity==null?null:bar(activity);
    // Direct RadioButton children of the bar get their look from GoldMenu140. Anything else, or a
    // context with no activity or bar, gets the fallback resource.
    if(bar!=null&&view.getParent()==bar&&view instanceof RadioButton){GoldMenu140.refresh(view);return;}
    view.setBackgroundResource(fallback);
  }
  /**
   * Re-run on each selection change. Without a bar only SearchStyle190 is installed. Listeners and
   * the account label are set again on every call.
   */
  public static void install(final Activity activity){
    Health.start(activity); ResumeMenu48.install(activity); SportsGuide.bind(activity); ViewGroup bar=bar(activity); if(bar==null){SearchStyle190.install(activity);return;}
    for(int i=0;i<bar.getChildCount();i++){
      View child=bar.getChildAt(i);
      // Only children that are both focusable and shown are refreshed.
      if(child.isFocusable()&&child.isShown()){
        if("ott43_search".equals(child.getTag()))searchStyle();
        else{
          boolean selected=isActive(activity,child);
          style(selected);
        }
        GoldMenu140.refresh(child);
      }
    }
    View favorites=named(activity,"ott43_top_favorites");
    // Records the clicked view with TopMenuFocus before switching to favorites.
    if(favorites!=null)favorites.setOnClickListener(new View.OnClickListener(){public void onClick(View view){TopMenuFocus.remember(activity,view);favorites(activity);}});
    View search=named(activity,"ott43_search");
    if(search!=null)search.setOnClickListener(new View.OnClickListener(){public void onClick(View view){search(activity);}});
    // The icon side is half the bar height but at least 22 px, and the padding is a quarter of it
    // but at least 6 px. For example, a 60 px bar gives a 30 px icon with 7 px padding.
    View account=named(activity,"ott43_account"); if(account instanceof TextView){TextView text=(TextView)account;text.setText(Home43.words("Mi cuenta","Minha conta","My account"));int icon=Math.max(22,bar.getHeight()/2);Drawable face=new Profile();face.setBounds(0,0,icon,icon);text.setCompoundDrawables(face,null,null,null);text.setCompoundDrawablePadding(Math.max(6,icon/4));} if(account!=null) account.setOnClickListener(new View.OnClickListener(){public void onClick(View view){account(activity);}});
    // The ott43_bound tag marks the view so the logo bitmap is decoded only once per brand view.
    View brand=named(activity,"ott43_brand_icon"); if(brand instanceof ImageView&&brand.getTag(Home43.id(activity,"ott43_bound"))==null){brand.setTag(Home43.id(activity,"ott43_bound"),true);((ImageView)brand).setImageDrawable(new Brand(activity));}
    News112.install(activity);TopMenuFocus.bind(activity);Skin117.install(activity);SearchStyle190.install(activity);
  }
  /**
   * If requestFocus fails, the focus listener is called directly so focus-driven styling still
   * runs. The tab is then clicked and the bar restyled twice: right away, and again in a posted
   * task that also calls Home43.resumed.
   */
  public static void go(final Activity activity,int id){ View target=activity.findViewById(id); if(target!=null){ if(!target.requestFocus()&&target.getOnFocusChangeListener()!=null)target.getOnFocusChangeListener().onFocusChange(target,true); target.performClick(); install(activity); activity.getWindow().getDecorView().post(new Runnable(){public void run(){install(activity);Home43.resumed(activity);}});}}
  /**
   * The new Button is never added to a layout; it only carries the favorites tag for
   * TvUi.shortcut. The bar is restyled after 240 ms rather than immediately.
   */
  public static void favorites(final Activity activity){ Button marker=new Button(activity);marker.setTag("favorites");TvUi.shortcut(marker);activity.getWindow().getDecorView().postDelayed(new Runnable(){public void run(){install(activity);}},240); }

  /**
   * Bar children that are shown, enabled and focusable, in child order. This is the order LEFT and
   * RIGHT step through; the list is empty without a bar.
   */
  static ArrayList<View> items(Activity activity){ ArrayList<View> values=new ArrayList<>(); ViewGroup bar=bar(activity); if(bar==null)return values; for(int i=0;i<bar.getChildCount();i++){ View child=bar.getChildAt(i); if(child.isShown()&&child.isEnabled()&&child.isFocusable())values.add(child);} return values; }
  public static boolean focusSelected(Activity activity){
    if(bar(activity)==null) return false;
    // Focuses the first lit item. Failing that, it falls back to rb_home, and the result is true
    // only if that focus request succeeded.
    for(View item:items(activity)) if(isActive(activity,item)){ item.requestFocus(); return true; }
    View home=activity.findViewById(R.id.rb_home); return home!=null&&home.isShown()&&home.requestFocus();
  }
  /**
   * Walks up the parent chain. A null view, meaning nothing is focused, gives false.
   */
  static boolean inside(View view,View parent){ while(view!=null){ if(view==parent)return true; ViewParent next=view.getParent(); view=next instanceof View?(View)next:null; } return false; }
  /**
   * Returns true to consume the key. News keys are checked first; after that, only arrows and the
   * three confirm keys are taken, and only while the bar is shown and holds focus.
   */
  public static boolean key(final Activity activity,KeyEvent event){
    if(Back114.newsKey(activity,event))return true;
    ViewGroup bar=bar(activity); if(bar==null||!bar.isShown()) return false; if(!inside(activity.getCurrentFocus(),bar)) return false;
    int code=event.getKeyCode(); boolean edge=code==KeyEvent.KEYCODE_DPAD_LEFT||code==KeyEvent.KEYCODE_DPAD_RIGHT||code==KeyEvent.KEYCODE_DPAD_UP||code==KeyEvent.KEYCODE_DPAD_DOWN; boolean confirm=code==KeyEvent.KEYCODE_DPAD_CENTER||code==KeyEvent.KEYCODE_ENTER||code==KeyEvent.KEYCODE_NUMPAD_ENTER; if(!edge&&!confirm) return false;
    if(event.getAction()==KeyEvent.ACTION_DOWN){
      // Auto-repeat DOWNs are consumed without arming or moving.
      if(event.getRepeatCount()==0){
        armedKeys.put(activity,code);
        // Moves one step, clamped at the ends. With five items and focus at index 4, RIGHT gives
        // min(4,5)=4, so focus stays put. Nothing moves if the focused view is not in the list.
        if(code==KeyEvent.KEYCODE_DPAD_LEFT||code==KeyEvent.KEYCODE_DPAD_RIGHT){ ArrayList<View> values=items(activity); int index=values.indexOf(activity.getCurrentFocus()); if(index>=0&&!values.isEmpty()){ int target=Math.max(0,Math.min(values.size()-1,index+(code==KeyEvent.KEYCODE_DPAD_RIGHT?1:-1))); values.get(target).requestFocus(); } install(activity); }
      }
      return true;
    }
    if(event.getAction()==KeyEvent.ACTION_UP){
      Integer armed=armedKeys.remove(activity);
      // A stray UP, one that follows a different DOWN, or a canceled one is swallowed without
      // action.
      if(armed!=null&&armed==code&&!event.isCanceled()){
        // DOWN always ends here. It goes to the news content when that is visible, otherwise to
        // the selected tab's content.
        if(code==KeyEvent.KEYCODE_DPAD_DOWN){if(News112.visible(activity)){News112.focusContent(activity);return true;}focusContent(activity);return true;}
        if(confirm||code==KeyEvent.KEYCODE_DPAD_DOWN){
          View focused=activity.getCurrentFocus();
          if(code==KeyEvent.KEYCODE_DPAD_DOWN&&focused!=null&&"ott43_account".equals(focused.getTag())&&isActive(activity,focused)){focusContent(activity);return true;}
          // A confirm key clicks the focused bar item and then restyles the bar.
          if(focused!=null)focused.performClick();install(activity);
          if(code==KeyEvent.KEYCODE_DPAD_DOWN&&focused instanceof RadioButton)activity.getWindow().getDecorView().post(new Runnable(){public void run(){focusContent(activity);}});
        }
      }
    }
    // UP for LEFT, RIGHT and UP, and any other action, are consumed with no further effect.
    return true;
  }
  /**
   * Picks an entry point for each tab: the carousel entry on home (only when ott43_home exists),
   * searchBtn on vod, the group list on menu, and auto_start_bg on settings. If the pick is
   * missing, hidden or not focusable, the first focusable view inside main_vp is used.
   */
  static void focusContent(Activity activity){ int selected=selected(activity); View target=null; if(selected==R.id.rb_home&&named(activity,"ott43_home")!=null)target=CarouselButton311.entry(activity);else if(selected==R.id.rb_vod)target=activity.findViewById(Home43.id(activity,"searchBtn"));else if(selected==R.id.rb_menu)target=activity.findViewById(R.id.group_listview);else if(selected==R.id.rb_setting)target=activity.findViewById(Home43.id(activity,"auto_start_bg")); if(target==null||!target.isShown()||!target.isFocusable())target=first(activity.findViewById(R.id.main_vp)); if(target!=null)target.requestFocus(); }
  /**
   * Depth-first in child order, skipping subtrees that are hidden or have no on-screen rectangle.
   * Children are tried before their parent, so a focusable leaf wins over a focusable container.
   */
  static View first(View view){ if(view==null||!view.isShown()||!view.getGlobalVisibleRect(new Rect()))return null; if(view instanceof ViewGroup)for(int i=0;i<((ViewGroup)view).getChildCount();i++){ View child=first(((ViewGroup)view).getChildAt(i)); if(child!=null)return child; } return view.isFocusable()&&view.isEnabled()?view:null; }
  public static void destroy(Activity activity){SportsGuide.destroy(activity);armedKeys.remove(activity);}
  /**
   * StateListDrawable uses the first state that matches, and the empty state matches everything.
   * The focused state must therefore come first.
   */
  static Drawable searchStyle(){
    StateListDrawable style = new StateListDrawable();
    style.addState(new int[]{android.R.attr.state_focused}, Home43.round(-12306654, -1589911, 3, 50));
    style.addState(new int[0], Home43.round(-14015203, -12569562, 1, 50));
    return style;
  }
  static void account(final Activity activity){AccountUi190.show(activity);}
  static void search(final Activity activity){
    SearchFocus189.open(activity);
  }

  static Drawable style(boolean active){ return new Nav139(active); }

  /**
   * Decodes logo_splash at half size and draws a crop of 7–94 % of its width and 6–70 % of its
   * height, stretched to the bounds. For a 400×300 decoded bitmap the source rectangle is
   * (28,18,376,210). Nothing is drawn when decoding yields null.
   */
  static final class Brand extends Drawable{ final Bitmap bitmap; final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); Brand(Context context){BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=2;int id=context.getResources().getIdentifier("logo_splash","mipmap",context.getPackageName());bitmap=BitmapFactory.decodeResource(context.getResources(),id,options);} @Override public void draw(Canvas canvas){if(bitmap!=null)canvas.drawBitmap(bitmap,new Rect((int)(bitmap.getWidth()*.07f),(int)(bitmap.getHeight()*.06f),(int)(bitmap.getWidth()*.94f),(int)(bitmap.getHeight()*.70f)),getBounds(),paint);} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;} @Override public void setAlpha(int alpha){paint.setAlpha(alpha);} @Override public void setColorFilter(ColorFilter filter){paint.setColorFilter(filter);} }
  /**
   * Draws a filled, outlined circle with a head circle at 35 % height and a rounded body at 27–73
   * % width and 54–81 % height. Radii scale with the bounds' width.
   */
  static final class Profile extends Drawable{ final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); @Override public void draw(Canvas canvas){Rect b=getBounds();float w=b.width(),h=b.height();paint.setColor(-14015203);paint.setStyle(Paint.Style.FILL);canvas.drawCircle(w/2f,h/2f,w*.48f,paint);paint.setColor(-6981812);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.f);canvas.drawCircle(w/2f,h/2f,w*.48f,paint);paint.setStyle(Paint.Style.FILL);paint.setColor(-787713);canvas.drawCircle(w*.5f,h*.35f,w*.12f,paint);RectF body=new RectF(w*.27f,h*.54f,w*.73f,h*.81f);canvas.drawRoundRect(body,w*.08f,w*.08f,paint);} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;} @Override public void setAlpha(int alpha){paint.setAlpha(alpha);} @Override public void setColorFilter(ColorFilter filter){paint.setColorFilter(filter);} }
}
