/*
 * Runs one cache cleanup on a background-priority thread. It may delete journal-listed image-cache
 * entries, then sweeps the internal and external cache directories for files older than a cutoff,
 * and finally posts a toast summary. images() and sweep() share count, failed and managed: images
 * records the image-cache path so sweep skips it, and both add to count or set failed. run clears
 * CacheCleaner.busy so another cleanup may start.
 */
package ott;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import cache.DiskCache;

import java.io.File;

import storage.CacheJournal;

public class CacheTask implements Runnable
{
  public Context context;
  public boolean manual;
  public boolean failed;
  public int count;
  /**
   * A file is deleted by sweep only if its positive modification time is earlier than this
   * instant; run sets it before any deletion.
   */
  public long cutoff;
  /**
   * Canonical path of the image-cache directory, which sweep excludes; it stays null when there is
   * no DiskCache instance.
   */
  public String managed;

  public CacheTask(Context context, boolean manual)
  {
    this.context = context;
    this.manual = manual;
  }

  public void images()
  {
    try
    {
      DiskCache cache = DiskCache.instance;

      if(cache == null)
        return;

      File directory = cache.directory;
      // Recorded before the manual check, so automatic runs also keep sweep out of this directory.
      managed = directory.getCanonicalPath();

      if(manual)
      {
        CacheJournal journal = cache.journal();
        File[] files = directory.listFiles();

        if(files != null)
        {
          for(File file : files)
          {
            String name = file.getName();

            // Only names ending in ".0" whose stem the journal contains are removed; for example
            // "abc.0" is looked up as "abc".
            if(name.endsWith(".0") && journal.contains(name.substring(0, name.length() - 2)))
            {
              if(file.delete())
                ++count;
              else
                failed = true;
            }
          }
        }
      }
    }
    catch(Exception ignored)
    {
      failed = true;
    }
  }

  public void root(File root)
  {
    if(root == null)
      return;

    try
    {
      // The trailing slash stops a sibling such as cache2 from matching a root named cache, and it
      // keeps the root path itself from matching.
      String rootPrefix = root.getCanonicalPath() + "/";
      File[] children = root.getCanonicalFile().listFiles();

      if(children != null)
      {
        for(int i = 0; i < children.length; ++i)
          sweep(children[i], rootPrefix, 0);
      }
    }
    catch(Exception ignored)
    {
      failed = true;
    }
  }

  @Override
  public void run()
  {
    try
    {
      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

      // Manual runs delete anything older than one minute, and automatic runs delete anything
      // older than 7 days (604,800,000 ms).
      long ttl = manual ? 60 * 1000L : 7 * 24 * 60 * 60 * 1000L;
      cutoff = System.currentTimeMillis() - ttl;

      images();
      root(context.getCacheDir());
      root(context.getExternalCacheDir());
    }
    catch(Exception ignored)
    {
      failed = true;
    }

    // Cleared before the notice is built, so a new cleanup can start while the toast is still
    // pending.
    CacheCleaner.busy = false;

    String message = null;

    if(count > 0)
      message = manual ? "Caché limpiada · Todo listo" : "Temporales antiguos limpiados · Todo listo";
    else if(manual)
      message = "No hay caché disponible para limpiar";

    // A failure only replaces an existing message, so an automatic run that deleted nothing stays
    // silent even if something failed.
    if(failed && message != null)
      message = "Limpieza parcial · Algunos archivos no se pudieron borrar";

    if(message != null)
    {
      Handler handler = new Handler(Looper.getMainLooper());
      // The toast is shown on the main thread 1.5 seconds later.
      handler.postDelayed(new CacheNotice(context, message), 1500);
    }
  }

  public void sweep(File entry, String rootPrefix, int depth)
  {
    // Direct children of a root have depth 0, so at most 16 levels below each root are visited.
    if(depth >= 16)
      return;

    try
    {
      // The canonical form is compared with the absolute path and the root prefix. Matching
      // managed keeps the image cache, which images() handles, out of the sweep.
      String path = entry.getCanonicalPath();

      // No se siguen symlinks ni se sale de las raíces de caché de la app.
      if(!path.equals(entry.getAbsolutePath()) || !path.startsWith(rootPrefix) || path.equals(managed))
        return;

      if(entry.isDirectory())
      {
        File journal = new File(entry, "journal");

        // Los directorios que contienen journal no se recorren.
        if(journal.exists())
          return;

        File[] children = entry.listFiles();

        if(children == null)
          return;

        int childDepth = depth + 1;

        for(File child: children)
          sweep(child, rootPrefix, childDepth);

        return;
      }

      String name = entry.getName();

      // Los archivos journal* nunca se tocan.
      if(name.startsWith("journal") || !entry.isFile())
        return;

      long modified = entry.lastModified();

      // lastModified gives 0 when the time is unknown, so such files are kept; a time equal to
      // cutoff is kept too.
      if(modified <= 0 || modified >= cutoff)
        return;

      // A failed delete does not stop the sweep; it only marks the run as partial.
      if(entry.delete())
        ++count;
      else
        failed = true;
    }
    catch(Exception ignored)
    {
      failed = true;
    }
  }
}
