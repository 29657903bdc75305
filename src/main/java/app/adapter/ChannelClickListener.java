package app.adapter;

import android.view.View;

import org.welbenix.android.beans.ChannelBean;

import dialog.DialogHolder;
import dialog.VodDialog;

/**
 * A click on a poster: opens the title's dialog (seasons and episodes, or the film's play button)
 * and keeps it in DialogHolder, where other code finds, focuses or closes it.
 */
public class ChannelClickListener implements View.OnClickListener {
    public final ChannelAdapter adapter;
    public final ChannelBean bean;

    public ChannelClickListener(ChannelAdapter adapter, ChannelBean bean) {
        this.adapter = adapter;
        this.bean = bean;
    }

    @Override
    public void onClick(View view) {
        VodDialog dialog = new VodDialog(adapter.activity, bean);
        DialogHolder.holder.dialog = dialog;
        dialog.show();
    }
}
