/*
 * Adds the favourites group (id -5) to the VOD menu and lists it under every top-level group that
 * has a group list, both only when the shared channel data already holds that group.
 */
package ott.vlc;

import android.util.SparseArray;

import org.welbenix.android.beans.Group;
import org.welbenix.android.beans.GroupL1;

import app.data.ChannelData;

// VOD muestra el grupo de favoritos (id -5).
public final class VodFavorites126 {
public static void menu(SparseArray dst) {
SparseArray<Group> groups = ChannelData.groups;
if (dst == null || groups == null) return;
Object v = groups.get(-5);
if (v != null) dst.put(-5, v);
}

public static void ensure() {
SparseArray<GroupL1> study = ChannelData.groupsL1;
SparseArray<Group> groups = ChannelData.groups;
if (study == null || groups == null
		|| groups.get(-5) == null) return;
for (int i = 0; i < study.size(); i++) {
Object level = study.valueAt(i);
if (level instanceof GroupL1) {
GroupL1 group = (GroupL1) level;
// There is no check for an existing -5 entry, so each call appends one more.
if (group.groups != null) group.groups.add(Integer.valueOf(-5));
}
}
}
}
