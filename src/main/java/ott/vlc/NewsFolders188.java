/*
 * Builds a per-thread index of folder items from the app's channel groups, keyed by kind and
 * normalized folder name. prepare fills the index, folders reads it, and end clears it. folders
 * uses the index only while Resume.scope() still returns the scope it was built under. Otherwise
 * it falls back to News112.foldersNative188.
 */
package ott.vlc;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

/** Índice por hilo de las carpetas visibles, válido solo mientras no cambie el ámbito. */
public final class NewsFolders188 {
    static final ThreadLocal<Index> local=new ThreadLocal<>();
    static final class Index{String scope;final HashMap<String,ArrayList<Object>> rows=new HashMap<>();}
    /**
     * Public fields and no-argument methods are read by reflection, because the model class is
     * reached by name.
     */
    static Object field(Object owner,String name)throws Exception{return owner.getClass().getField(name).get(owner);}
    static Object call(Object owner,String name)throws Exception{return owner.getClass().getMethod(name).invoke(owner);}
    /**
     * For example, kind "series" joined by "|" to ManualNews113.key of the folder name.
     */
    static String key(String kind,String folder){return kind+"|"+ManualNews113.key(folder);}
    public static void prepare(News112.Page page){
        local.remove();
        if(page==null)return;
        // An empty or null scope leaves no index. Restricted or hidden groups and items are
        // skipped. A group whose normalized name contains "seri" files its items under "series",
        // and all others under "movie". The index is stored only if the scope is unchanged after
        // the scan, and any reflection failure leaves none.
        try{Index index=new Index();index.scope=Resume.scope();if(index.scope==null||index.scope.isEmpty())return;Object data=Class.forName("app.data.ChannelData").getField("groupModels").get(null);if(!(data instanceof Iterable))return;Set<String> hiddenFolders=Folders.hidden(page.activity,2),hiddenGroups=Folders.hidden(page.activity,1);for(Object group:(Iterable<?>)data){if(Boolean.TRUE.equals(field(group,"restrictedAccess"))||hiddenGroups.contains(String.valueOf(field(group,"group_id"))))continue;boolean series=ManualNews113.key(String.valueOf(field(group,"group_name"))).contains("seri");Object items=field(group,"items");if(!(items instanceof Iterable))continue;for(Object item:(Iterable<?>)items){if(Boolean.TRUE.equals(call(item,"isRestrictedAccess"))||hiddenFolders.contains(String.valueOf(call(item,"getId"))))continue;String folder=String.valueOf(call(call(item,"getName"),"getInit"));String folderKey=key(series?"series":"movie",folder);ArrayList<Object> rows=index.rows.get(folderKey);if(rows==null)index.rows.put(folderKey,rows=new ArrayList<>());rows.add(item);}}if(index.scope.equals(Resume.scope()))local.set(index);}catch(Exception ignored){local.remove();}
    }
    public static void end(){local.remove();}
    @SuppressWarnings("unchecked")
    public static ArrayList<Object> folders(Activity activity,JSONObject bean)throws Exception{
        Index index=local.get();
        // Falls back when this thread has no prepared index or the scope has changed since it was
        // built.
        if(index==null||!index.scope.equals(Resume.scope()))return News112.foldersNative188(activity,bean);
        ArrayList<Object> found=index.rows.get(key(bean.optString("kind"),bean.optString("folder")));
        // Returns a copy so callers cannot change the cached list. A missing key gives an empty
        // list.
        return found==null?new ArrayList<Object>():new ArrayList<Object>(found);
    }
}
