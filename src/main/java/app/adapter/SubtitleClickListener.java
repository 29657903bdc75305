package app.adapter;

import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;

import org.welbenix.android.Spark;
import org.welbenix.android.beans.ChannelBean;

/**
 * Picks a track in the tracks panel of the built-in player. As SubtitleAdapter draws the list, it
 * opens with the subtitle type's "off" entry, so the first entry's type is the subtitle type and
 * any other type is a soundtrack. The choice is applied to ExoPlayer (engine J1 != 0) by language;
 * Android's VideoView has no track choice.
 */
public class SubtitleClickListener implements View.OnClickListener {
	public final SubtitleAdapter adapter;
	public final int position;
	public final ChannelBean.SourcesBean.SubtitlesBean subtitle;

	public SubtitleClickListener(SubtitleAdapter adapter, int position, ChannelBean.SourcesBean.SubtitlesBean subtitle) {
		this.adapter = adapter;
		this.position = position;
		this.subtitle = subtitle;
	}

	@Override
	public void onClick(View view) {
		adapter.notifyItemChanged(adapter.currentPosition);
		adapter.currentPosition = position;
		adapter.notifyItemChanged(position);
		if (Spark.J1 == 0 || Spark.H1 == null) return;
		boolean text = subtitle.getType().equals(adapter.subtitles.get(0).getType());
		TrackSelectionParameters.Builder builder = Spark.H1.getTrackSelectionParameters().buildUpon();
		if (!text) {
			builder.setPreferredAudioLanguage(subtitle.getCode());
		} else if (position == 0) {
			builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
		} else {
			builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).setPreferredTextLanguage(subtitle.getCode());
		}
		Spark.H1.setTrackSelectionParameters(builder.build());
	}
}
