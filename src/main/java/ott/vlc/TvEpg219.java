/*
 * Scans every list in a map of programme entries, read through MiniNow106.get, to find the entry
 * airing at now and the soonest later start. It then builds a one- or two-line Spanish summary.
 * Entries are skipped if a field is unreadable, the name is blank, end is not after start, or the
 * start, end and name repeat an earlier entry.
 */
package ott.vlc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Summarises the programme airing at {@code now} and the next one to start. */
public final class TvEpg219{
  public static String describe(Object value,long now){
    Object current=null,next=null;long currentStart=Long.MIN_VALUE,currentEnd=0,nextStart=Long.MAX_VALUE;HashSet<String> seen=new HashSet<>();
    try{
      if(value instanceof Map) for(Object listObject:((Map<?,?>)value).values()) if(listObject instanceof List) for(Object item:(List<?>)listObject){
        long start,end;Object nameValue;try{start=((Number)MiniNow106.get(item,"getTime")).longValue();end=((Number)MiniNow106.get(item,"getEndTime")).longValue();nameValue=MiniNow106.get(item,"getName");}catch(Exception ignored){continue;}
        if(!(nameValue instanceof String)||((String)nameValue).trim().isEmpty()||end<=start)continue;
        try{if(!seen.add(start+":"+end+":"+nameValue))continue;}catch(Exception ignored){continue;}
        // Among overlapping entries airing now, the latest start wins, and on ties the later one
        // in iteration order.
        if(start<=now&&now<end&&start>=currentStart){current=item;currentStart=start;currentEnd=end;}
        else if(start>now&&start<nextStart){next=item;nextStart=start;}
      }
    }catch(RuntimeException ignored){}
    StringBuilder builder=new StringBuilder();
    try{
      // Minutes left are rounded up, with a minimum of 1. For 90 s left, (90000+59999)/60000 gives
      // 2.
      if(current!=null){long minutes=Math.max(1L,(currentEnd-now+59999)/60000);builder.append(MiniNow106.get(current,"getName")).append(" · ").append(minutes).append(" min restantes");}
      else builder.append("Programación actual no disponible");
      if(next!=null){SimpleDateFormat time=new SimpleDateFormat("HH:mm",new Locale("es","ES"));builder.append("\nSIGUIENTE ").append(time.format(new Date(nextStart))).append(" · ").append(MiniNow106.get(next,"getName"));}
    }catch(Exception ignored){}
    return builder.toString();
  }
}
