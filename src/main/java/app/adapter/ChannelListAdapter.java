/*
 * Fills a ListView with channel rows, each showing a name, the current programme, a playing marker
 * and a time-shift marker. Sort mode -3 sorts the given list by name and shows names without their
 * channel number. The playing marker compares each row's chid with the static playingChid, and the
 * time-shift marker checks the chid against ChannelRegistry.playbackChids. Row views are reused
 * through convertView, so every visibility is set again on each call.
 */
package app.adapter;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mdprime.ottgold.R;
import com.tencent.mars.xlog.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.welbenix.android.AppConfig;
import org.welbenix.android.beans.ChannelBean;

import ott.vlc.ChannelPanel;
import ott.vlc.Language;

import app.focus.Strings;
import app.menu.LiveMenuFragment;
import data.ChannelRegistry;
import data.EpgHelper;
import ui.Preconditions;

public class ChannelListAdapter extends BaseAdapter {

    public Context context;
    public List<ChannelBean> channels;

    /**
     * Static, so one value is shared by all instances. Every row compares its chid with it to show
     * or hide the playing marker.
     */
    public static int playingChid;
    public int sortMode;

    /**
     * Returns false so the touch is not consumed and the row's normal click and focus handling
     * still run. Before that it sets LiveMenuFragment.epgSwitchPending.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            String tag = Strings.text("");
            String message = Strings.text("") + view.getId();
            boolean logEnabled = AppConfig.logEnabled;
            Log.i(tag, message);
            LiveMenuFragment.epgSwitchPending = true;
            return false;
        }
    };

    public ChannelListAdapter(int sortMode, List<ChannelBean> isPlay, Context context, ListView listView) {
        this.sortMode = sortMode;
        this.channels = isPlay;
        // The sort works on the caller's own list, because channels refers to the same object, so
        // the caller sees the new order too. Names are compared with String.compareTo, which is
        // case-sensitive and goes by character order.
        if (sortMode == -3) {
            String tag = Strings.text("");
            String message = Strings.text("") + channels.size();
            boolean logEnabled = AppConfig.logEnabled;
            Log.i(tag, message);
            Collections.sort(channels, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    ChannelBean m1 = (ChannelBean) o1;
                    ChannelBean m2 = (ChannelBean) o2;
                    return m1.getName().getInit().compareTo(m2.getName().getInit());
                }
            });
        }

        List<ChannelBean> vod = new ArrayList<>();
        this.context = context;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // The logo visibility and applyScale are applied only when a row is inflated. Recycled
        // rows keep what was set when they were created.
        if (view == null) {
            view = View.inflate(parent.getContext(), R.layout.channel_item, null);
            if (org.welbenix.android.AppConfig.showLogo) {
                view.findViewById(R.id.channel_logo).setVisibility(View.VISIBLE);
            }

            Preconditions.applyScale(view, 3, 3);
        }

        ChannelPanel.bindRow(view, channels.get(position));
        TextView name = (TextView) view.findViewById(R.id.channel_name);
        String title = channels.get(position).getName().getInit();
        // A channel with a sid above 0 in a numbered mode shows the sid, then a separator text,
        // then the name. For example, sid 5 and name "News" give "5", the separator and "News".
        // Sort mode -3 or sid <= 0 shows the name alone.
        if (sortMode == -3 || channels.get(position).getSid() <= 0) {
            Language.set(name, title);
        } else {
            Language.set(name, channels.get(position).getSid() + Strings.text("") + title);
        }

        TextView programName = (TextView) view.findViewById(R.id.program_item);
        // A channel with epgSameAs > 0 takes its programme guide from that other id. For example,
        // chid 7 with epgSameAs 12 looks up the programme for 12, while epgSameAs 0 falls back to
        // 7.
        int epgId = channels.get(position).getEpgSameAs() > 0 ? channels.get(position).getEpgSameAs() : channels.get(position).getChid();
        String programValue = EpgHelper.programName(epgId);
        // GONE rather than INVISIBLE, so a row with no current programme takes no space for the
        // empty line.
        if (programValue.equals("")) {
            programName.setVisibility(View.GONE);
        } else {
            programName.setVisibility(View.VISIBLE);
            Language.set(programName, programValue);
        }

        // The row carries its ChannelBean, so listeners can get the channel back from the view
        // alone.
        view.setTag(channels.get(position));
        if (AppConfig.touchEnabled) {
            view.setOnTouchListener(touchListener);
        }
        ImageView playIndex = (ImageView) view.findViewById(R.id.channel_started);
        ImageView timeShift = (ImageView) view.findViewById(R.id.channel_type_icon);
        if (channels.get(position).getChid() == playingChid) {
            playIndex.setVisibility(View.VISIBLE);
        } else {
            playIndex.setVisibility(View.GONE);
        }
        // playbackChids holds chids as strings, so the int chid is turned into a string before the
        // lookup.
        if (ChannelRegistry.playbackChids.contains("" + channels.get(position).getChid())) {
            timeShift.setVisibility(View.VISIBLE);
        } else {
            timeShift.setVisibility(View.GONE);
        }
        return view;
    }
}
