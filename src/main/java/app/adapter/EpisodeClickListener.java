package app.adapter;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import org.welbenix.android.PrefKeys;
import org.welbenix.android.Spark;
import org.welbenix.android.beans.ChannelBean;

import dialog.DialogHolder;

/**
 * Plays an episode (or a film's source): the built-in player's play request (playerHandler, 80)
 * with the title, the episode, its address and its tracks. The title's dialog closes so the player shows.
 */
public class EpisodeClickListener implements View.OnClickListener {
	public final EpisodeAdapter adapter;
	public final int position;
	public final String url;
	public final ChannelBean.SourcesBean source;

	public EpisodeClickListener(EpisodeAdapter adapter, int position, String url, ChannelBean.SourcesBean source) {
		this.adapter = adapter;
		this.position = position;
		this.url = url;
		this.source = source;
	}

	@Override
	public void onClick(View view) {
		adapter.focusedPosition = position;
		Bundle data = new Bundle();
		data.putInt("chid", adapter.channelId);
		data.putString("name", adapter.title);
		data.putString("subId", "" + source.getId());
		data.putString("subTitle", source.getSubTitle());
		data.putString("url", url);
		data.putString("type", PrefKeys.SourceType.VOD.name());
		data.putString("menuType", PrefKeys.ListType.VOD.name());
		if (source.getSubtitles() != null) data.putSerializable("subtitles", new java.util.ArrayList<>(source.getSubtitles()));
		Message message = Message.obtain();
		message.what = 80;
		message.setData(data);
		Spark.playerHandler.sendMessage(message);
		Dialog dialog = DialogHolder.holder.dialog;
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
	}
}
