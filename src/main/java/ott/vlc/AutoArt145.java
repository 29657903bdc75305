/*
 * Binds Wikipedia lead images to ImageViews. bind derives a storage key from the kind and name,
 * shows any cached record from an LRU memory map or SharedPreferences, and queues a background job
 * when the record is stale or missing and no job for that key is already pending. The job calls
 * lookup, which finds a page by title or by search, lets choose pick one, fetches the file's
 * metadata and builds the record in materialize. The result goes into both caches and is posted to
 * the main thread for each waiting view still tagged with the key. display loads the URL and
 * gathers attribution lines per event, which credits joins for showing.
 */
package ott.vlc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up a Wikipedia lead image for an entity, lets ArtIdentity145 pick the matching page,
 * and caches the image URL together with its attribution and licence from imageinfo.
 */
public final class AutoArt145 {
    /**
     * TAG is the view-tag key holding the storage key a view currently wants; results are applied
     * only to views whose tag still matches, so a rebound view never shows art meant for an
     * earlier name. UI posts results onto the main thread.
     */
    static final int TAG=2132037633; static final Handler UI=new Handler(Looper.getMainLooper());
    /**
     * Jobs are pushed straight into this bounded deque rather than through execute, so urgent ones
     * can go to the front; both core threads are prestarted and take work from it directly. When
     * 128 jobs are waiting, the offer fails and bind drops its pending entry.
     */
    static final LinkedBlockingDeque<Runnable> queue=new LinkedBlockingDeque<>(128);
    static final ThreadPoolExecutor pool=new ThreadPoolExecutor(2,2,30L,TimeUnit.SECONDS,queue);
    /**
     * Maps a storage key to the views waiting for its lookup; while a key is present a job is
     * queued or running, which stops duplicate requests for the same entity.
     */
    static final Map<String,List<Target>> pending=new HashMap<>();
    /**
     * Both maps are access-ordered, so removing the first key evicts the least recently used
     * entry; memory is capped at 256 records and eventCredits at 256 events.
     */
    static final LinkedHashMap<String,String> memory=new LinkedHashMap<>(64,.75f,true);
    static final LinkedHashMap<String,LinkedHashSet<String>> eventCredits=new LinkedHashMap<>(64,.75f,true);
    /**
     * The view is held weakly so a queued lookup does not keep a closed screen's views alive.
     */
    static final class Target{final WeakReference<ImageView> view;final String event;Target(ImageView v,String e){view=new WeakReference<>(v);event=e;}}
    static { pool.prestartAllCoreThreads(); }

    /**
     * Returns the 64-character hex SHA-256 of the value; if the digest or UTF-8 is unavailable it
     * falls back to the hex String.hashCode.
     */
    static String hash(String value){try{byte[] d=MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));StringBuilder b=new StringBuilder();for(byte x:d)b.append(String.format(Locale.ROOT,"%02x",x&255));return b.toString();}
    catch(Exception e){return Integer.toHexString(value.hashCode());}}
    static String enc(String v) throws Exception{return URLEncoder.encode(v,"UTF-8");}
    static String plain(String html){return Html.fromHtml(html==null?"":html).toString().trim();}
    /**
     * Parses leniently: null or malformed text yields an empty object, so callers can use opt
     * getters without null checks.
     */
    static JSONObject json(String text){try{return new JSONObject(text==null?"{}":text);}catch(Exception e){return new JSONObject();}}
    /**
     * Uses 4 s connect and 6 s read timeouts and does not follow redirects, so any non-200 answer,
     * a 3xx included, throws. The body is read in 8 KB chunks, aborted once more than 600000 bytes
     * arrive, then decoded as UTF-8.
     */
    static String request(String url) throws Exception{HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection();c.setConnectTimeout(4000);c.setReadTimeout(6000);c.setInstanceFollowRedirects(false);c.setRequestProperty("User-Agent","OTT-GOLD/1.45 (sports guide image lookup)");c.setRequestProperty("Accept","application/json");try{if(c.getResponseCode()!=200)throw new IOException("HTTP "+c.getResponseCode());InputStream in=c.getInputStream();try{ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] b=new byte[8192];int n,t=0;while((n=in.read(b))!=-1){t+=n;if(t>600000)throw new IOException("response too large");out.write(b,0,n);}return out.toString("UTF-8");}finally{in.close();}}finally{c.disconnect();}}

    /**
     * Strips a trailing _crest, e.g. football_crest becomes football; other kinds pass through
     * unchanged.
     */
    static String baseKind(String rawKind){return rawKind.endsWith("_crest")?rawKind.substring(0,rawKind.length()-6):rawKind;}

    /**
     * The raw kind is part of the hashed text and picks the prefix, so crest and plain lookups of
     * one entity never share a record; e.g. football_crest gives crest2: plus the hash of
     * football_crest|entityKey.
     */
    static String storageKey(String rawKind,String name){
        boolean isCrest=rawKind.endsWith("_crest");
        String prefix=isCrest?"crest2:":"v1:";
        String entityKey=ArtIdentity145.key(ArtIdentity145.canonical(baseKind(rawKind),name));
        return prefix+hash(rawKind+"|"+entityKey);
    }

    /**
     * Blank names bind nothing and leave the view's tag as it was.
     */
    public static void bind(ImageView view,String name,String rawKind,String event,boolean urgent){if(name==null||name.trim().isEmpty())return;Context app=view.getContext().getApplicationContext();
    String key=storageKey(rawKind,name);
    // The tag is set first so a later bind on the same view supersedes results still pending for
    // this one. The memory map is checked before SharedPreferences, and a missing record parses as
    // an empty object.
    view.setTag(TAG,key);SharedPreferences prefs=app.getSharedPreferences("ott145_art",Context.MODE_PRIVATE);String cached;synchronized(memory){cached=memory.get(key);}JSONObject old=json(cached==null?prefs.getString(key,""):cached);String url=old.optString("url");
    // Cached art is shown at once, even when a refresh follows.
    if(!url.isEmpty())display(view,key,event,old);
    // Skips the network while a failure backoff runs, or when there is no backoff mark and
    // ArtIdentity145.fresh accepts the saved time, told whether a URL was found. A record with an
    // expired retryAt is refetched on every bind until a lookup replaces it.
    if(old.optLong("retryAt")>System.currentTimeMillis()||(!old.has("retryAt")&&ArtIdentity145.fresh(old.optLong("saved"),System.currentTimeMillis(),!url.isEmpty())))return;
    // If a lookup for this key is pending, the view joins its waiters (dropping the oldest beyond
    // 64) and no job is made; otherwise this call creates the list and owns the job.
    synchronized(pending){List<Target>list=pending.get(key);if(list!=null){if(list.size()>=64)list.remove(0);list.add(new Target(view,event));return;}list=new ArrayList<>();list.add(new Target(view,event));pending.put(key,list);}
    final String identifier=key,kind=rawKind;
    // On failure the previously stored record is reused with retryAt five minutes ahead, keeping
    // old art and backing off. Every result, including an empty one meaning nothing was found, is
    // stamped with saved and written to both caches. Once preferences hold more than 256 entries,
    // keys in iteration order are removed until about 240 remain, skipping the one just written.
    Runnable job=new Runnable(){@Override public void run(){JSONObject record;try{record=lookup(kind,name);}catch(Exception e){record=json(prefs.getString(identifier,""));try{record.put("retryAt",System.currentTimeMillis()+300000L);}catch(Exception ignored){}Diagnostics134.event("ART145_LOOKUP_UNAVAILABLE");}final JSONObject resolved=record;try{resolved.put("saved",System.currentTimeMillis());}catch(Exception ignored){}String value=resolved.toString();synchronized(memory){memory.put(identifier,value);while(memory.size()>256)memory.remove(memory.keySet().iterator().next());}SharedPreferences.Editor editor=prefs.edit().putString(identifier,value);if(prefs.getAll().size()>256){int remove=prefs.getAll().size()-240;for(String k:prefs.getAll().keySet()){if(remove--<=0)break;if(!k.equals(identifier))editor.remove(k);}}editor.apply();
    // Waiters are taken under the lock before posting, so views arriving later start a new job; on
    // the main thread only views still alive and still tagged with this key are updated.
    List<Target> current;synchronized(pending){current=pending.remove(identifier);}if(current==null)return;UI.post(new Runnable(){@Override public void run(){for(Target target:current){ImageView v=target.view.get();if(v!=null&&identifier.equals(v.getTag(TAG)))display(v,identifier,target.event,resolved);}}});}};
    // A full deque removes the pending entry so a later bind can retry; views that joined it in
    // the meantime get no result.
    boolean accepted=urgent?queue.offerFirst(job):queue.offerLast(job);if(!accepted)synchronized(pending){pending.remove(key);}}

    /**
     * Does nothing without a URL or when the view has been rebound to another key. Credits go into
     * the event's insertion-ordered set, so art repeated within one event is credited once.
     */
    static void display(ImageView view,String key,String event,JSONObject record){String url=record.optString("url");if(url.isEmpty()||!key.equals(view.getTag(TAG)))return;Art139.load(view.getContext(),url,view);final String key_credit=record.optString("credit");if(!key_credit.isEmpty())synchronized(eventCredits){LinkedHashSet<String>set=eventCredits.get(event);if(set==null)eventCredits.put(event,set=new LinkedHashSet<>());set.add(key_credit);while(eventCredits.size()>256)eventCredits.remove(eventCredits.keySet().iterator().next());}view.setContentDescription(record.optString("title")+" · "+record.optString("credit"));}
    /**
     * Joins the event's distinct credits in first-seen order, separated by blank lines; an unknown
     * event yields an empty string.
     */
    public static String credits(String event){synchronized(eventCredits){Set<String> set=eventCredits.get(event);if(set==null)return "";StringBuilder b=new StringBuilder();for(String value:set){if(b.length()>0)b.append("\n\n");b.append(value);}return b.toString();}}

    static JSONObject lookup(String rawKind,String name) throws Exception{
        // Country names are looked up on Spanish Wikipedia and every other kind on English, using
        // ArtIdentity145's canonical title.
        boolean crest=rawKind.endsWith("_crest");String kind=baseKind(rawKind);String title=ArtIdentity145.canonical(kind,name);String lang=kind.equals("country")?"es":"en";
        // Requests an 800-pixel thumbnail, a plain two-sentence intro, page props for spotting
        // disambiguation, the page URL and its short description; crests accept any image licence,
        // other kinds only free ones.
        String api=
            "https://"+lang+".wikipedia.org/w/api.php?format=json&formatversion=2&action=query"+
            "&redirects=1&prop=pageimages%7Cextracts%7Cpageprops%7Cinfo%7Cpageterms"+
            "&piprop=thumbnail%7Cname&pithumbsize=800&pilicense="+(crest?"any":"free")+
            "&exintro=1&explaintext=1&exsentences=2&inprop=url&wbptterms=description";

        // Direct title first, except for single-word tennis and combat names, which go straight to search.
        JSONObject page=null;
        if(!((kind.equals("tennis")||kind.equals("combat"))&&!ArtIdentity145.key(title).contains(" ")))
            page=choose(kind,title,json(request(api+"&titles="+enc(title))));
        if(page==null){
            // Search appends a kind hint, e.g. a football name searches for name plus football
            // club, and any unlisted kind such as country uses pais; up to five hits go to choose.
            String suffix=kind.equals("tennis")?" tennis player":kind.equals("football")?" football club":
                    kind.equals("basketball")?" basketball team":kind.equals("combat")?" fighter":kind.equals("circuit")?" circuit":" pais";
            page=choose(kind,title,json(request(api+"&generator=search&gsrnamespace=0&gsrlimit=5&gsrsearch="+enc(title+suffix))));
        }
        // No matching page, or a page lacking a lead image, gives an empty record, which bind
        // still caches as the result.
        if(page==null)return new JSONObject();
        JSONObject thumb=page.optJSONObject("thumbnail");String file=page.optString("pageimage");
        if(thumb==null||file.isEmpty())return new JSONObject();
        // A second request fetches the file's imageinfo: its URLs and extended metadata filtered
        // to author, licence, credit and description fields.
        String infoUrl="https://"+lang+".wikipedia.org/w/api.php?action=query&format=json&formatversion=2&prop=imageinfo"+
                "&iiprop=url%7Cextmetadata&iiextmetadatafilter=Artist%7CLicenseShortName%7CLicenseUrl%7CAttribution%7CCredit%7CImageDescription%7CObjectName&titles="+enc("File:"+file);
        JSONObject info=json(request(infoUrl));
        // For a crest whose filename ClubNames147.logoFile rejects, the cleaned description and
        // object name must mention logo, escudo, crest, emblema or badge, or the image is refused.
        if(crest&&!ClubNames147.logoFile(file)){JSONObject meta=null;JSONArray pages=info.optJSONObject("query")==null?null:info.optJSONObject("query").optJSONArray("pages");if(pages!=null&&pages.length()>0){JSONArray imageInfo=pages.optJSONObject(0).optJSONArray("imageinfo");if(imageInfo!=null&&imageInfo.length()>0)meta=imageInfo.optJSONObject(0).optJSONObject("extmetadata");}
            String evidence=GuideModel144.clean(meta==null?"":plain(value(meta,"ImageDescription")+" "+value(meta,"ObjectName")));if(!(evidence.contains("logo")||evidence.contains("escudo")||evidence.contains("crest")||evidence.contains("emblema")||evidence.contains("badge")))return new JSONObject();}
        return materialize(page,info);
    }

    /**
     * Builds a record only when the file has a licence name and the thumbnail comes from a listed
     * Wikimedia host; otherwise returns an empty object. The artist falls back to Attribution, and
     * the credit reads title · artist · licence, then the file page URL and, when present, the
     * licence URL on separate lines.
     */
    static JSONObject materialize(JSONObject page,JSONObject info) throws Exception{
        JSONObject thumb=page.optJSONObject("thumbnail");if(thumb==null)return new JSONObject();
        JSONObject fileInfo=null;JSONArray pages=info.optJSONObject("query")==null?null:info.optJSONObject("query").optJSONArray("pages");
        if(pages!=null&&pages.length()>0){JSONArray images=pages.optJSONObject(0).optJSONArray("imageinfo");if(images!=null)fileInfo=images.optJSONObject(0);}
        if(fileInfo==null)return new JSONObject();JSONObject meta=fileInfo.optJSONObject("extmetadata");if(meta==null)return new JSONObject();
        String license=value(meta,"LicenseShortName");if(license.isEmpty())return new JSONObject();
        String file=thumb.optString("source");if(!(file.startsWith("https://upload.wikimedia.org/")||file.startsWith("https://commons.wikimedia.org/")||file.startsWith("https://thumb.wikimedia.org/")))return new JSONObject();
        String artist=plain(value(meta,"Artist"));if(artist.isEmpty())artist=plain(value(meta,"Attribution"));
        String originalUrl=fileInfo.optString("descriptionurl");String licenseUrl=value(meta,"LicenseUrl");
        String credit=page.optString("title")+" · "+artist+" · "+license+"\n"+originalUrl+(licenseUrl.isEmpty()?"":"\n"+licenseUrl);
        JSONObject out=new JSONObject();out.put("url",file);out.put("title",page.optString("title"));out.put("credit",credit);out.put("file",originalUrl);out.put("license",license);out.put("source",page.optString("fullurl"));return out;}

    /**
     * Extended metadata fields are objects carrying a value member; an absent field reads as
     * empty.
     */
    static String value(JSONObject meta,String key){JSONObject object=meta.optJSONObject(key);return object==null?"":object.optString("value");}

    /**
     * Keeps pages that exist and are not disambiguations, pairing each title with its intro plus
     * short description as evidence. ArtIdentity145.unique returns the index of the one acceptable
     * page, or a negative value, which yields null.
     */
    static JSONObject choose(String kind,String title,JSONObject response){JSONObject query=response.optJSONObject("query");JSONArray pages=query==null?null:query.optJSONArray("pages");if(pages==null)return null;ArrayList<String>titles=new ArrayList<>(),extracts=new ArrayList<>();ArrayList<JSONObject>usable=new ArrayList<>();for(int i=0;i<pages.length();i++){JSONObject page=pages.optJSONObject(i);if(page==null||page.has("missing"))continue;JSONObject props=page.optJSONObject("pageprops");if(props!=null&&props.has("disambiguation"))continue;JSONObject terms=page.optJSONObject("terms");JSONArray descriptions=terms==null?null:terms.optJSONArray("description");String evidence=page.optString("extract")+" "+(descriptions==null?"":descriptions.optString(0));usable.add(page);titles.add(page.optString("title"));extracts.add(evidence);}int best=ArtIdentity145.unique(kind,title,titles,extracts);return best>=0?usable.get(best):null;}
}
