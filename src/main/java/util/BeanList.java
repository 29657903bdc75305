package util;

import java.util.ArrayList;

/**
 * A list of beans that holds at most capacity entries: adding past it drops the oldest. It is
 * kept in the app's cache store, so it is serializable.
 */
public class BeanList<T> extends ArrayList<T> {
    private static final long serialVersionUID = 1L;

    public final int capacity;

    public BeanList(int capacity) {
        super();
        this.capacity = capacity;
    }

    @Override
    public boolean add(T item) {
        super.add(item);
        while (size() > capacity) {
            remove(0);
        }
        return true;
    }
}
