/*
 * Remembers which news card held focus by the "id" in its JSONObject tag, and later searches the
 * page for a view with that id to focus again. Focus can therefore return to a rebuilt view with
 * the same id.
 */
package ott.vlc;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import org.json.JSONObject;

public final class NewsFocus138 {
    /**
     * Walks up from the focused view to page.body and returns the first non-empty id. Returns null
     * if the page is not current or no view in the chain has an id.
     */
    public static Object capture(News112.Page page){
        if(!page.current())return null;
        View current=page.body.findFocus();
        while(current!=null&&current!=page.body){
            Object tag=current.getTag();
            if(tag instanceof JSONObject){
                String id=((JSONObject)tag).optString("id","");
                if(!id.isEmpty())return id;
            }
            ViewParent parent=current.getParent();
            current=parent instanceof View?(View)parent:null;
        }
        return null;
    }
    public static void restore(News112.Page page,Object saved){
        // ready runs even when nothing was saved or the page is no longer current.
        NewsNav152.ready(page);
        if(saved instanceof String&&page.current()){
            View target=find(page.body,(String)saved);
            if(target!=null)target.requestFocus();
        }
    }
    /**
     * Depth-first search in child order, checking the view itself first.
     */
    private static View find(View view,String id){
        Object tag=view.getTag();
        if(tag instanceof JSONObject&&id.equals(((JSONObject)tag).optString("id","")))return view;
        if(!(view instanceof ViewGroup))return null;
        ViewGroup group=(ViewGroup)view;
        for(int i=0;i<group.getChildCount();i++){
            View found=find(group.getChildAt(i),id);
            if(found!=null)return found;
        }
        return null;
    }
}
