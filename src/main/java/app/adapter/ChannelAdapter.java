package app.adapter;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.mdprime.ottgold.R;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.welbenix.android.beans.ChannelBean;

import ott.vlc.Art139;
import ott.vlc.Cinema139;
import ott.vlc.Language;

/**
 * The VOD poster grid of one folder. Built from the folder's titles, or from the provider's answer
 * (a JSON array of titles), which loadTask parses off the main thread. The search folder (-20)
 * shows only the titles whose name holds the text of the search field. A click opens the title
 * (ChannelClickListener).
 */
public class ChannelAdapter extends RecyclerView.Adapter {
    public List<ChannelBean> channels;
    public AsyncTask<String, Void, List<ChannelBean>> loadTask;
    final Activity activity;
    final int groupId;
    /** The position of the focused poster (CinemaSwap4 reads it as d). */
    public int d = 0;

    List<ChannelBean> all;

    public ChannelAdapter(List<ChannelBean> channels, Activity activity, int groupId) {
        this.activity = activity;
        this.groupId = groupId;
        all = channels;
        this.channels = filter(channels);
    }

    public ChannelAdapter(String json, Activity activity, int groupId) {
        this.activity = activity;
        this.groupId = groupId;
        this.channels = new ArrayList<ChannelBean>();
        loadTask = new AsyncTask<String, Void, List<ChannelBean>>() {
            @Override
            protected List<ChannelBean> doInBackground(String... body) {
                try {
                    return JSON.parseArray(body[0], ChannelBean.class);
                } catch (RuntimeException e) {
                    // an answer that is not a list of titles shows an empty folder
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<ChannelBean> result) {
                all = result == null ? new ArrayList<ChannelBean>() : result;
                ChannelAdapter.this.channels = filter(all);
                notifyDataSetChanged();
            }
        };
        loadTask.execute(json);
    }

    /** The titles of the search folder that match the search field; any other folder shows all. */
    List<ChannelBean> filter(List<ChannelBean> titles) {
        View field = activity == null ? null : activity.findViewById(R.id.searchET);
        if (groupId != -20 || !(field instanceof TextView)) return titles;
        return filter(titles, ((TextView) field).getText().toString());
    }

    /** The search folder shows the titles whose name holds text, ignoring case and accents. */
    public void search(String text) {
        // another folder, or the search folder still loading (it reads the field when done)
        if (groupId != -20 || all == null) return;
        channels = filter(all, text);
        d = 0;
        notifyDataSetChanged();
    }

    static List<ChannelBean> filter(List<ChannelBean> titles, String text) {
        String wanted = plain(text);
        List<ChannelBean> found = new ArrayList<ChannelBean>();
        for (ChannelBean bean : titles) {
            if (bean.getName() != null && plain(bean.getName().getInit()).contains(wanted)) found.add(bean);
        }
        return found;
    }

    static String plain(String text) {
        return Normalizer.normalize(text == null ? "" : text.trim(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final ChannelViewHolder holder = (ChannelViewHolder) viewHolder;
        ChannelBean bean = channels.get(position);
        Language.set(holder.nameView, bean.getName() == null ? "" : bean.getName().getInit());
        holder.posterView.setImageDrawable(null);
        Art139.load(activity, Cinema139.poster(bean), holder.posterView);
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && holder.getAdapterPosition() != RecyclerView.NO_POSITION) d = holder.getAdapterPosition();
            }
        });
        holder.itemView.setOnClickListener(new ChannelClickListener(this, bean));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.vod_channel_item, parent, false);
        return new ChannelViewHolder(view);
    }

    public static class ChannelViewHolder extends RecyclerView.ViewHolder {
        public ImageView posterView;
        public TextView nameView;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            posterView = (ImageView) itemView.findViewById(R.id.channel_logo);
            nameView = (TextView) itemView.findViewById(R.id.channel_name);
        }
    }
}
