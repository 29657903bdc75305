package app.adapter;

import android.content.Context;

import org.welbenix.android.PrefKeys;

/**
 * A remote-walked list (see BaseContextAdapter) of one kind of history entries.
 */
public abstract class BaseListAdapter extends BaseContextAdapter {

	public BaseListAdapter(Context context, PrefKeys.ListType listType) {
		super(context);
	}
}
