/*
 * Searches channels on a background thread. It normalizes the query with channelSearchKey and
 * scans a snapshot of ChannelRegistry.channels for level-0 channels whose normalized initial name
 * contains it. It then sorts the kept matches with ChannelComparator and posts a SearchResult to
 * the search input view. The generation check inside the loop lets a newer search end this one
 * early.
 */
package ott;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.welbenix.android.beans.ChannelBean;

import data.ChannelRegistry;

import app.menu.ChannelComparator;
import app.menu.LiveMenuFragment;

public class SearchWorker implements Runnable
{
  /**
   * Static and shared by all workers on their separate threads; it maps a raw name to its search
   * key so each name is normalized once, and the shown code never evicts entries.
   */
  private static ConcurrentHashMap cache = new ConcurrentHashMap();
  private LiveMenuFragment fragment;
  private String query;
  private int generation;

  public SearchWorker(LiveMenuFragment fragment, String query, int generation)
  {
    this.fragment = fragment;
    this.query = query;
    this.generation = generation;
  }

  @Override
  public void run()
  {
    try
    {
      LiveMenuFragment fragment = this.fragment;
      int generation = this.generation;
      String needle = LiveMenuFragment.channelSearchKey(query);
      ArrayList results = new ArrayList();
      int total = 0;

      List channels = ChannelRegistry.channels;
      if(channels != null)
      {
        // The loop walks a snapshot, not the registry list itself.
        List copy = new ArrayList(channels);
        Iterator iterator = copy.iterator();

        while(true)
        {
          // Una búsqueda más reciente cancela esta.
          if(generation != fragment.searchGeneration)
            return;

          if(!iterator.hasNext())
            break;

          ChannelBean channel = (ChannelBean)iterator.next();

          if(channel != null && channel.getLevel() == 0)
          {
            ChannelBean.NameBean nameBean = channel.getName();

            if(nameBean != null)
            {
              String name = nameBean.getInit();

              if(name != null)
              {
                String key = (String)cache.get(name);

                if(key == null)
                {
                  key = LiveMenuFragment.channelSearchKey(name);
                  cache.put(name, key);
                }

                if(key.contains(needle))
                {
                  ++total;

                  // Matching continues past 200 so total stays exact; only the first 200 matches
                  // in registry order are kept.
                  if(results.size() < 200)
                    results.add(channel);
                }
              }
            }
          }
        }
      }

      // Sorting happens after the cap, so the 200 kept are chosen by registry order and only then
      // ordered.
      Collections.sort(results, new ChannelComparator(fragment));
      Runnable result = new SearchResult(fragment, results, total, generation);
      View input = fragment.channelSearchInput;

      // If the input view is null, the result is dropped; an exception anywhere above also means
      // nothing is posted.
      if(input != null)
        input.post(result);
    }
    catch(Exception ignored)
    {
    }
  }
}
