/*
 * Splits items into the requested kind and the other kind, then pages the requested kind 20 items
 * at a time with the page index clamped. It exposes the visible slice, a six-item preview of the
 * other kind, and the page's first item as hero.
 */
package ott.vlc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class NewsItems168 {
    public static final int LIMIT=20;
    public final String kind;
    public final int page;
    public final ArrayList<JSONObject> primary=new ArrayList<>();
    public final ArrayList<JSONObject> secondary=new ArrayList<>();
    public NewsItems168(List<JSONObject> source,String requested,int index){
        // Any request other than "series" is treated as "movie".
        kind="series".equals(requested)?"series":"movie";
        if(source!=null)for(JSONObject item:source){
            if(item==null)continue;
            String itemKind=item.optString("kind");
            if(kind.equals(itemKind))primary.add(item);
            else if("movie".equals(itemKind)||"series".equals(itemKind))secondary.add(item);
        }
        // Integer division gives the last page index: 45 items give 44/20 = 2. An empty list gives
        // -1/20 = 0, so page is 0 and hero() returns null.
        int last=Math.max(0,(primary.size()-1)/LIMIT);
        page=Math.max(0,Math.min(index,last));
    }
    public ArrayList<JSONObject> visible(){return slice(primary,page*LIMIT,LIMIT);}
    public ArrayList<JSONObject> preview(){return slice(secondary,0,6);}
    public JSONObject hero(){return primary.isEmpty()?null:primary.get(page*LIMIT);}
    public boolean previous(){return page>0;}
    public boolean next(){return(page+1)*LIMIT<primary.size();}
    /**
     * Offsets are clamped to the list size, so a range past the end yields a shorter or empty
     * copy.
     */
    static ArrayList<JSONObject> slice(List<JSONObject> source,int offset,int count){return new ArrayList<>(source.subList(Math.min(offset,source.size()),Math.min(source.size(),offset+count)));}
}
