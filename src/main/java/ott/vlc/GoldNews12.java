/*
 * Opens a channel item from a News112 page by building a one-row ChannelAdapter for it and
 * clicking that row, so the adapter's own handler shows its dialog through DialogHolder. When that
 * dialog is showing, an instance of this class becomes its dismiss listener. It is also posted to
 * the dialog's decor view to move focus onto a clickable option, retrying until one takes focus.
 * On dismiss it clears NewsSeries129 state for the dialog, resets the page's starting flag and
 * returns focus to the view focused before opening.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ChannelAdapter;
import app.adapter.EpisodeAdapter;

import dialog.DialogHolder;

import java.util.Collections;

import org.welbenix.android.beans.ChannelBean;

/** Opens a News channel through the channel adapter's click handler and moves focus into the dialog it shows. */
public final class GoldNews12 implements Runnable, DialogInterface.OnDismissListener {
    final News112.Page page;
    final Dialog dialog;
    final View origin;
    /**
     * Focus passes run has made so far; at most 50 passes, 100 ms apart.
     */
    int attempts;

    GoldNews12(News112.Page page, Dialog dialog, View origin) {
        this.page = page;
        this.dialog = dialog;
        this.origin = origin;
    }

    public static boolean open(News112.Page page, Object item) {
        // The dialog held before the click; any different one left afterwards came from this
        // attempt and is dismissed on failure.
        Dialog before = DialogHolder.holder.dialog;
        try {
            if (!(item instanceof ChannelBean)) return false;
            ChannelBean bean = (ChannelBean) item;
            Next134.remember(bean);
            // Only level-0 channels that have a name and at least one source are opened here.
            if (bean.getLevel() > 0
                    || bean.getSources() == null || bean.getSources().isEmpty() || bean.getName() == null)
                return false;
            // Gives the bean an empty logo and image when they are absent, so binding finds both
            // present.
            ChannelBean.LogoBean logo = bean.getLogo();
            if (logo == null) {
                logo = new ChannelBean.LogoBean();
                bean.setLogo(logo);
            }
            if (logo.getImage() == null) logo.setImage(new ChannelBean.LogoBean.ImageBean());

            Activity activity = page.activity;
            View origin = activity.getCurrentFocus();
            ChannelAdapter adapter = new ChannelAdapter(
                    Collections.singletonList(bean), activity, -10);
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
            adapter.onBindViewHolder(holder, 0);
            if (holder.itemView.performClick()) {
                Dialog dialog = DialogHolder.holder.dialog;
                if (dialog == null) return false;
                if (dialog.isShowing()) {
                    GoldNews12 focus = new GoldNews12(page, dialog, origin);
                    dialog.setOnDismissListener(focus);
                    NewsBack170.bind(page, dialog, origin);
                    dialog.getWindow().getDecorView().post(focus);
                    return true;
                }
            }
        } catch (Exception e) {
            // falls through to close a dialog that was left half-opened
        }
        Dialog after = DialogHolder.holder.dialog;
        if (after != null && after != before) after.dismiss();
        return false;
    }

    @Override public void onDismiss(DialogInterface dialog) {
        NewsSeries129.clear(this.dialog);
        page.starting = false;
        if (page.current() && origin != null && origin.isShown()) origin.requestFocus();
        NewsBack170.closed(page, this.dialog, this.origin);
    }
    @Override public void run() {
        // A true result from NewsSeries129.focus ends the pass.
        if (NewsSeries129.focus(dialog)) return;
        if (!dialog.isShowing()) return;
        View focus = dialog.getCurrentFocus();
        // A visible, enabled, clickable view that already has focus needs no change.
        if (focus != null && focus.isShown() && focus.isEnabled() && focus.hasOnClickListeners()) return;
        View root = dialog.getWindow().getDecorView();
        if (focus(root)) return;
        // Example: if nothing focusable ever appears, 49 retries follow the first pass (about 4.9
        // s) before the status text tells the user to go back.
        if (++attempts < 50) root.postDelayed(this, 100);
        else page.status.setText(
                "No se pudo enfocar una opción de la ficha. Pulsa Atrás para volver a Novedades.");
    }

    static boolean focus(View view) {
        if (view == null || !view.isShown() || !view.isEnabled()) return false;
        // An episode list takes focus as one view with its rows blocked, rather than being
        // descended into.
        if (view instanceof RecyclerView
                && ((RecyclerView) view).getAdapter() instanceof EpisodeAdapter) {
            RecyclerView recycler = (RecyclerView) view;
            recycler.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            recycler.setFocusable(true);
            recycler.setFocusableInTouchMode(true);
            return recycler.requestFocus();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            // Depth-first: the first descendant that accepts focus wins, and only then is the
            // group itself tried as a clickable view.
            for (int i = 0; i < group.getChildCount(); i++)
                if (focus(group.getChildAt(i))) return true;
        }
        if (view.hasOnClickListeners()) {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            return view.requestFocus();
        }
        return false;
    }
}
