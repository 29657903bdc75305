package app.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.welbenix.android.beans.ChannelBean;

/**
 * The pages of a title's dialog (ViewPager2): one page per season, each the season's episodes
 * in rows of six (EpisodeAdapter). The episode list keeps the focus itself, so its rows take none.
 */
public class SeasonAdapter extends RecyclerView.Adapter {
    public final List<List<ChannelBean.SourcesBean>> seasons;
    public final int channelId;
    public final String title;
    public final Context context;
    public final boolean focusFirst;

    public SeasonAdapter(List<List<ChannelBean.SourcesBean>> seasons, int channelId, String title, Context context, boolean focusFirst) {
        this.seasons = seasons;
        this.channelId = channelId;
        this.title = title;
        this.context = context;
        this.focusFirst = focusFirst;
    }

    @Override
    public int getItemCount() {
        return seasons.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView list = new RecyclerView(context);
        // ViewPager2 pages must fill the pager
        list.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        list.setLayoutManager(new GridLayoutManager(context, 6));
        list.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        list.setFocusable(true);
        return new RecyclerView.ViewHolder(list) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((RecyclerView) holder.itemView).setAdapter(new EpisodeAdapter(seasons.get(position), channelId, title, context, focusFirst));
    }
}
