/*
 * Lists viewing-history entries with their visit time and name, plus either the channel's current
 * program or the saved playback position with the episode subtitle. Focus and selection follow the
 * inherited currentPosition and targetPosition, and each row's click goes to a
 * HistoryClickListener holding that row's entry. Filtering is handed to HistoryFilter, which the
 * constructor runs once with a null constraint.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mdprime.ottgold.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.welbenix.android.PrefKeys;
import org.welbenix.android.beans.HistoryBean;

import data.ChannelRegistry;
import data.EpgHelper;
import ott.vlc.Language;
import ui.Preconditions;
import app.focus.Strings;

public class HistoryAdapter extends BaseListAdapter implements Filterable {
	public Context context;
	/**
	 * May be null, in which case getItemCount reports 0.
	 */
	public List<HistoryBean> history;
	public PrefKeys.ListType listType;
	static {
		Strings.decode("");
	}
	/**
	 * Formats each entry's visit date; one instance per adapter, used only while binding.
	 */
	public SimpleDateFormat dateFormat = new SimpleDateFormat(Strings.decode(""), Locale.getDefault());

	public HistoryAdapter(List<HistoryBean> history, PrefKeys.ListType listType, Context context) {
		super(context, listType);
		this.context = context;
		this.listType = listType;
		this.history = history;

		HistoryFilter filter = new HistoryFilter(this);
		// android.widget.Filter does its work off the calling thread, so any result it publishes
		// arrives after the constructor returns.
		filter.filter(null);
	}

	@Override
	public int getItemCount() {
		return history == null ? 0 : history.size();
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

		final HistoryViewHolder holder = (HistoryViewHolder) viewHolder;
		Strings.decode("");
		Strings.decode("");
		Strings.decode("");
		boolean focus = false;
		// The focused style needs both the current position and a non-negative targetPosition;
		// selection needs only the position.
		if (position == currentPosition && targetPosition >= 0)
			focus = true;
		holder.itemView.setSelected(position == currentPosition);
		final HistoryBean bean = history.get(position);

		Language.set(holder.timeView, dateFormat.format(bean.date));
		Language.set(holder.nameView, bean.name);
		// Channels show the current EPG program, other entries the last position
		if (bean.type == PrefKeys.ListType.CHANNEL && ChannelRegistry.channelsById != null
				&& ChannelRegistry.channelsById.get(bean.chid) != null) {
			int epgId = bean.chid;
			// A positive getEpgSameAs makes the row show the program guide under that other id.
			if (ChannelRegistry.channelsById.get(bean.chid).getEpgSameAs() > 0) {
				epgId = ChannelRegistry.channelsById.get(bean.chid).getEpgSameAs();
			}
			Language.set(holder.programView, EpgHelper.currentProgram(epgId));
		} else {
			// The saved position is formatted as if it were an epoch time, with an explicit time
			// zone instead of the device's, so the shown value does not shift with the local zone.
			SimpleDateFormat format = new SimpleDateFormat(Strings.decode(""), Locale.CHINESE);
			format.setTimeZone(TimeZone.getTimeZone(Strings.decode("")));
			Language.set(holder.programView, format.format((long) bean.lastPosition) + " " + bean.subTitle);
		}
		if (focus) {
			holder.nameView.setTextColor(0xFFffffff);
			holder.itemView.setBackgroundResource(R.drawable.history_focus_bg);
		} else {
			holder.nameView.setTextColor(0xAFFFFFFF);
			holder.itemView.setBackgroundResource(R.drawable.history_unfocus_bg);
		}
		// Rebuilt on each bind so the listener holds this row's entry.
		holder.itemView.setOnClickListener(new HistoryClickListener(HistoryAdapter.this, bean));
	}

	@Override
	public Filter getFilter() {
		// Each call returns a new filter bound to this adapter.
		return new HistoryFilter(HistoryAdapter.this);
	}

	@Override
	public RecyclerView.ViewHolder
	onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.history_item, parent, false);
		return new HistoryViewHolder(view);
	}

	public class HistoryViewHolder extends RecyclerView.ViewHolder {
		public TextView timeView, nameView, programView;

		public HistoryViewHolder(final View itemView) {
			super(itemView);
			nameView = (TextView) itemView.findViewById(R.id.history_name);
			programView = (TextView) itemView.findViewById(R.id.program_now);
			timeView = (TextView) itemView.findViewById(R.id.visit_at);
			Preconditions.apply(itemView, 3, 3);
		}
	}
}
