/*
 * Toggles one channel in the live-favorites group (key -5), which lives in static registry fields
 * reached by reflection. It saves the id set to shared preferences and rebuilds the folder list.
 * Before anything changes, both the row tag and the list item at the position must match the
 * channel. Fields and the new folder adapter are resolved before the first write; then the channel
 * list is refreshed and a posted task restores scroll position and focus. Any exception only shows
 * a localized failure toast.
 */
package ott.vlc;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mdprime.ottgold.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Alterna un canal en los favoritos en directo, lo guarda y refresca las listas de grupos y canales.
 */
public final class FavoriteSave {

 public static void toggle(final Object fragment, final View row, final int position, final Object channel){
  Object maybeChannels=ChannelTools.channels(fragment);
  if(!(maybeChannels instanceof ListView)||row==null||channel==null)return;
  final ListView channels=(ListView)maybeChannels;
  final Context context=channels.getContext();
  try{
   int channelId=ChannelTools.chid(channel);
   // If the list changed after the row was chosen, nothing is toggled: for example, position 5 in
   // a list that is now 4 long, or a row that now shows another channel.
   if(channelId<=0||position<0||position>=channels.getCount()
     ||ChannelTools.chid(channels.getItemAtPosition(position))!=channelId
     ||ChannelTools.chid(row.getTag())!=channelId){
    ChannelTools.toast(context,"Selecciona de nuevo el canal");
    return;
   }

   // A registry value of the wrong kind throws IllegalStateException, which ends in the failure
   // toast.
   Class<?> state=Class.forName("data.ChannelRegistry");
   Field favoritesField=state.getField("favoriteIds");
   Object current=favoritesField.get(null);
   if(!(current instanceof Set<?>))throw new IllegalStateException();
   Map<Object,Object> groups=(Map<Object,Object>)state.getField("groups").get(null);
   Object liveGroup=groups.get(Integer.valueOf(-5));
   // A newly built live group enters the registry only through the copied map further down.
   if(liveGroup==null){
    Class<?> groupType=Class.forName("org.welbenix.android.beans.Group");
    liveGroup=groupType.newInstance();
    groupType.getField("type").setInt(liveGroup,-5);
    groupType.getField("name").set(liveGroup,context.getString(R.string.Favorites_live));
    groupType.getField("channnels").set(liveGroup,new ArrayList<>());
   }
   Field itemsField=liveGroup.getClass().getField("channnels");
   Object maybeItems=itemsField.get(liveGroup);
   if(!(maybeItems instanceof List<?>))throw new IllegalStateException();
   List<Object> favoriteChannels=(List<Object>)maybeItems;

   // The membership test uses the id as a string, so the set holds string ids; added tells whether
   // this call put the channel in or took it out.
   Set next=FavoriteChange.toggle((Set)current,channelId);
   boolean added=next.contains(String.valueOf(channelId));
   List<Object> nextChannels=FavoriteChange.update(favoriteChannels,channel,channelId,added);

   Object maybeAdapter=channels.getAdapter();
   if(!(maybeAdapter instanceof BaseAdapter))throw new IllegalStateException();
   BaseAdapter adapter=(BaseAdapter)maybeAdapter;
   // A sortMode of -5 means the favorites group is on screen, and only then is the adapter's
   // channels field swapped for the new list.
   Field groupType=adapter.getClass().getField("sortMode");
   Field adapterItems=adapter.getClass().getField("channels");
   boolean favoritesOpen=((Number)groupType.get(adapter)).intValue()==-5;
   // The row offset is taken before the data changes, so the same visual spot can be restored
   // later.
   int top=row.getTop();
   Object maybeFolders=ChannelTools.field(fragment,"groupListView");
   if(!(maybeFolders instanceof ListView))throw new IllegalStateException();
   ListView folders=(ListView)maybeFolders;
   // After the adapter swap, the folder selection is matched again by object identity.
   Object selectedFolder=folders.getSelectedItem();
   Map nextGroups=new HashMap<>(groups);
   nextGroups.put(Integer.valueOf(-5),liveGroup);
   HashMap<Integer,Object> nextFolders=Folders.live(context,nextGroups);
   Object nextFolderAdapter=Class.forName("app.adapter.GroupAdapter2")
    .getConstructor(Context.class,Map.class,ListView.class)
    .newInstance(context,nextFolders,folders);

   Field foldersField=fragment.getClass().getField("groups");
   Field groupAdapterField=fragment.getClass().getField("groupAdapter");
   SharedPreferences prefs=context.getSharedPreferences("bsprefer",Context.MODE_PRIVATE);
   // The set is saved as a copy before any in-memory field changes.
   prefs.edit().putStringSet("SP_FAV_LIVE_CHANNEL",new HashSet<>(next)).apply();

   favoritesField.set(null,next);
   itemsField.set(liveGroup,nextChannels);
   // groups is replaced by the copied map rather than edited in place.
   state.getField("groups").set(null,nextGroups);
   if(favoritesOpen)adapterItems.set(adapter,nextChannels);
   foldersField.set(fragment,nextFolders);
   groupAdapterField.set(fragment,nextFolderAdapter);
   folders.setAdapter((ListAdapter)nextFolderAdapter);
   if(selectedFolder!=null)for(int block=0;block<folders.getCount();block++)
    if(folders.getItemAtPosition(block)==selectedFolder){folders.setSelection(block);break;}
   adapter.notifyDataSetChanged();
   ChannelTools.loaded(fragment);
   final ListView focusedChannels=channels;
   final int finalPosition=position;
   final int finalOffset=top;
   // Posted so that selection and focus run after the list has taken the new data.
   focusedChannels.post(new Runnable(){@Override public void run(){
    // Removing a favorite can shorten the list. Position 2 in a list that drops to 2 items becomes
    // 1. With an empty list, focus falls back to fragment field groupListView if it is a View.
    if(focusedChannels.getCount()>0){
     focusedChannels.setSelectionFromTop(Math.min(finalPosition,focusedChannels.getCount()-1),finalOffset);
     focusedChannels.requestFocus();
    }
    else try{
     Object fallback=ChannelTools.field(fragment,"groupListView");
     if(fallback instanceof View)((View)fallback).requestFocus();
    }catch(Exception ignored){}
   }});
   String spanish=added?"Añadido a favoritos":"Quitado de favoritos";
   String portuguese=added?"Adicionado aos favoritos":"Removido dos favoritos";
   String english=added?"Added to favorites":"Removed from favorites";
   ChannelTools.toast(context,SportsGuide.words(spanish,portuguese,english));
  }catch(Exception ignored){
   ChannelTools.toast(context,SportsGuide.words(
    "No se pudo guardar el favorito. Vuelve a seleccionar el canal.",
    "Não foi possível guardar o favorito. Volte a selecionar o canal.",
    "Could not save this favorite. Select the channel again."));
  }
 }
}
