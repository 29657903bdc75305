/*
 * Runs on the UI thread through the search input's post. If its generation is still current, it
 * loads the matched channels, sets a status line with the full match count, and can focus the
 * first row.
 */
package ott;

import android.widget.ListView;

import java.util.ArrayList;

import ott.vlc.SearchFocus189;

import app.menu.LiveMenuFragment;

public class SearchResult implements Runnable
{
  private LiveMenuFragment fragment;
  private ArrayList results;
  private int total;
  private int generation;

  public SearchResult(LiveMenuFragment fragment, ArrayList results, int total, int generation)
  {
    this.fragment = fragment;
    this.results = results;
    this.total = total;
    this.generation = generation;
  }

  @Override
  public void run()
  {
    LiveMenuFragment fragment = this.fragment;

    if(generation != fragment.searchGeneration)
      return;

    ArrayList results = this.results;
    fragment.loadChannels(results, -1000);
    StringBuilder status = new StringBuilder().append(total).append(" canales encontrados");

    // total counts every match, while results holds at most 200. For example, 350 matches report
    // 350 and add the narrowing hint.
    if(total > 200)
      status.append(" · Se muestran 200; concreta la búsqueda");

    fragment.channelSearchStatus(status.toString());

    if(fragment.focusAfterSearch)
    {
      // The flag is cleared before results are checked, so focus is tried on one delivery only.
      fragment.focusAfterSearch = false;

      if(!results.isEmpty() && SearchFocus189.mayFocus(fragment))
      {
        ListView list = fragment.channelListView;
        list.requestFocus();
        list.setSelection(0);
      }
    }
  }
}
