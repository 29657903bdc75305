package storage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;

/**
 * The keys a disk cache journal holds. Each journal line is an operation and a key: CLEAN marks a
 * finished entry, REMOVE drops it, DIRTY and READ leave it as it was. The header lines name no
 * operation and are skipped.
 */
public class CacheJournal
{
  private final HashSet<String> keys = new HashSet<>();

  public CacheJournal(File file) throws IOException
  {
    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "US-ASCII"));

    try
    {
      for(String line; (line = reader.readLine()) != null; )
      {
        String[] parts = line.split(" ");

        if(parts.length < 2)
          continue;

        if(parts[0].equals("CLEAN"))
          keys.add(parts[1]);
        else if(parts[0].equals("REMOVE"))
          keys.remove(parts[1]);
      }
    }
    finally
    {
      reader.close();
    }
  }

  public boolean contains(String key)
  {
    return keys.contains(key);
  }
}
