package data;

import android.content.Context;

import com.mdprime.ottgold.R;

import org.welbenix.android.SpkApplication;
import org.welbenix.android.beans.ChannelBean;
import org.welbenix.android.beans.Group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The live channel lists of the signed-in account: groups by id (favourites are group -5), all
 * channels, channels by chid, the favourite chids and the chids with playback (timeshift).
 * Favourite chids are kept as strings and stored in the "bsprefer" prefs under
 * SP_FAV_LIVE_CHANNEL, where the add-on reads them too.
 */
public class ChannelRegistry {
    public static final String PREFS = "bsprefer";
    public static final String FAVORITES_KEY = "SP_FAV_LIVE_CHANNEL";

    /** Null until the lists are loaded. */
    public static HashMap<Integer, Group> groups;
    public static List<ChannelBean> channels;
    public static HashMap<Integer, ChannelBean> channelsById;
    public static Set<String> favoriteIds = new HashSet<>();
    public static Set<String> playbackChids = new HashSet<>();

    /**
     * Stores favoriteIds and rebuilds the favourites group -5 from them: channels still saved keep
     * their order, newly saved ones are appended. The group is created when missing.
     */
    public static void save() {
        Set<String> ids = new HashSet<>(favoriteIds);
        Context context = SpkApplication.getInstance();
        if (context != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(FAVORITES_KEY, ids).apply();
        }
        if (groups == null) {
            return;
        }
        Group favorites = groups.get(-5);
        if (favorites == null) {
            favorites = new Group();
            favorites.id = -5;
            favorites.type = -5;
            favorites.name = context != null ? context.getString(R.string.Favorites_live) : "";
            groups.put(-5, favorites);
        }
        List<ChannelBean> list = new ArrayList<>();
        if (favorites.channnels != null) {
            for (ChannelBean channel : favorites.channnels) {
                if (channel != null && ids.remove("" + channel.getChid())) {
                    list.add(channel);
                }
            }
        }
        if (channelsById != null) {
            for (String id : ids) {
                try {
                    ChannelBean channel = channelsById.get(Integer.parseInt(id));
                    if (channel != null) {
                        list.add(channel);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        favorites.channnels = list;
    }

    /**
     * Drops the loaded lists; the favourite chids stay, as they are the user's saved choice.
     */
    public static void clear() {
        groups = null;
        channels = null;
        channelsById = null;
        playbackChids = new HashSet<>();
    }
}
