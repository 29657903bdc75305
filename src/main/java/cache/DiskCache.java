package cache;

import java.io.File;
import java.io.IOException;

import storage.CacheJournal;

/**
 * The image disk cache: one file per entry, named key.0, listed in the journal file of its
 * directory. instance is the cache opened last; the cache cleaner's sweep leaves its directory
 * alone, and a manual clean deletes its journalled entries.
 */
public class DiskCache
{
  public static volatile DiskCache instance;

  public final File directory;

  public DiskCache(File directory)
  {
    this.directory = directory;
    instance = this;
  }

  /**
   * Reads the journal as it stands now on disk.
   */
  public CacheJournal journal() throws IOException
  {
    return new CacheJournal(new File(directory, "journal"));
  }
}
