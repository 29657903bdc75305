package app.menu;

import android.view.View;
import android.widget.AdapterView;

import com.mdprime.ottgold.R;

/**
 * A programme row selected in the EPG list becomes the fragment's focused EPG row; while the EPG
 * list holds the focus it is highlighted and the row selected before loses its highlight.
 */
public class EpgItemSelectedListener implements AdapterView.OnItemSelectedListener {
    public final LiveMenuFragment fragment;

    public EpgItemSelectedListener(LiveMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (view == null) return;
        if (fragment.focusedEpgView != null && fragment.focusedEpgView != view) {
            fragment.focusedEpgView.setBackgroundResource(0);
        }
        fragment.focusedEpgView = view;
        if (parent.hasFocus()) view.setBackgroundResource(R.drawable.epg_focus_bg);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
