package data;

import org.welbenix.android.beans.ChannelBean;
import org.welbenix.android.beans.EpgBeans;
import org.welbenix.android.beans.Group;
import org.welbenix.android.beans.HistoryBean;

import java.util.Arrays;
import java.util.List;

import util.BeanList;

/**
 * Watch history and the cached lists kept in Spark.cacheStore under keyChannels/keyGroups/keyEpg.
 * epgCache holds the EPG of the last 100 channels loaded by EpgHelper.
 */
public class PlaybackState {
    public static final String TAG = "PlaybackState";

    public static final String keyChannels = "channel_cache";
    public static final String keyGroups = "group_cache";
    public static final String keyEpg = "epg_cache";

    public static BeanList<HistoryBean> history;
    public static BeanList<ChannelBean> channelCache = new BeanList<>(20);
    public static BeanList<Group> groupCache = new BeanList<>(50);
    public static BeanList<EpgBeans> epgCache = new BeanList<>(100);

    /**
     * A list over a snapshot array (e.g. history.toArray()), so it can be walked while the list
     * itself changes.
     */
    public static List<Object> asList(Object[] items) {
        return Arrays.asList(items);
    }
}
