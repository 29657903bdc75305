package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.mdprime.ottgold.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.welbenix.android.beans.ChannelBean;
import org.welbenix.android.view.LeanbackTabLayout;

import app.adapter.SeasonAdapter;
import ott.vlc.Language;
import ott.vlc.NewsBack170;
import ott.vlc.NewsSeries129;

/**
 * The dialog a poster opens. A series (episodes whose names carry a season, e.g. "T2 E5",
 * "S02E05", "Temporada 2", "2x05") shows its seasons as tabs over a pager with each season's
 * episodes; anything else shows its sources on one page, a single source as a play button.
 * NewsSeries129 keeps the focus on the tabs or the episodes; Back closes the dialog.
 */
public class VodDialog extends Dialog implements DialogInterface.OnKeyListener, DialogInterface.OnDismissListener, Runnable {
    static final Pattern SEASON = Pattern.compile(
            "(?i)(?:^|[^\\p{L}\\d])(?:(?:season|temporada|temp|s|t)\\.?\\s*(\\d{1,3})|(\\d{1,2})x\\d{1,3})");

    public final ViewPager2 pager;
    int attempts;

    public VodDialog(Activity activity, ChannelBean bean) {
        // the activity's MaterialComponents theme, which the season tabs need
        super(activity, R.style.AppTheme);
        setContentView(R.layout.dialog_vod_detail);
        String name = bean.getName() == null ? "" : bean.getName().getInit();
        Language.set((TextView) findViewById(R.id.channel_name), name);
        final Map<Integer, List<ChannelBean.SourcesBean>> seasons = seasons(bean.getSources());
        final List<Integer> numbers = new ArrayList<Integer>(seasons.keySet());
        pager = (ViewPager2) findViewById(R.id.view_pager);
        pager.setAdapter(new SeasonAdapter(new ArrayList<List<ChannelBean.SourcesBean>>(seasons.values()),
                bean.getChid(), name, activity, seasons.size() == 1));
        LeanbackTabLayout tabs = (LeanbackTabLayout) findViewById(R.id.seasons);
        if (seasons.size() > 1) {
            new TabLayoutMediator(tabs, pager, new TabLayoutMediator.TabConfigurationStrategy() {
                @Override
                public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                    tab.setText("T" + numbers.get(position));
                }
            }).attach();
            tabs.setupWithViewPager(pager);
        } else {
            tabs.setVisibility(View.GONE);
        }
        setOnKeyListener(this);
        setOnDismissListener(this);
    }

    /**
     * The sources by season in the order they come; a source without a season goes with the one
     * before it. Without any season all sources are one page (key 0).
     */
    static Map<Integer, List<ChannelBean.SourcesBean>> seasons(List<ChannelBean.SourcesBean> sources) {
        Map<Integer, List<ChannelBean.SourcesBean>> seasons = new LinkedHashMap<Integer, List<ChannelBean.SourcesBean>>();
        List<ChannelBean.SourcesBean> leading = new ArrayList<ChannelBean.SourcesBean>();
        List<ChannelBean.SourcesBean> current = leading;
        for (ChannelBean.SourcesBean source : sources == null ? Collections.<ChannelBean.SourcesBean>emptyList() : sources) {
            Integer season = season(source.getSubTitle());
            if (season != null) {
                current = seasons.get(season);
                if (current == null) {
                    // episodes before the first season belong to it
                    current = seasons.isEmpty() ? leading : new ArrayList<ChannelBean.SourcesBean>();
                    seasons.put(season, current);
                }
            }
            current.add(source);
        }
        if (seasons.isEmpty()) seasons.put(0, leading);
        return seasons;
    }

    static Integer season(String name) {
        if (name == null) return null;
        Matcher matcher = SEASON.matcher(name);
        if (!matcher.find()) return null;
        return Integer.valueOf(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
    }

    @Override
    public void show() {
        super.show();
        attempts = 0;
        getWindow().getDecorView().post(this);
    }

    /** Puts the focus on the season tabs (NewsSeries129) or on the one page's list. */
    @Override
    public void run() {
        if (!isShowing() || NewsSeries129.focus(this)) return;
        RecyclerView pages = pager.getChildAt(0) instanceof RecyclerView ? (RecyclerView) pager.getChildAt(0) : null;
        RecyclerView.ViewHolder page = pages == null ? null : pages.findViewHolderForAdapterPosition(pager.getCurrentItem());
        if (page != null && page.itemView.requestFocus()) return;
        if (++attempts < 30) getWindow().getDecorView().postDelayed(this, 100);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (NewsSeries129.key(dialog, event) || NewsBack170.key(dialog, event)) return true;
        // Back closes the dialog before the episode list takes it for the activity
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) dismiss();
            return true;
        }
        return false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        NewsSeries129.clear(this);
    }
}
