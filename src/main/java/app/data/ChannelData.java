package app.data;

import android.util.SparseArray;

import org.welbenix.android.beans.ChannelBean;
import org.welbenix.android.beans.Group;
import org.welbenix.android.beans.GroupBeanModel;
import org.welbenix.android.beans.GroupL1;

import java.util.List;

/**
 * The VOD catalogue of the signed-in account: top categories (groupsL1), folders by id (groups,
 * favourites -5) and the provider's groups with their folders (groupModels). Null until loaded.
 */
public class ChannelData {
    public static SparseArray<Group> groups;
    public static SparseArray<GroupL1> groupsL1;
    public static List<GroupBeanModel> groupModels;

    /**
     * The folder with the given id, or null.
     */
    public static ChannelBean.TagsBean findTag(int id) {
        List<GroupBeanModel> models = groupModels;
        if (models == null) {
            return null;
        }
        for (GroupBeanModel model : models) {
            if (model == null || model.items == null) {
                continue;
            }
            for (ChannelBean.TagsBean tag : model.items) {
                if (tag != null && tag.getId() == id) {
                    return tag;
                }
            }
        }
        return null;
    }

    public static void clear() {
        groups = null;
        groupsL1 = null;
        groupModels = null;
    }
}
