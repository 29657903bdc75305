/*
 * Shows the given message as a short toast when run; CacheTask posts it to the main looper, and
 * any exception from showing it is swallowed.
 */
package ott;

import android.content.Context;
import android.widget.Toast;

public class CacheNotice implements Runnable
{
  public Context context;
  public String message;

  public CacheNotice(Context context, String message)
  {
    this.context = context;
    this.message = message;
  }

  @Override
  public void run()
  {
    try
    {
      Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
    catch(Exception ignored)
    {
    }
  }
}
