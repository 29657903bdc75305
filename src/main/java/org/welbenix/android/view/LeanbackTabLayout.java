/*
 * Makes a Material TabLayout usable with a D-pad next to a ViewPager2. After every layout pass and
 * every full adapter change, each tab view is made focusable. Up/down focus searches are offered
 * only the tab for the pager's current page. Left/right searches that start inside the pager are
 * offered no tabs. setupWithViewPager stores the pager and moves the adapter observer from the old
 * pager's adapter to the new one.
 */
package org.welbenix.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import ui.TabFocusListener;

import java.util.ArrayList;

/**
 * TabLayout navegable con mando: todos los tabs son enfocables y la navegación vertical
 * solo entra por el tab de la página actual del ViewPager2.
 */
public class LeanbackTabLayout extends TabLayout
{
  /**
   * Null until setupWithViewPager is called; while it is null, addFocusables falls back to plain
   * TabLayout behaviour and the focus listeners get a null pager.
   */
  public ViewPager2 pager;
  public final AdapterObserver adapterObserver = new AdapterObserver(this);

  public LeanbackTabLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public LeanbackTabLayout(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void addFocusables(ArrayList<View> views, int direction, int focusableMode)
  {
    boolean inPager = pager != null && pager.hasFocus();
    // Both focus flags are read before anything is added, so they describe where focus sits when
    // the search starts.
    boolean hasFocus = hasFocus();

    LinearLayout layout = (LinearLayout) getChildAt(0);

    // Arriba/abajo: solo se ofrece el tab de la página actual.
    if ((direction == View.FOCUS_DOWN || direction == View.FOCUS_UP) && layout != null && layout.getChildCount() > 0 && pager != null)
    {
      // The child index is taken as the page index. An out-of-range index yields null, and then no
      // view is offered but the method still returns early.
      View current = layout.getChildAt(pager.getCurrentItem());

      if (current != null)
        views.add(current);

      return;
    }

    // Izquierda/derecha desde el pager no salta a los tabs.
    if ((direction == View.FOCUS_RIGHT || direction == View.FOCUS_LEFT) && !hasFocus && inPager)
      return;

    super.addFocusables(views, direction, focusableMode);
  }

  @Override
  public void onLayout(boolean changed, int l, int t, int r, int b)
  {
    super.onLayout(changed, l, t, r, b);
    updateTabFocus();
  }

  public void updateTabFocus()
  {
    LinearLayout layout = (LinearLayout) getChildAt(0);

    if (layout == null)
      return;

    for (int i = 0, count = layout.getChildCount(); i < count; i++)
    {
      View view = layout.getChildAt(i);

      view.setFocusable(true);
      // Each layout pass gives every tab a new listener object, replacing the one set on the
      // previous pass.
      view.setOnFocusChangeListener(new TabFocusListener(this, pager));
    }
  }

  public void setupWithViewPager(ViewPager2 pager)
  {
    // Only an adapter already set on the pager at this call is observed; an adapter attached later
    // gets no observer from here.
    if (this.pager != null && this.pager.getAdapter() != null)
      this.pager.getAdapter().unregisterAdapterDataObserver(adapterObserver);

    this.pager = pager;

    if (pager != null && pager.getAdapter() != null)
      pager.getAdapter().registerAdapterDataObserver(adapterObserver);
  }

  public static class AdapterObserver extends RecyclerView.AdapterDataObserver
  {
    public final LeanbackTabLayout tabLayout;

    public AdapterObserver(LeanbackTabLayout tabLayout)
    {
      this.tabLayout = tabLayout;
    }

    @Override
    public void onChanged()
    {
      // Only full onChanged notifications re-run updateTabFocus; the item-range callbacks keep the
      // library's empty defaults.
      tabLayout.updateTabFocus();
    }
  }
}
