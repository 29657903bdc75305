/*
 * Polls for the channel-search view, looked up by resource name at runtime, and clicks it once it
 * is shown, reposting itself on the window's decor view while it is not.
 */
package ott.vlc;

import android.app.Activity;
import android.view.View;

import com.mdprime.ottgold.R;

class SearchRetry implements Runnable{
  private final Activity activity;
  /**
   * Not reset after a success, so one instance gets at most eight runs in its lifetime.
   */
  int attempts;
  SearchRetry(Activity activity){this.activity=activity;}
  @Override public void run(){
    activity.findViewById(R.id.exo_vr);
    int id=activity.getResources().getIdentifier("group_ch_search","id",activity.getPackageName());
    View search=activity.findViewById(id);
    if(search!=null&&search.isShown()){
      search.requestFocus();
      search.performClick();
    }else if(++attempts<8){
      activity.getWindow().getDecorView().postDelayed(this,75);
    }
  }
}
