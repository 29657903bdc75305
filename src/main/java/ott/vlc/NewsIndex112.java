/*
 * Tracks which catalog ids have been seen and marks newly appearing ones as new, storing a
 * timestamp and a copy of the item. New marks expire after 30 days. merge works on a copy and
 * returns it, so the input object is left as it was.
 */
package ott.vlc;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NewsIndex112 {
    /**
     * 30 days in milliseconds, which is 2,592,000,000.
     */
    public static final long KEEP=30L*24L*60L*60L*1000L;

    public static JSONObject merge(JSONObject old,JSONArray beans,long now)throws Exception{
        JSONObject next=new JSONObject(old.toString());
        JSONObject seen=next.optJSONObject("seen");
        JSONObject fresh=next.optJSONObject("new");
        // On the first merge, when there is no "seen" map yet, ids are only recorded, so the whole
        // catalog is not marked new.
        boolean first=seen==null;
        if(seen==null)seen=new JSONObject();
        if(fresh==null)fresh=new JSONObject();
        // An empty list returns the copy as it is, with no pruning and no "checked" update.
        if(beans.length()==0)return next;

        for(int i=0;i<beans.length();i++){
            JSONObject bean=beans.getJSONObject(i);
            // The id falls back to "chid" when it is missing or is the text "null". Empty ids and
            // "0" are skipped.
            String id=bean.optString("id");if(id.isEmpty()||"null".equals(id))id=bean.optString("chid");
            if(id.isEmpty()||"0".equals(id))continue;
            if(!first&&!seen.has(id)){
                JSONObject marker=new JSONObject();marker.put("at",now);marker.put("bean",bean);
                fresh.put(id,marker);
            }
            seen.put(id,true);
        }
        ArrayList<String> expired=new ArrayList<>();
        Iterator<String> keys=fresh.keys();
        while(keys.hasNext()){
            String id=keys.next();long at=fresh.getJSONObject(id).optLong("at");
            // A mark set at day 0 survives through exactly 30 days and is removed once now minus
            // at exceeds KEEP.
            if(now-at>KEEP)expired.add(id);
        }
        for(String id:expired)fresh.remove(id);
        next.put("seen",seen);next.put("new",fresh);next.put("checked",now);
        return next;
    }
}
