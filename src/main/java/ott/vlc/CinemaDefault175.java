/*
 * Tracks whether a default category choice was requested and whether an automatic load is still in
 * flight, and picks a preferred entry from parallel arrays. begin arms a load tied to specific
 * adapter and data objects, with a 15-second deadline. pending drops that load once either object
 * is replaced or the deadline passes. refresh resets an automatic choice when the current group
 * object differs from the one recorded.
 */
package ott.vlc;

public final class CinemaDefault175 {
 public boolean requested;private boolean automatic;
 private Object groups,adapter,data;private boolean loading;private long until;
 public void reset(){requested=false;automatic=false;groups=null;cancelLoading();}
 public void manual(){requested=true;automatic=false;groups=null;cancelLoading();}
 public void cancelLoading(){loading=false;adapter=null;data=null;until=0;}
 public void refresh(Object current){if(automatic&&groups!=current)reset();}
 public void begin(Object nextAdapter,Object nextData,Object group,long now){requested=true;automatic=true;groups=group;loading=true;adapter=nextAdapter;data=nextData;until=now+15000L;}
 public boolean pending(Object currentAdapter,Object currentData,long now){if(loading&&(currentAdapter!=adapter||currentData!=data||now>=until))cancelLoading();return loading;}
 // Prefers the first usable entry whose label mentions "filmin"; otherwise the first usable one.
 public static int choose(String[]labels,int[]ordinals,boolean[]used){int first=-1;if(labels==null||ordinals==null||used==null)return -1;int length=Math.min(labels.length,Math.min(ordinals.length,used.length));
  // Entries with a negative ordinal or already used are skipped. Labels are decomposed, stripped
  // of marks and lower-cased, so "Filmín" still matches the whole word filmin.
  for(int i=0;i<length;i++){if(ordinals[i]<0||used[i])continue;if(first<0)first=i;String clean=java.text.Normalizer.normalize(labels[i]==null?"":labels[i],java.text.Normalizer.Form.NFD).replaceAll("\\p{M}","").toLowerCase(java.util.Locale.ROOT);if(clean.matches(".*\\bfilmin\\b.*"))return i;}
  return first;}
}
