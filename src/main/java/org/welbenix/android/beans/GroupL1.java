package org.welbenix.android.beans;

import java.io.Serializable;
import java.util.HashSet;

/**
 * A top VOD category; groups holds the group_id of each GroupBeanModel it shows.
 */
public class GroupL1 implements Serializable {
    public int id;
    public int type;
    public String name;
    public HashSet<Integer> groups;
}
