/*
 * Adds a replays category to a sports guide screen: install adds a tab that selects it, data
 * filters the selected date's guide editions into DAZN replay rows, and render shows them as a
 * hero, heading, rail and pagination. Each of active, data, state and render first checks the
 * screen's "sport" value, returning null or false outside this category. Times are parsed in
 * Madrid time from each row's "time" and "durationMinutes" and compared with the current clock.
 */
package ott.vlc;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/* Replays category: DAZN replay listings taken from the daily guide editions. */
public final class ReplayGuide232 {
  public static final String CATEGORY="Repeticiones";
  private ReplayGuide232(){}

  public static boolean active(final Sports144.Ui ui){return CATEGORY.equals(Sports144.str(Sports144.get(ui.screen, "sport")));}

  public static void install(final Sports144.Ui ui, LinearLayout tabs, ArrayList<View> order){
    Button b=ui.button(ui.word("Repeticiones","Repetições","Replays"),"sport:"+CATEGORY,active(ui));
    b.setAllCaps(false);LinearLayout.LayoutParams x=new LinearLayout.LayoutParams(ui.px(205),ui.px(48));x.rightMargin=ui.px(12);
    tabs.addView(b,x);order.add(b);b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ui.selectCategory(CATEGORY);}});
  }

  public static List<JSONObject> data(final Sports144.Ui ui){if(!active(ui))return null;return select((JSONObject)Sports144.get(ui.screen, "editions"),Sports144.str(Sports144.get(ui.screen, "selected")));}

  /**
   * Uses only the first five characters of "time", so "21:30 CET" parses as 21:30; a short time, a
   * bad date or strict-parse failure returns Long.MAX_VALUE, which treats the row as never
   * starting.
   */
  public static long start(String d,JSONObject e){try{SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);f.setLenient(false);f.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));return f.parse(d+" "+e.optString("time").substring(0,5)).getTime();}catch(Exception ex){return Long.MAX_VALUE;}}
  /**
   * Duration defaults to 120 minutes and is at least 1, so durationMinutes 0 ends one minute after
   * start; an unparsed start stays Long.MAX_VALUE instead of overflowing.
   */
  public static long end(String d,JSONObject e){long s=start(d,e);return s==Long.MAX_VALUE?s:s+Math.max(1,e.optInt("durationMinutes",120))*60000L;}
  /**
   * Picks the first row on air, else the first upcoming row, else the last row, and -1 only when
   * empty; this relies on rows already being in time order.
   */
  public static int featured(List<JSONObject> rows,String date,long now){for(int i=0;i<rows.size();i++)if(start(date,rows.get(i))<=now&&end(date,rows.get(i))>now)return i;for(int i=0;i<rows.size();i++)if(start(date,rows.get(i))>now)return i;return rows.isEmpty()?-1:rows.size()-1;}

  public static String state(Sports144.Ui u,JSONObject e){if(!active(u))return null;String d=Sports144.str(Sports144.get(u.screen, "selected"));long n=System.currentTimeMillis();
    if(n<start(d,e))return u.word("Repetición · Próximamente","Repetição · Em breve","Replay · Upcoming");
    if(n<end(d,e))return u.word("Repetición · En emisión","Repetição · Em emissão","Replay · On air");
    return u.word("Repetición · Emitida","Repetição · Emitida","Replay · Aired");
  }

  public static boolean render(final Sports144.Ui ui,List<JSONObject> rows,int page){
    if(!active(ui))return false;
    // An empty list still counts as handled, so the message replaces the normal listing.
    if(rows.isEmpty()){ui.body.addView(ui.text(ui.word("No hay repeticiones DAZN en emisión o próximas para esta fecha.","Não há repetições DAZN confirmadas nesta data.","No DAZN replays on air or upcoming for this date."),28,0xFFB9BABB));return true;}
    ui.hero(rows.get(featured(rows,Sports144.str(Sports144.get(ui.screen, "selected")),System.currentTimeMillis())));
    TextView head=ui.text(ui.word("Repeticiones DAZN","Repetições DAZN","DAZN replays"),34,0xFFF4F2ED);ui.bold(head);head.setPadding(0,ui.px(12),0,ui.px(18));ui.body.addView(head);
    // Pagination appears only beyond 30 rows.
    ui.rail(rows,page);if(rows.size()>30)ui.pagination(page,rows.size());return true;
  }

  private static String clean(String s){return s==null?"":s.trim().toLowerCase(Locale.ROOT);}

  public static List<JSONObject> select(final JSONObject all,final String date){
    final long now=System.currentTimeMillis();ArrayList<JSONObject> out=new ArrayList<JSONObject>();
    // An invalid date shape or missing editions yields an empty list, not null.
    if(all==null||date==null||!date.matches("\\d{4}-\\d{2}-\\d{2}"))return out;
    JSONArray a=all.optJSONArray(date);if(a==null)return out;HashSet<String> seen=new HashSet<String>();
    // At most the first 2000 entries are examined.
    for(int i=0;i<a.length()&&i<2000;i++){
      JSONObject v=a.optJSONObject(i);if(v==null)continue;
      String guide=clean(v.optString("guide")),category=clean(v.optString("category"));
      if(!guide.equals("repeticiones")&&!category.equals("repeticiones"))continue;
      String type=clean(v.optString("emissionType"));if(type.equals("directo")||type.equals("en directo")||type.equals("live"))continue;
      String event=v.optString("event").trim(),time=v.optString("time").trim(),channel=v.optString("channel").trim();
      // Time must begin with a valid 24-hour HH:mm; the channel, lowercased, must be exactly
      // "dazn" or start with "dazn " and whitespace, so "DAZN 1" passes and "DAZN1" does not.
      if(event.isEmpty()||!time.matches("(?:[01]\\d|2[0-3]):[0-5]\\d.*")||channel.isEmpty()||!clean(channel).matches("dazn(?:\\s.*|$)"))continue;
      // Rows that have already ended are dropped; duplicates are keyed by id, time and channel, or
      // by time, event and channel when id is blank.
      if(end(date,v)<=now)continue;String id=v.optString("id").trim();if(seen.add((id.isEmpty()?time+"|"+event:id+"|"+time)+"|"+channel))out.add(v);
    }
    // Plain string order works because times are zero-padded HH:mm; ties fall back to event name
    // ignoring case.
    Collections.sort(out,new Comparator<JSONObject>(){public int compare(JSONObject a,JSONObject b){int x=a.optString("time").compareTo(b.optString("time"));return x!=0?x:a.optString("event").compareToIgnoreCase(b.optString("event"));}});
    return out;
  }
}
