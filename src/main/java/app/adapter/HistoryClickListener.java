/*
 * Packs a clicked history entry into the Bundle keys the player reads (chid, name, subId,
 * subTitle, url, type and menuType) and posts them as message 80. Nothing is checked after the
 * send.
 */
package app.adapter;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import org.welbenix.android.PrefKeys;
import org.welbenix.android.Spark;
import org.welbenix.android.beans.HistoryBean;

/**
 * Plays a history entry again: the built-in player's play request (playerHandler, 80) with the
 * entry's channel, episode and address.
 */
public class HistoryClickListener implements View.OnClickListener {
	public final HistoryAdapter adapter;
	public final HistoryBean bean;

	public HistoryClickListener(HistoryAdapter adapter, HistoryBean bean) {
		this.adapter = adapter;
		this.bean = bean;
	}

	@Override
	public void onClick(View view) {
		Bundle data = new Bundle();
		data.putInt("chid", bean.chid);
		data.putString("name", bean.name);
		data.putString("subId", bean.subId);
		data.putString("subTitle", bean.subTitle);
		data.putString("url", bean.address);
		// Entries from the channel list play as live sources, and every other list type plays as
		// VOD.
		data.putString("type", (bean.type == PrefKeys.ListType.CHANNEL ? PrefKeys.SourceType.LIVE : PrefKeys.SourceType.VOD).name());
		// menuType names the list the entry was clicked in, taken from the adapter rather than
		// from the entry.
		data.putString("menuType", adapter.listType.name());
		Message message = Message.obtain();
		message.what = 80;
		message.setData(data);
		Spark.playerHandler.sendMessage(message);
	}
}
