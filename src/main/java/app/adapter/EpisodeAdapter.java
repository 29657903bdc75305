/*
 * Shows a channel's episode sources as a list driven by a TV remote. The key listener set in
 * onAttachedToRecyclerView moves focusedPosition through moveFocus, by one for left and right and
 * by six for up and down, and turns select presses into clicks or long clicks on the focused
 * item's view. moveFocus rebinds the old and new items and scrolls to the new one.
 * onBindViewHolder styles each item from focusedPosition and targetPosition, and sizes a progress
 * bar from the saved playback history that matches channelId and the source id.
 */
package app.adapter;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mdprime.ottgold.R;
import com.tencent.mars.xlog.Log;

import java.util.Iterator;
import java.util.List;

import org.welbenix.android.beans.ChannelBean;
import org.welbenix.android.beans.HistoryBean;

import org.welbenix.android.AppConfig;
import util.BeanList;
import data.PlaybackState;
import ott.vlc.Language;
import ui.Preconditions;
import app.focus.Strings;

public class EpisodeAdapter extends RecyclerView.Adapter {
	static {
		Strings.decode("");
	}

	/**
	 * Backs every position; getItemCount is its size, and when it holds a single entry that entry
	 * is labelled with the Play string instead of its subtitle.
	 */
	public List<ChannelBean.SourcesBean> sources;
	public Context context;
	/**
	 * Compared with HistoryBean.chid to find each episode's saved history.
	 */
	public int channelId;
	/**
	 * Set on attach; moveFocus scrolls it, and the key listener looks up the focused view holder
	 * in it.
	 */
	public RecyclerView recyclerView;
	/**
	 * Adapter index of the selected item; only the key listener changes it, through moveFocus.
	 */
	public int focusedPosition = 0;
	/**
	 * 需要获得焦点的位置,值为-1时不会请求焦点
	 */
	public int targetPosition = -1;
	/**
	 * When false, up from the first six positions lets focus leave the list; when true such a
	 * press is consumed and focus stays where it is.
	 */
	public boolean focusFirst;
	public String title;
	/**
	 * Whether a long press of the select key was taken as a long click; its release then clicks nothing.
	 */
	public boolean longClicked;

	/**
	 * Starts with targetPosition at -1, so no item is drawn focused until a key moves focus.
	 */
	public EpisodeAdapter(List<ChannelBean.SourcesBean> sources, int channelId, String title, Context context) {
		this.context = context;
		this.sources = sources;
		this.title = title;
		this.channelId = channelId;
		this.focusFirst = false;
		targetPosition = focusFirst ? 0 : -1;
	}

	/**
	 * With focusFirst true, targetPosition starts at 0, so the item at focusedPosition (initially
	 * 0) is drawn focused on the first bind.
	 */
	public EpisodeAdapter(List<ChannelBean.SourcesBean> sources, int channelId, String title, Context context, boolean focusFirst) {
		this.context = context;
		this.sources = sources;
		this.title = title;
		this.channelId = channelId;
		this.focusFirst = focusFirst;
		targetPosition = focusFirst ? 0 : -1;
	}

	@Override
	public int getItemCount() {
		return sources.size();
	}

	@Override
	public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		this.recyclerView = recyclerView;

		// Remote keys reach the RecyclerView itself, not the item views; returning true consumes
		// an event, and false passes it on to other handlers.
		recyclerView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
				// Back is handled on the press; its release falls through and is not consumed.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
					Log.i(Strings.decode(""), Strings.decode(""));
					AppConfig.handleBack(context);
					return true;
				}
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					int flags = event.getFlags();
					if (isSelectKey(event)) {//长按进入
						// A held select key repeats its down event, and the repeat flagged as a
						// long press triggers a long click; longClicked keeps the result of
						// performLongClick.
						if ((flags & KeyEvent.FLAG_LONG_PRESS) == KeyEvent.FLAG_LONG_PRESS) {
							// findViewHolderForAdapterPosition returns null when the focused item
							// is not laid out, so each step of the lookup is checked before use.
							if (EpisodeAdapter.this.recyclerView != null && EpisodeAdapter.this.recyclerView.findViewHolderForAdapterPosition(focusedPosition) != null
									&& EpisodeAdapter.this.recyclerView.findViewHolderForAdapterPosition(focusedPosition).itemView != null)
								longClicked = EpisodeAdapter.this.recyclerView.findViewHolderForAdapterPosition(focusedPosition).itemView.performLongClick();
						} else {
							// Only the first down of a press resets longClicked, so later repeats
							// without the long-press flag do not clear it.
							if (event.getRepeatCount() == 0)
								longClicked = false;
							event.startTracking();//短按
						}
						return true;
					}
					if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						return moveFocus(EpisodeAdapter.this, layoutManager, 1);
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
						return moveFocus(EpisodeAdapter.this, layoutManager, -1);
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP){
						// Example: focusedPosition 3 gives a target of -3. The rebind of item 3
						// then draws it unfocused, while it stays selected, and returning false
						// lets the up key move focus out of the list.
						if (!focusFirst && focusedPosition - 6 < 0) {
							targetPosition = focusedPosition - 6;
							notifyItemChanged(focusedPosition);
							return false;
						}
						return moveFocus(EpisodeAdapter.this, layoutManager, -6);
					}else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
						return moveFocus(EpisodeAdapter.this, layoutManager, 6);
					}
				} else if (event.getAction() == KeyEvent.ACTION_UP) {//短按
					if (isSelectKey(event)) {
						// The release never carries FLAG_LONG_PRESS: the down that did says whether a long click was taken
						if (!longClicked) {
							// A short press clicks the focused item on release; after a long click
							// the release is not consumed and clicks nothing.
							if (EpisodeAdapter.this.recyclerView != null && EpisodeAdapter.this.recyclerView.findViewHolderForAdapterPosition(focusedPosition) != null
									&& EpisodeAdapter.this.recyclerView.findViewHolderForAdapterPosition(focusedPosition).itemView != null)
								EpisodeAdapter.this.recyclerView.findViewHolderForAdapterPosition(focusedPosition).itemView.performClick();
							return true;
						}
					}
				}
				return false;
			}
		});
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		EpisodeViewHolder holder = (EpisodeViewHolder) viewHolder;
		boolean focus = false;
		// An item is drawn focused only when it is the selected one and targetPosition is not
		// negative; it is marked selected in either case.
		if (position == focusedPosition && targetPosition >= 0)
			focus = true;
		holder.itemView.setSelected(position == focusedPosition);
		ChannelBean.SourcesBean source = sources.get(position);
		String episode = source.getSubTitle();
		if (getItemCount() == 1){
			episode = context.getString(R.string.Play);
		}
		final String url = source.getAddress();
		Language.set(holder.nameView, episode);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.dividerView.getLayoutParams();
		Strings.decode("");
		int width = layoutParams.width;
		// The source duration is scaled by 1000; a value of 0 here means the source gives none.
		int duration2 = (int) source.getDuration() * 1000;
		int channelId = this.channelId;
		String subId = "" + source.getId();
		Strings.decode("");
		// Look up the saved playback history of this episode
		BeanList<HistoryBean> historyList = PlaybackState.history;
		HistoryBean history = null;
		if (historyList != null) {
			// Only the first entry that matches both the channel and the episode id is used.
			Iterator iterator = PlaybackState.asList(historyList.toArray()).iterator();
			while (iterator.hasNext()) {
				HistoryBean item = (HistoryBean) iterator.next();
				if (item.chid == channelId && item.subId.equals(subId)) {
					Log.i(PlaybackState.TAG, Strings.decode("") + item.lastPosition);
					history = item;
					break;
				}
			}
		}
		int lastPosition = 0;
		if (history != null && history.lastPosition > 0) {
			lastPosition = history.lastPosition;
		}
		// The duration from history is used only when the source gives none.
		if (history != null && history.duration > 0 && duration2 == 0) {
			duration2 = history.duration;
		}
		int positionWidth = 0;
		// Example: lastPosition 30000, a divider width of 300 and a duration of 120000 give a bar
		// 75 wide; without history or without a duration the bar has width 0.
		if (lastPosition > 0 && duration2 > 0) {
			positionWidth = lastPosition * layoutParams.width / duration2;
		}
		// Each bind replaces the bar's params, so a recycled holder never keeps another episode's
		// width.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(positionWidth, layoutParams.height);
		holder.positionLayout.setLayoutParams(params);
		if (focus) {
			holder.nameView.setTextColor(0xFFffffff);
			holder.itemView.setBackgroundResource(R.mipmap.episode_focus);
		} else {
			holder.nameView.setTextColor(0x8FFFFFFF);
			holder.itemView.setBackgroundResource(R.mipmap.episode_unfocus);
		}
		// Rebuilt on each bind so the listener carries this position, url and source.
		holder.itemView.setOnClickListener(new EpisodeClickListener(this, position, url, source));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.vod_episode_item, parent, false);
		return new EpisodeViewHolder(view);
	}

	public static class EpisodeViewHolder extends RecyclerView.ViewHolder {
		public TextView nameView;
		public LinearLayout dividerView;
		public LinearLayout positionLayout;

		public EpisodeViewHolder(View itemView) {
			super(itemView);
			positionLayout = itemView.findViewById(R.id.position);
			dividerView = itemView.findViewById(R.id.episode_div);
			nameView = itemView.findViewById(R.id.episode_name);
			Preconditions.apply(itemView, 3, 2);
			Preconditions.apply(positionLayout, 3, 2);
		}
	}

	/**
	 * 检查是否是选择按键
	 */
	public static boolean isSelectKey(KeyEvent e) {
		return e.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || e.getKeyCode() == KeyEvent.KEYCODE_ENTER || e.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A;
	}

	/**
	 * 移动焦点
	 *
	 * @param offset 移动方向
	 */
	public static boolean moveFocus(EpisodeAdapter adapter, RecyclerView.LayoutManager layoutManager, int offset) {
		// targetPosition is stored before the range check, so a rejected move still leaves it set;
		// onBindViewHolder reads it to pick the focus style.
		adapter.targetPosition = adapter.focusedPosition + offset;
		// A move before the start is consumed and nothing moves.
		if (adapter.targetPosition < 0) {
			return true;
		} else if (adapter.targetPosition >= adapter.getItemCount()) {
			// A target exactly one past the end is consumed without moving. A target further past
			// returns false so the key goes on; for example, down from position 2 of 5 gives 8.
			if (adapter.targetPosition != adapter.getItemCount()) {
				return false;
			}
			return true;
		}
		// Both the old and the new position are rebound, so the old item loses the focused style
		// and the new one gains it.
		adapter.notifyItemChanged(adapter.focusedPosition);//焦点换成非焦点样式
		adapter.focusedPosition += offset;//更新选择位置
		adapter.notifyItemChanged(adapter.focusedPosition);//焦点换成焦点样式 触发绑定事件
		adapter.recyclerView.smoothScrollToPosition(adapter.focusedPosition);//聚焦列表到当前位置
		return true;
	}
}
