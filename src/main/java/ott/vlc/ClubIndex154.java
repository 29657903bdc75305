/*
 * Finds a team's crest file in a JSON object keyed by team name, first by exact key and then by
 * normalized key. The normalized index is cached against a weak reference to the last object and
 * its key count. The method is synchronized because that cache is shared across calls.
 */
package ott.vlc;

public final class ClubIndex154 {
    private java.lang.ref.WeakReference<org.json.JSONObject> source=new java.lang.ref.WeakReference<>(null);
    private final java.util.Map<String,String> names=new java.util.HashMap<>();
    private int count;

    public synchronized String file(org.json.JSONObject teams,String team){
        if(teams==null)return "";
        String direct=teams.optString(team);
        if(!direct.isEmpty())return direct;
        // Rebuilds the normalized-name index when the source object or its size changes.
        if(source.get()!=teams||count!=teams.length()){
            names.clear();
            for(java.util.Iterator<String>iterator=teams.keys();iterator.hasNext();){
                String raw=iterator.next(),key=ClubNames147.key(raw);
                // When two raw names normalize to the same key, the first one iterated is kept.
                if(!names.containsKey(key))names.put(key,raw);
            }
            source=new java.lang.ref.WeakReference<>(teams);
            count=teams.length();
        }
        // A normalized miss returns ""; a hit returns the value stored under the matching raw
        // name.
        String original=names.get(ClubNames147.key(team));
        return original==null?"":teams.optString(original);
    }
}
