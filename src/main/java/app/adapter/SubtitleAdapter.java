/*
 * Lists the subtitle and audio tracks of a source, each with a name and a type icon, and styles
 * the item at currentPosition as focused when targetPosition is not negative. Binding the focused
 * item restarts a delayed message 271 on Spark.handler, sent after five seconds. Each row's click
 * goes to a SubtitleClickListener with its position and track.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mdprime.ottgold.R;
import com.tencent.mars.xlog.Log;

import java.util.List;

import org.welbenix.android.PrefKeys;
import org.welbenix.android.Spark;
import org.welbenix.android.beans.ChannelBean;

import ott.vlc.Language;
import ui.Preconditions;
import app.focus.Strings;

public class SubtitleAdapter extends BaseContextAdapter {
	public List<ChannelBean.SourcesBean.SubtitlesBean> subtitles;
	public Context context;
	public static final String TAG = Strings.decode("");

	public SubtitleAdapter(List<ChannelBean.SourcesBean.SubtitlesBean> subtitles, Context context) {
		super(context);
		this.context = context;
		this.subtitles = subtitles;
	}

	@Override
	public int getItemCount() {
		return subtitles.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		final SubtitleViewHolder holder = (SubtitleViewHolder) viewHolder;
		Log.i(TAG, "" + position + "" + currentPosition + "" + targetPosition);
		boolean focus = false;
		if(position == currentPosition && targetPosition >= 0)
			focus = true;
		// Selection follows currentPosition alone, while the focused colour below also needs a
		// non-negative targetPosition.
		holder.itemView.setSelected(position == currentPosition);
		ChannelBean.SourcesBean.SubtitlesBean subtitle = subtitles.get(position);
		// Codes missing from PrefKeys.languageNames are shown as the raw code.
		String s = PrefKeys.languageNames.get(subtitle.getCode());
		if (s == null) {
			s = subtitle.getCode();
		}
		Language.set(holder.nameView, s);
		// The first two tests use the same decode call. A match at position 0 gets the
		// subtitle_off icon and a match elsewhere gets the subtitle icon; a third string gives the
		// soundtrack icon, and any other type leaves the icon as it was.
		if (subtitle.getType().equals(Strings.decode("")) && position == 0) {
			holder.iconView.setImageResource(R.mipmap.subtitle_off);
		} else if (subtitle.getType().equals(Strings.decode(""))) {
			holder.iconView.setImageResource(R.mipmap.subtitle);
		} else if (subtitle.getType().equals(Strings.decode(""))) {
			holder.iconView.setImageResource(R.mipmap.soundtrack);
		}
		if (focus) {
			holder.nameView.setTextColor(0xFFffffff);
			// Removing before posting means the message is delivered only after 5000 ms with no
			// further focused bind.
			Spark.handler.removeMessages(271);
			Spark.handler.sendEmptyMessageDelayed(271, 5000);
		} else {
			holder.nameView.setTextColor(0xFF9B9B9B);
		}
		// Rebuilt on each bind so the listener carries this position and track.
		holder.itemView.setOnClickListener(new SubtitleClickListener(this, position, subtitle));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.subtitle_item, parent, false);
		return new SubtitleViewHolder(view);
	}

	public class SubtitleViewHolder extends RecyclerView.ViewHolder {
		public TextView nameView;
		public ImageView iconView;

		public SubtitleViewHolder(View itemView) {
			super(itemView);
			nameView = (TextView) itemView.findViewById(R.id.subtitle_name);
			iconView = itemView.findViewById(R.id.icon);
			Preconditions.apply(itemView, 3, 2);
		}
	}
}
