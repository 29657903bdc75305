/*
 * Inflates the live menu layout with Robolectric and checks that each id the live page looks up
 * resolves to the widget type it is cast to. A renamed id or a changed widget class then fails
 * here rather than as a ClassCastException or a null view when the page opens.
 */
package app;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import com.mdprime.ottgold.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's resources build, and the live page's layout holds the views LiveMenuFragment looks up. */
@RunWith(RobolectricTestRunner.class)
public class LayoutTest {

    @Test
    public void liveMenuLayoutHoldsTheViewsTheFragmentLooksUp() {
        // A null root inflates the tree without layout params from a parent; only ids and view
        // classes matter for these checks.
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.fragment_menu, null);
        assertTrue(root.findViewById(R.id.live_menu) instanceof RelativeLayout);
        assertTrue(root.findViewById(R.id.group_listview) instanceof ListView);
        assertTrue(root.findViewById(R.id.channel_listview) instanceof ListView);
        assertTrue(root.findViewById(R.id.epg_listview) instanceof ExpandableListView);
        assertTrue(root.findViewById(R.id.group_ch_search) instanceof EditText);
    }
}
