package org.welbenix.android.beans;

import java.io.Serializable;
import java.util.List;

/**
 * A VOD group as the provider sends it: {group_id, group_name, restrictedAccess, items:[TagsBean]}.
 */
public class GroupBeanModel implements Serializable {
    public int group_id;
    public String group_name;
    public boolean restrictedAccess;
    public List<ChannelBean.TagsBean> items;
}
