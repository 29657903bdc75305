package ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

/**
 * A tab of a LeanbackTabLayout that takes the focus shows its page, so moving along the tabs with
 * the remote turns the pages.
 */
public class TabFocusListener implements View.OnFocusChangeListener {
    public final TabLayout tabLayout;
    public final ViewPager2 pager;

    public TabFocusListener(TabLayout tabLayout, ViewPager2 pager) {
        this.tabLayout = tabLayout;
        this.pager = pager;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus || pager == null || !(tabLayout.getChildAt(0) instanceof ViewGroup)) return;
        int index = ((ViewGroup) tabLayout.getChildAt(0)).indexOfChild(view);
        if (index >= 0 && index != pager.getCurrentItem()) pager.setCurrentItem(index);
    }
}
