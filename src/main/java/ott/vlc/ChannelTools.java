/*
 * Static helpers that reach into channel-list holders, player activities and registry classes by
 * reflection to provide channel zapping, a reorderable favorites folder and a live
 * playback-information panel. capture stores the visible channel rows as the zapping queue, along
 * with the holder and the current Resume scope. key, the options panel and the Options button all
 * lead to next, which uses adjacent to find the neighbouring queue entry. next either plays that
 * entry through the stored holder or, from PlayerActivity, parks it in queued and finishes so
 * returned can tune it later. Favorite order is a JSON array of channel ids in shared preferences
 * for each scope; move rewrites it and loaded applies it to the adapter. The small reflection
 * helpers turn failures into -1, null, false, "Canal" or an empty set instead of throwing.
 */
package ott.vlc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.VideoView;

import com.mdprime.ottgold.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;

public final class ChannelTools {
    /**
     * Holder whose list produced the queue. It is weak, so once the holder is collected, open
     * returns false.
     */
    static WeakReference<Object> source = new WeakReference<>(null);
    /**
     * Rows with a positive chid, in list order. The list is replaced only when the chosen channel
     * is among them.
     */
    static ArrayList<Object> queue = new ArrayList<>();
    /**
     * elapsedRealtime of the last accepted tune; next ignores calls made within 350 ms of it.
     */
    static long lastTune;
    /**
     * Channel picked while in PlayerActivity; returned consumes it and clears it.
     */
    static Object queued;
    /**
     * Resume scope at capture time. adjacent rejects the queue once the scope differs; while it is
     * null, no check is made.
     */
    static String queueScope;
    /**
     * When true, favorite returns false without building its panel.
     */
    static boolean nativeFavorite;
    /**
     * For each activity, the key code whose first DOWN was accepted; only an UP of that same code
     * tunes.
     */
    static final WeakHashMap<Activity, Integer> tuneKeys = new WeakHashMap<>();
    /**
     * Activities that already have the Options button, so attach adds at most one per activity.
     */
    static final WeakHashMap<Activity, WeakReference<View>> attached = new WeakHashMap<>();

    /**
     * Last format given to exoFormat, read by details for the ExoPlayer resolution; starting and
     * capture reset it to null.
     */
    static Object videoFormat;

    /**
     * Reads a public instance field; throws if the field is missing.
     */
    static Object field(Object o, String name) throws Exception {return o.getClass().getField(name).get(o);}
    static Object global(String cls, String name) throws Exception {return Class.forName(cls).getField(name).get(null);}
    /**
     * Returns -1 when getChid is missing or fails; callers treat any value of 0 or less as "no
     * channel".
     */
    static int chid(Object o) {try {return ((Number) o.getClass().getMethod("getChid").invoke(o)).intValue();} catch (Exception e) {return -1;}}
    /**
     * Text comes from getName().getInit(); any failure yields "Canal".
     */
    static String name(Object o) {try {Object i=o.getClass().getMethod("getName").invoke(o); return String.valueOf(i.getClass().getMethod("getInit").invoke(i));} catch (Exception e) {return "Canal";}}
    static Activity activity(Object holder) {try {return (Activity) holder.getClass().getMethod("getActivity").invoke(holder);} catch (Exception e) {return null;}}
    static ListView channels(Object holder) {try {return (ListView) field(holder,"channelListView");} catch (Exception e) {return null;}}
    static void toast(Context c,String s) {Toast.makeText(c,s,Toast.LENGTH_SHORT).show();}

    /**
     * Example: rows with chids 5, 0 and 7 and a bean with chid 7 give queue [5, 7]. A bean with
     * chid 9 leaves queue, source and scope as they were. An early return for a null list or bean
     * also skips the videoFormat reset.
     */
    public static void capture(Object holder,Object bean) {
        ExternalEpg220.observe(holder);
        LiveTv219.selected(holder);
        ListView list=channels(holder); if(list==null||bean==null) return;
        ArrayList<Object> out=new ArrayList<>(); boolean found=false;
        for(int i=0;i<list.getCount();i++){
            Object b=list.getItemAtPosition(i);
            // Omite las filas sin canal válido.
            if(chid(b)<=0) continue;
            out.add(b);
            if(chid(b)==chid(bean)) found=true;
        }
        if(found){source=new WeakReference<>(holder);queue=out;queueScope=Resume.scope();}
        videoFormat=null;
    }

    /**
     * True only when g0's type field is an enum constant named CHANNEL.
     */
    static boolean live(Activity a){try {return "CHANNEL".equals(((Enum)field(field(a,"g0"),"type")).name());} catch(Exception e){return false;}}
    static int playing(Activity a){try{return ((Number)field(field(a,"g0"),"chid")).intValue();}catch(Exception e){return -1;}}
    /**
     * Returns null when the scope changed or nothing live is playing. If the playing chid is not
     * in the queue, position -1 goes to ChannelOrder.nextIndex unchanged, and any negative index
     * it returns becomes null.
     */
    static Object adjacent(Activity a,int step){
        if(queueScope!=null&&!queueScope.equals(Resume.scope())) return null;
        if(!live(a)) return null;
        int current=playing(a);
        int position=-1;
        for(int i=0;i<queue.size();i++)if(chid(queue.get(i))==current){position=i;break;}
        int nextPosition=ChannelOrder.nextIndex(position,queue.size(),step);
        return nextPosition>=0?queue.get(nextPosition):null;
    }
    /**
     * Plays only while the stored holder still belongs to caller and caller is not finishing.
     * playChannel is looked up with the ChannelBean class as its parameter type. On success a
     * toast shows the channel name.
     */
    static boolean open(Activity caller,Object bean){
        Object holder=source.get(); if(holder==null||activity(holder)!=caller||caller.isFinishing()||bean==null) return false;
        try{holder.getClass().getMethod("playChannel",Class.forName("org.welbenix.android.beans.ChannelBean")).invoke(holder,bean); toast(caller,name(bean)); return true;}catch(Exception e){toast(caller,"No se pudo cambiar de canal"); return false;}
    }
    /**
     * Debounce example: a call 200 ms after the last tune returns at once. lastTune is set only
     * once a neighbour is found, so the "no other channel" toast does not start a new debounce
     * window.
     */
    public static void next(Activity caller,int direction){
        if(SystemClock.elapsedRealtime()-lastTune<350) return;
        // From PlayerActivity, the neighbour is computed on the activity in Bridge.host, because
        // that is where g0 is read.
        Activity live=caller instanceof PlayerActivity?Bridge.host.get():caller; if(live==null) return;
        Object bean=adjacent(live,direction); if(bean==null){toast(caller,"No hay otro canal en esta lista");return;}
        lastTune=SystemClock.elapsedRealtime(); if(caller instanceof PlayerActivity){queued=bean;caller.finish();}else open(caller,bean);
    }
    /**
     * queued is cleared before posting, so a parked channel is opened at most once. Posting to the
     * decor view defers QueuedTune.open until after the current message.
     */
    public static void returned(Activity a){final Object bean=queued; queued=null; if(bean!=null) a.getWindow().getDecorView().post(new Runnable(){public void run(){QueuedTune.open(a,bean);}});}
    /**
     * Outside PlayerActivity, keys pass through while Bridge.active is set, while main_vp is
     * missing, or while it is shown. CHANNEL_UP/DOWN are allowed whenever a channel is live.
     * DPAD_UP/DOWN are allowed only while the player controls, or player_process_bar, are not
     * shown.
     */
    public static boolean key(Activity a,KeyEvent event){
        Activity live=a instanceof PlayerActivity?Bridge.host.get():a; if(live==null) return false;
        View main=live.findViewById(R.id.main_vp); boolean player=a instanceof PlayerActivity;
        if(!player&&(Bridge.active||main==null||main.isShown())) return false;
        int k=event.getKeyCode(); boolean tune=k==KeyEvent.KEYCODE_CHANNEL_UP||k==KeyEvent.KEYCODE_CHANNEL_DOWN; boolean ch=k==KeyEvent.KEYCODE_DPAD_UP||k==KeyEvent.KEYCODE_DPAD_DOWN;
        boolean allowed=tune&&live(live); if(ch&&live(live)){if(player) allowed=((PlayerActivity)a).controls.getVisibility()!=View.VISIBLE; else {View t=live.findViewById(live.getResources().getIdentifier("player_process_bar","id",live.getPackageName()));allowed=t==null||!t.isShown();}}
        Integer pending=tuneKeys.get(a);
        // A key already recorded on DOWN is still handled on its UP, even if it has since become
        // disallowed. MENU and INFO consume both DOWN and UP, and open options only on an UP that
        // was not canceled.
        if(!(tune||ch)||!(allowed||(pending!=null&&pending==k))) {
            if((k==KeyEvent.KEYCODE_MENU||k==KeyEvent.KEYCODE_INFO)){if(event.getAction()==KeyEvent.ACTION_UP&&!event.isCanceled())options(a);return true;} return false;
        }
        // Only the first non-repeat DOWN is recorded, and held-key repeats are consumed, so each
        // press tunes once. Example: releasing DPAD_DOWN after pressing it calls next(a, -1); the
        // UP keys step +1.
        if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0)tuneKeys.put(a,k); if(event.getAction()!=KeyEvent.ACTION_UP)return true; tuneKeys.remove(a); if(pending!=null&&pending==k&&!event.isCanceled())next(a,k==KeyEvent.KEYCODE_CHANNEL_DOWN||k==KeyEvent.KEYCODE_DPAD_DOWN?-1:1); return true;
    }
    /**
     * Focus starts on "Canal anterior" when a channel is live and on the information button
     * otherwise. LiveTv219.options receives the panel before any built-in button is added. Every
     * action dismisses the dialog before it runs.
     */
    public static void options(Activity a){
        final Panels p=new Panels(a,"Opciones de reproducción","Cambia de canal o consulta la información del reproductor.");
        LiveTv219.options(p,a);
        Activity live=a instanceof PlayerActivity?Bridge.host.get():a;
        Button first=null;
        if(live!=null&&live(live)){
            first=p.add("Canal anterior",new Runnable(){public void run(){p.dialog.dismiss();next(a,-1);}});
            p.add("Canal siguiente",new Runnable(){public void run(){p.dialog.dismiss();next(a,1);}});
        }
        Button diagnostic=p.add("Información de reproducción",new Runnable(){public void run(){p.dialog.dismiss();diagnostic(a);}});
        if(first==null)first=diagnostic;
        p.add("Cerrar",new Runnable(){public void run(){p.dialog.dismiss();}});
        p.show(first);
    }
    // ===== Favoritos reordenables =====
    static int compare(int a,int b){return a<b?-1:a>b?1:0;}

    /**
     * Reads the static favoriteIds set; a null value or a reflection failure gives an empty set.
     */
    static Set<?> favorites(){try{Set<?> v=(Set<?>) global("data.ChannelRegistry","favoriteIds"); return v==null?Collections.emptySet():v;}catch(Exception e){return Collections.emptySet();}}
    /**
     * The lookup key is the decimal string of chid, such as "7".
     */
    static boolean saved(Object bean){String k=String.valueOf(chid(bean));return favorites().contains(k);}
    /**
     * The key depends on the scope, with "order_local" when the scope is null.
     */
    static String orderKey(){String s=Resume.scope(); return "order_"+(s==null?"local":s);}
    /**
     * A missing value parses as "[]", giving an empty list. If parsing fails partway, the ids read
     * so far are kept.
     */
    static ArrayList<String> order(Context c){
        ArrayList<String> out=new ArrayList<>();
        try{JSONArray a=new JSONArray(c.getSharedPreferences("ott_favorite_order",Context.MODE_PRIVATE).getString(orderKey(),"[]")); for(int i=0;i<a.length();i++)out.add(a.getString(i));}catch(Exception ignored){}
        return out;
    }
    /**
     * Sorts rows by their index in the saved order. Ids not found rank as Integer.MAX_VALUE, and
     * the sort is stable, so they keep adapter order after the ranked rows. Example: order
     * ["7","3"] and rows 3, 5, 7 give 7, 3, 5. Any exception leaves the adapter as it was.
     */
    public static void loaded(Object holder){
        ExternalEpg220.observe(holder);
        LiveTv219.selected(holder);
        ListView list=channels(holder); if(list==null)return;
        try{
            ListAdapter adapter=list.getAdapter();
            // Reorders only when field sortMode is -5, the same key move uses for the favorites category.
            if(((Number)field(adapter,"sortMode")).intValue()!=-5)return;
            ArrayList<Object> rows=new ArrayList<>((List<?>) field(adapter,"channels"));
            final ArrayList<String> ranks=order(list.getContext());
            Collections.sort(rows,new Comparator<Object>(){public int compare(Object a,Object b){int ra=ranks.indexOf(String.valueOf(chid(a))),rb=ranks.indexOf(String.valueOf(chid(b))); return Integer.compare(ra<0?Integer.MAX_VALUE:ra,rb<0?Integer.MAX_VALUE:rb);}});
            // A sorted copy replaces channels, so the list the adapter held before is left unchanged.
            adapter.getClass().getField("channels").set(adapter,rows); ((BaseAdapter) adapter).notifyDataSetChanged();
        }catch(Exception ignored){}
    }
    /**
     * Returns true only when the panel was shown. The bean comes from the row's tag. The move
     * buttons appear only for channels already in favorites.
     */
    public static boolean favorite(final Object holder,final View row,final int pos){
        if(nativeFavorite)return false;
        final Activity activity=activity(holder); final ListView list=channels(holder); if(activity==null||list==null||row==null)return false;
        final Object bean=row.getTag(); if(bean==null)return false; boolean isSaved=saved(bean);
        final Panels p=new Panels(activity,"Favoritos",name(bean));
        GoldInput2.add(p,activity,bean);
        final Button first=p.add(isSaved?"Quitar de favoritos":"Añadir a favoritos",new Runnable(){public void run(){p.dialog.dismiss();FavoriteSave.toggle(holder,row,pos,bean);}});
        if(isSaved){
            // Integer.MIN_VALUE is the direction passed to ChannelOrder.move for the move to the
            // top.
            p.add("Mover al principio",new Runnable(){public void run(){p.dialog.dismiss();move(holder,bean,Integer.MIN_VALUE);}});
            p.add("Subir una posición",new Runnable(){public void run(){p.dialog.dismiss();move(holder,bean,-1);}});
            p.add("Bajar una posición",new Runnable(){public void run(){p.dialog.dismiss();move(holder,bean,1);}});
        }
        p.add("Cancelar",new Runnable(){public void run(){p.dialog.dismiss();}});
        p.show(first); return true;
    }
    /**
     * Collects the favorite ids of group -5 in the order of its channnels field, reconciles them
     * with the stored order, moves the bean and saves the result. loaded then applies the new
     * order, and the bean's row is reselected. Any exception, such as group -5 being absent, shows
     * the hint to open the Favorites folder.
     */
    static void move(Object holder,Object bean,int direction){
        ListView list=channels(holder);if(list==null)return;
        try{
            Object category=((Map<?,?>) global("data.ChannelRegistry","groups")).get(-5);
            List<?> beans=(List<?>) field(category,"channnels");
            ArrayList<String> base=order(list.getContext());
            ArrayList<String> real=new ArrayList<>();
            for(Object item:beans){String id=String.valueOf(chid(item));if(saved(item))real.add(id);}
            real=ChannelOrder.reconcile(base,real);
            // A channel that is not among the reconciled favorites is left alone, with no message.
            String id=String.valueOf(chid(bean)); if(!real.contains(id))return;
            ArrayList<String> result=ChannelOrder.move(real,id,direction);
            int position=result.indexOf(id);
            // commit runs synchronously and reports failure, so nothing is re-sorted unless the
            // new order was stored.
            if(!list.getContext().getSharedPreferences("ott_favorite_order",Context.MODE_PRIVATE).edit().putString(orderKey(),new JSONArray(result).toString()).commit()){toast(list.getContext(),"No se pudo guardar el orden");return;}
            loaded(holder);
            for(int i=0;i<list.getCount();i++) if(chid(list.getItemAtPosition(i))==chid(bean)){list.setSelection(i);break;}
            // Index 0 is shown as "posición 1".
            toast(list.getContext(),"Favorito en posición "+(position+1));
        }catch(Exception e){toast(list.getContext(),"Abre la carpeta Favoritos para ordenar los canales");}
    }
    // ===== Información de reproducción =====

    public static void starting(){videoFormat=null;}
    /**
     * Stores the format read by details for the resolution; any object with public width and
     * height fields works.
     */
    public static void exoFormat(Object format){videoFormat=format;}
    /**
     * Codes 1 to 4 follow ExoPlayer's idle, buffering, ready and ended states; for example, 2
     * gives "Cargando / búfer".
     */
    static String state(int value){
        switch(value){case 1:return"Inactivo";case 2:return"Cargando / búfer";case 3:return"Preparado";case 4:return"Finalizado";default:return"No disponible";}
    }
    /**
     * Example: 1920 and 1080 give "1920 × 1080"; if either value is 0 or less, the text is "No
     * disponible".
     */
    static String resolution(int width,int height){return width>0&&height>0?width+" × "+height:"No disponible";}
    /**
     * The engine is chosen in order: PlayerActivity fields first, then ExoPlayer through Spark.H1
     * when Spark.J1 is 1, otherwise the VideoView in Spark.F1. If a branch fails midway, the text
     * appended so far stays and the "not yet available" line follows; the closing note is always
     * appended.
     */
    static String details(Activity a){
        StringBuilder s=new StringBuilder();
        try{
            if(a instanceof PlayerActivity){
                PlayerActivity p=(PlayerActivity)a;
                // Any buffering value below 100 is reported as loading, whether or not the player
                // is playing.
                s.append("Motor: VLC integrado\nResolución: ").append(resolution(p.vw,p.vh)).append("\nEstado: ").append(p.buffering<100?"Cargando / búfer":p.player!=null&&p.player.isPlaying()?"Reproduciendo":"Pausado / detenido").append("\nCarga de búfer: ").append((int)p.buffering).append(" %");
            }else if(((Number)global("org.welbenix.android.Spark","J1")).intValue()==1){
                Object player=global("org.welbenix.android.Spark","H1");
                s.append("Motor: ExoPlayer\nResolución: ").append(videoFormat==null?"No disponible":resolution(((Number)field(videoFormat,"width")).intValue(),((Number)field(videoFormat,"height")).intValue()));
                s.append("\nEstado: ").append(state(((Number)player.getClass().getMethod("getPlaybackState").invoke(player)).intValue()));
                long buffered=((Number)player.getClass().getMethod("getTotalBufferedDuration").invoke(player)).longValue();
                // Milliseconds become seconds with one decimal place; for example, 2500 gives "2.5
                // s". Locale.ROOT keeps the dot as the decimal separator.
                s.append("\nBúfer disponible: ").append(buffered<0?"No disponible":String.format(Locale.ROOT,"%.1f s",buffered/1000.0));
            }else{
                VideoView video=(VideoView)global("org.welbenix.android.Spark","F1");
                s.append("Motor: Android\nResolución: No disponible\nEstado: ").append(video!=null&&video.isPlaying()?"Reproduciendo":"Pausado / cargando").append("\nBúfer: No disponible");
            }
        }catch(Exception e){s.append("\nDatos aún no disponibles");}
        s.append("\n\nEl diagnóstico no realiza pruebas de velocidad ni muestra direcciones privadas.");
        return s.toString();
    }
    /**
     * Adds nothing when the content root is not a FrameLayout. Example for a 1920-px-wide screen
     * at density 2: the button is 200 × 88 px with a 115 px right margin.
     */
    public static void attach(final Activity a){
        if(attached.containsKey(a))return; View root=a.findViewById(android.R.id.content); if(!(root instanceof FrameLayout))return;
        final Button b=new Button(a);Language.set(b,"Opciones");b.setTextSize(14);b.setAllCaps(false);b.setTextColor(0xffe7dfd0);b.setContentDescription("Opciones e información de reproducción");b.setBackgroundColor(0xcc2a251d);b.setFocusable(true);b.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams((int)(100*a.getResources().getDisplayMetrics().density),(int)(44*a.getResources().getDisplayMetrics().density),Gravity.TOP|Gravity.RIGHT);lp.rightMargin=(int)(a.getResources().getDisplayMetrics().widthPixels*.06);lp.topMargin=(int)(a.getResources().getDisplayMetrics().heightPixels*.06);((FrameLayout)root).addView(b,lp);attached.put(a,new WeakReference<View>(b));
        b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){options(a);}});
        // After each layout, the button shows only when main_vp exists but is hidden,
        // Bridge.active is false and g0 is set. Visibility is changed only when it differs.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){public void onGlobalLayout(){View main=a.findViewById(R.id.main_vp);boolean live=false;try{live=main!=null&&!main.isShown()&&!Bridge.active&&field(a,"g0")!=null;}catch(Exception ignored){}int visible=live?View.VISIBLE:View.GONE;if(b.getVisibility()!=visible)b.setVisibility(visible);}});
    }
    /**
     * The Handler uses the calling thread's looper. The first tick runs right after show, then
     * repeats every 1000 ms while the dialog is showing and the activity is not finishing.
     * Dismissing the dialog removes all pending ticks.
     */
    public static void diagnostic(final Activity a){
        final Panels p=new Panels(a,"Información de reproducción",details(a));final Button c=p.add("Cerrar",new Runnable(){public void run(){p.dialog.dismiss();}});
        final Handler h=new Handler();
        final Runnable tick=new Runnable(){
            public void run(){
                if(p.dialog.isShowing()&&!a.isFinishing()){Language.set(p.status,details(a));h.postDelayed(this,1000);}
            }
        };
        p.dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            public void onDismiss(DialogInterface dialog){h.removeCallbacksAndMessages(null);}
        });
        p.show(c);
        h.post(tick);
    }
}
