/*
 * Caches folder catalogue responses by URL for 90 seconds within the current Resume.scope() value.
 * Concurrent requests for one URL share a single FutureTask, which the first caller runs. A change
 * of scope or a clear() bumps generation and empties the cache, so responses started before that
 * are not stored. Only bodies that parse as a JSON array are stored, within limits on entry count
 * and total characters.
 */
package ott.vlc;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;

/** 90-second folder catalogue cache per account, sharing one in-flight request per URL. */
public final class FolderCache188 {
    static final long TTL = 90000L; static final int MAX_ENTRIES = 8, MAX_CHARS = 4 * 1024 * 1024;
    /**
     * Access order makes iteration start at the least recently read entry, which eviction removes
     * first.
     */
    static final LinkedHashMap<String,Entry> cache = new LinkedHashMap<>(16,.75f,true);
    static final Map<String,FutureTask<String>> flights = new HashMap<>();
    static int generation, chars; static String account;

    static void account(String current){ if ((account==null?current!=null:!account.equals(current))) { account=current; generation++; cache.clear(); flights.clear(); chars=0; } }
    public static void refresh(boolean all){ if(all) clear(); }
    public static synchronized void clear(){ generation++; cache.clear(); flights.clear(); chars=0; }

    public static String fetch(final String url) throws Exception {
        // Without a scope, requests skip both caching and sharing.
        String scope = Resume.scope(); if(scope==null || scope.isEmpty()) return News112.fetchFolderNative188(url);
        final int start; FutureTask<String> task; boolean creator;
        synchronized(FolderCache188.class){ account(scope); start=generation; Entry e=cache.get(url); if(e!=null&&SystemClock.elapsedRealtime()-e.time<TTL) return e.body; task=flights.get(url); if(task==null){ task=new FutureTask<>(new Callable<String>(){@Override public String call() throws Exception{return News112.fetchFolderNative188(url);}}); flights.put(url,task); creator=true; } else creator=false; }
        // Only the caller that created the task runs it, on its own thread; the others wait in get
        // until it finishes.
        if(creator) task.run();
        // A body that is not a JSON array throws here and is returned to no caller and never
        // cached. Bodies over 2 MiB characters are returned but not stored. With 8 entries held,
        // storing a ninth evicts the least recently read one.
        try { String body = task.get(); new JSONArray(body); synchronized(FolderCache188.class){ if(start==generation && scope.equals(Resume.scope()) && body.length()<=2*1024*1024){ Entry old=cache.remove(url); if(old!=null)chars-=old.body.length(); cache.put(url,new Entry(body,SystemClock.elapsedRealtime())); chars+=body.length(); while(chars>MAX_CHARS || cache.size()>MAX_ENTRIES){ Entry rem=cache.remove(cache.keySet().iterator().next()); chars-=rem.body.length(); } } } return body; }
        catch(ExecutionException e){ Throwable c=e.getCause(); if(c instanceof Exception) throw (Exception)c; throw new Exception("No se pudo consultar el catálogo"); }
        finally { if(creator) synchronized(FolderCache188.class){ if(flights.get(url)==task) flights.remove(url); } }
    }
    static final class Entry{ final String body; final long time; Entry(String b,long t){body=b;time=t;} }
}
