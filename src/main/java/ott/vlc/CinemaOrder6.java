/*
 * Reorders and renames top-level category groups held in public fields of an object, reached by
 * reflection, and customizes the "Novedades" row. order ranks each group name and copies the group
 * under its canonical label. It ensures a Novedades group exists, then writes back a new group map
 * and an id array sorted by rank. bind runs per row and takes over rendering only for the
 * Novedades group; it returns false so the caller draws every other row.
 */
package ott.vlc;

import com.mdprime.ottgold.R;

public final class CinemaOrder6 {
 static final String[]LABELS={"Películas","Series","Novedades","Películas PT","Series PT"};
 /**
  * Decomposes accents, drops marks, lower-cases and removes everything but a–z and 0–9, so
  * "Películas PT" becomes "peliculaspt".
  */
 static String clean(String s){return java.text.Normalizer.normalize(s==null?"":s,java.text.Normalizer.Form.NFD).replaceAll("\\p{M}","").toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]","");}  
 // Ranks below 5 index LABELS; everything else sorts after them.
 public static int rank(String name){String c=clean(name);boolean pt=c.endsWith("pt")||c.contains("portug");
  // Checked before the series and movie prefixes, so a recommended or novedades name is rank 2
  // even with a Portuguese marker.
  if(c.contains("recomend")||c.equals("recommended")||c.equals("novedades"))return 2;
  if(c.startsWith("series")||c.startsWith("serie"))return pt?4:1;
  // Portuguese movies rank 3 and other movies 0. For example, "Filmes PT" becomes "filmespt",
  // which starts with filme and ends with pt, so it gets 3.
  if(c.startsWith("pelicul")||c.startsWith("filme")||c.equals("movies")||c.equals("moviespt"))return pt?3:0;
  return 10;
 }
 static Object get(Object o,String f)throws Exception{return o.getClass().getField(f).get(o);}
 public static void order(Object t){try{Integer[]h=(Integer[])get(t,"groupIds");android.util.SparseArray g=(android.util.SparseArray)get(t,"groups");android.util.SparseArray g2=new android.util.SparseArray();final java.util.HashMap r=new java.util.HashMap();java.util.ArrayList l=new java.util.ArrayList();boolean premieres=false;
  // Ids with no group in the map are dropped. Each kept group becomes a new instance copying id,
  // type, groups and name, so the source objects keep their names. Ranks below 5 overwrite the
  // copy's name with the LABELS entry, and rank 10 keeps it.
  for(Integer id:h){Object x=g.get(id);if(x==null)continue;int k=rank((String)get(x,"name"));Object c=x.getClass().newInstance();for(String f:new String[]{"id","type","groups","name"})c.getClass().getField(f).set(c,get(x,f));if(k<5)c.getClass().getField("name").set(c,LABELS[k]);if(k==2)premieres=true;g2.put(id,c);r.put(id,k);l.add(id);}
  // Adds a "Novedades" group under the first free id when none exists.
  if(!premieres){Class gl=Class.forName("org.welbenix.android.beans.GroupL1");Object n=gl.newInstance();int i=Integer.MIN_VALUE;while(g2.get(i)!=null)i++;gl.getField("id").setInt(n,i);gl.getField("name").set(n,"Novedades");gl.getField("groups").set(n,new java.util.HashSet());g2.put(i,n);l.add(i);r.put(i,2);}
  // Collections.sort is stable, so groups of equal rank, including every rank-10 group, keep their
  // original relative order.
  java.util.Collections.sort(l,new java.util.Comparator<Integer>(){public int compare(Integer a,Integer b){int x=(int)r.get(a),y=(int)r.get(b);return x<y?-1:x>y?1:0;}});
  // Nothing propagates to the caller; any reflection error is logged under the OTT-GOLD tag.
  t.getClass().getField("groups").set(t,g2);t.getClass().getField("groupIds").set(t,l.toArray(new Integer[l.size()]));}catch(Exception e){android.util.Log.e("OTT-GOLD","No se pudo ordenar las categorías",e);}}
 /**
  * Returns true only after fully styling a row named Novedades. The row is highlighted when pos
  * equals the adapter's focusedPosition, and a click opens the news panel anchored to the groupL1
  * list. Any exception returns false, leaving the row to the caller.
  */
 public static boolean bind(Object adapter,Object holder,int pos){try{Integer[]h=(Integer[])get(adapter,"groupIds");android.util.SparseArray g=(android.util.SparseArray)get(adapter,"groups");Object group=g.get(h[pos]);if(!"Novedades".equals(get(group,"name")))return false;android.widget.TextView text=(android.widget.TextView)get(holder,"nameView");android.view.View item=(android.view.View)get(holder,"itemView");final android.app.Activity activity=(android.app.Activity)get(adapter,"context");boolean selected=((Number)get(adapter,"focusedPosition")).intValue()==pos;item.setSelected(selected);text.setText("Novedades");text.setTextColor(0xFFF3F0E9);text.setBackground(selected?Skin117.plain(0xFF443722,0xFFE7BD69):Skin117.background());text.setTag(h[pos]);item.setContentDescription("Novedades publicadas en el panel");item.setOnClickListener(new android.view.View.OnClickListener(){public void onClick(android.view.View v){News112.show(activity,activity.findViewById(R.id.groupL1_rview));}});return true;}catch(Exception e){return false;}}
}
