package org.welbenix.android.beans;

import java.io.Serializable;
import java.util.List;

/**
 * A channel group: a live group (keyed by id in ChannelRegistry.groups; type -5 favourites,
 * -4/104 playback, -3 all) or a VOD folder. The channel list field is spelt channnels, as its
 * callers read it.
 */
public class Group implements Serializable {
    public int id;
    public int type;
    public String name;
    public String url;
    public boolean restrictedAccess;
    public List<ChannelBean> channnels;
}
