package org.welbenix.android.beans;

import org.welbenix.android.PrefKeys;

import java.io.Serializable;

/**
 * One watched item: a live channel or a VOD episode (subId, subTitle) with its last position and
 * duration in ms.
 */
public class HistoryBean implements Serializable {
    /** Visit time, ms. */
    public long date;
    public String name;
    public PrefKeys.ListType type;
    public int chid;
    public int lastPosition;
    public int duration;
    public String subId;
    public String subTitle;
    public String address;
}
