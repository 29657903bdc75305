/*
 * Asks for the soft keyboard on a view only if the view still has focus when run. It then records
 * whether the request was accepted on the activity's menu fragment.
 */
package ott;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.welbenix.android.Spark;

import app.menu.LiveMenuFragment;

public class ShowSearchKeyboard implements Runnable
{
  private Spark activity;
  private View view;

  public ShowSearchKeyboard(Spark activity, View view)
  {
    this.activity = activity;
    this.view = view;
  }

  @Override
  public void run()
  {
    Spark activity = this.activity;
    // "input_method" is the value of Context.INPUT_METHOD_SERVICE.
    InputMethodManager manager = (InputMethodManager)activity.getSystemService("input_method");

    if(manager == null)
      return;

    View view = this.view;

    if(!view.hasFocus())
      return;

    // showSoftInput returns whether the request was accepted, and that value is stored as
    // searchKeyboardShown.
    boolean shown = manager.showSoftInput(view, 0);
    LiveMenuFragment menuFragment = activity.menuFragment;

    if(menuFragment != null)
      menuFragment.searchKeyboardShown = shown;
  }
}
