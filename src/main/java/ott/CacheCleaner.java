package ott;

import android.content.Context;

/**
 * Limpieza de caché en un hilo aparte; solo se ejecuta una limpieza a la vez.
 */
public class CacheCleaner
{
  public static volatile boolean busy;

  public static void automatic(Context context)
  {
    start(context, false);
  }

  public static void start(Context context, boolean manual)
  {
    synchronized(CacheCleaner.class)
    {
      if(busy)
        return;

      busy = true;

      try
      {
        Context appContext = context.getApplicationContext();
        Runnable task = new CacheTask(appContext, manual);
        new Thread(task, "OTT-cache-cleaner").start();
      }
      catch(Throwable ex)
      {
        busy = false;
      }
    }
  }
}
