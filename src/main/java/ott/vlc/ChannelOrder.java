/*
 * Holds helpers for channel order. nextIndex steps with wraparound (current 0, count 5, direction
 * -1 gives 4) and returns -1 when count is below two or current is out of range. reconcile keeps
 * saved ids that still exist, in saved order, then appends new ids. move shifts an id by delta,
 * clamped to the list bounds, or to the front when delta is Integer.MIN_VALUE.
 */
package ott.vlc;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

final class ChannelOrder{static int nextIndex(int current,int count,int direction){if(count<2||current<0||current>=count)return -1;return(current+(direction>=0?1:-1)+count)%count;}static ArrayList<String> reconcile(List<String> saved,List<String> current){LinkedHashSet<String> cur=new LinkedHashSet<>(current);LinkedHashSet<String> out=new LinkedHashSet<>();for(String id:saved)if(cur.contains(id))out.add(id);out.addAll(cur);return new ArrayList<>(out);}static ArrayList<String> move(List<String> current,String id,int delta){ArrayList<String> out=new ArrayList<>(current);int from=out.indexOf(id);if(from<0)return out;int target=delta==Integer.MIN_VALUE?0:Math.max(0,Math.min(out.size()-1,from+delta));out.remove(from);out.add(target,id);return out;}}
