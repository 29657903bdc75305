/*
 * Resolves a team name to a crest source and binds it to a badge. Basketball names are looked up
 * first in an asset index loaded once. Football names, and basketball names ClubNames147.shared
 * accepts, go to the sport data's teams object through a shared ClubIndex154. bind then routes
 * basket assets, web URLs or bundled crest files, and otherwise falls back to generated art by
 * team base name.
 */
package ott.vlc;

public final class ClubCrests147 {
    static final ClubIndex154 football = new ClubIndex154();
    static final java.util.HashMap<String,String> basket = new java.util.HashMap<>();
    static boolean loaded;
    /**
     * loaded is set before reading, so the index is attempted only once even if it is missing or
     * malformed. A failed load leaves basket empty or partly filled. Each name and alias maps, by
     * normalized key, to a basket147/ path, and later rows overwrite earlier ones.
     */
    static synchronized void load(android.content.Context context){if(loaded)return;loaded=true;try{java.io.InputStream input=context.getAssets().open("basket147/index.json");java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream();byte[]buffer=new byte[4096];for(int count;(count=input.read(buffer))!=-1;)out.write(buffer,0,count);input.close();org.json.JSONArray rows=new org.json.JSONArray(out.toString("UTF-8"));for(int index=0;index<rows.length();index++){org.json.JSONObject row=rows.optJSONObject(index);if(row==null)continue;String file="basket147/"+row.optString("file");basket.put(ClubNames147.key(row.optString("name")),file);org.json.JSONArray aliases=row.optJSONArray("aliases");if(aliases!=null)for(int alias=0;alias<aliases.length();alias++)basket.put(ClubNames147.key(aliases.optString(alias)),file);}}catch(Exception ignored){Diagnostics134.event("CRESTS147_BASKET_UNAVAILABLE");}}
    /**
     * Returns "" when nothing matches. A basketball team absent from the index falls through to
     * the teams object only if ClubNames147.shared accepts it. Relative files get the
     * assets/crests/ prefix, and http or https values are returned unchanged.
     */
    static String path(android.content.Context context,Object sportData,String team,boolean basketball){if(basketball){load(context);String cached=basket.get(ClubNames147.key(team));if(cached!=null)return cached;if(!ClubNames147.shared(team))return "";}Object teams=Sports144.get(sportData,"teams");if(!(teams instanceof org.json.JSONObject))return "";String file=football.file((org.json.JSONObject)teams,team);return file.startsWith("https://")||file.startsWith("http://")?file:(file.isEmpty()?"":"assets/crests/"+file);}
    /**
     * basket147/ paths are tested before the http check. An empty path falls back to generated art
     * of the basketball or football crest kind.
     */
    public static void bind(ClubBadge147 badge,Object sportData,String team,boolean basketball,String country,boolean generic){String path=path(badge.getContext(),sportData,team,basketball);if(path.startsWith("basket147/")){GuideCrest154.bind(badge,path);return;}if(!path.isEmpty()){if(path.startsWith("http"))Art139.load(badge.getContext(),path,badge);else SportsIcons.bind(badge,path);return;}AutoArt145.bind(badge,ClubNames147.base(team),basketball?"basketball_crest":"football_crest",country,generic);}
}
