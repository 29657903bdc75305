package app.adapter;

/**
 * A click on a category of the vertical VOD menu: as GroupClickListener.
 */
public class GroupL1ClickListener extends GroupClickListener {

    public GroupL1ClickListener(GroupL1Adapter adapter) {
        super(adapter);
    }
}
