package app.menu;

import java.util.Comparator;

import org.welbenix.android.beans.ChannelBean;

/**
 * Order of the live channel search results: numbered channels first by their number, then by
 * name (compared as the search compares names: lower case, accents folded).
 */
public class ChannelComparator implements Comparator<ChannelBean> {
    public final LiveMenuFragment fragment;

    public ChannelComparator(LiveMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int compare(ChannelBean first, ChannelBean second) {
        int a = first.getSid() > 0 ? first.getSid() : Integer.MAX_VALUE;
        int b = second.getSid() > 0 ? second.getSid() : Integer.MAX_VALUE;
        if (a != b) return a < b ? -1 : 1;
        return LiveMenuFragment.channelSearchKey(first.getName().getInit())
                .compareTo(LiveMenuFragment.channelSearchKey(second.getName().getInit()));
    }
}
