/*
 * Runs after a search delay and checks whether its generation is still current. If it is, it
 * starts a background thread that runs SearchWorker for the query.
 */
package ott;

import app.menu.LiveMenuFragment;

public class SearchDelay implements Runnable
{
  public LiveMenuFragment fragment;
  public String query;
  public int generation;

  public SearchDelay(LiveMenuFragment fragment, String query, int generation)
  {
    this.fragment = fragment;
    this.query = query;
    this.generation = generation;
  }

  @Override
  public void run()
  {
    LiveMenuFragment fragment = this.fragment;
    String query = this.query;
    int generation = this.generation;

    // A mismatch means this run is stale, so no thread is started.
    if(generation != fragment.searchGeneration)
      return;

    Runnable search = new SearchWorker(fragment, query, generation);
    new Thread(search, "OTT-channel-search").start();
  }
}
