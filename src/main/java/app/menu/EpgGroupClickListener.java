package app.menu;

import android.view.View;
import android.widget.ExpandableListView;

import org.welbenix.android.PrefKeys;

/**
 * A click on a day of the EPG list puts the live page's focus on the EPG with that day's row;
 * the list itself then opens or closes the day's programmes.
 */
public class EpgGroupClickListener implements ExpandableListView.OnGroupClickListener {
    public final LiveMenuFragment fragment;

    public EpgGroupClickListener(LiveMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
        fragment.focusState = PrefKeys.FocusTarget.EPG;
        fragment.focusedEpgView = view;
        return false;
    }
}
