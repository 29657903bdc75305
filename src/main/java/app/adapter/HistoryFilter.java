package app.adapter;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.welbenix.android.beans.HistoryBean;

/**
 * Filters the history the adapter holds by name. A null or empty constraint keeps the whole list
 * (the same list object, so entries added to it later still show).
 */
public class HistoryFilter extends Filter {
	public final HistoryAdapter adapter;
	public final List<HistoryBean> source;

	public HistoryFilter(HistoryAdapter adapter) {
		this.adapter = adapter;
		this.source = adapter.history;
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		FilterResults results = new FilterResults();
		List<HistoryBean> list = source;
		if (source != null && constraint != null && constraint.length() > 0) {
			String wanted = constraint.toString().toLowerCase(Locale.getDefault());
			list = new ArrayList<HistoryBean>();
			for (Object item : source.toArray()) {
				HistoryBean bean = (HistoryBean) item;
				if (bean.name != null && bean.name.toLowerCase(Locale.getDefault()).contains(wanted)) {
					list.add(bean);
				}
			}
		}
		results.values = list;
		results.count = list == null ? 0 : list.size();
		return results;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void publishResults(CharSequence constraint, FilterResults results) {
		adapter.history = (List<HistoryBean>) results.values;
		adapter.notifyDataSetChanged();
	}
}
