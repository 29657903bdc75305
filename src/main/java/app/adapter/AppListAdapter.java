/*
 * Binds each installed-app entry to a RecyclerView item that shows its label and icon, with a
 * frame around the icon of the focused row. The item count comes from the public apps list, which
 * may be null. Focus comes from focusedPosition and focusState, which live in SelectableAdapter,
 * and each bind reads both. Icons are loaded on first bind and kept in the AppInfo, so later binds
 * reuse them. Each bind also attaches a fresh AppClickListener tied to that row's AppInfo.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mdprime.ottgold.R;
import com.tencent.mars.xlog.Log;

import java.util.ArrayList;

import org.welbenix.android.PrefKeys;

import ott.vlc.Language;

import app.focus.Strings;
import apps.AppInfo;
import org.welbenix.android.AppConfig;
import ui.Preconditions;

public class AppListAdapter extends SelectableAdapter {
    public static final String TAG = Strings.text("");

    public ArrayList<AppInfo> apps;
    public Context context;

    public AppListAdapter(Context context) {
        super(context, PrefKeys.FocusTarget.appList);
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // Before apps is assigned the list shows no rows, instead of failing on a null list.
        return apps == null ? 0 : apps.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        AppViewHolder holder = (AppViewHolder) viewHolder;
        StringBuilder builder = new StringBuilder();
        builder.append("").append(i).append("");
        builder.append(focusedPosition).append("");
        String message = builder.append(focusState).toString();
        boolean logEnabled = AppConfig.logEnabled;
        Log.i(TAG, message);

        boolean focused = i == focusedPosition;
        // The frame needs both this row to be focused and focusState >= 0. A focused row with
        // negative focusState is still marked selected but gets no frame.
        boolean frameVisible = focused && focusState >= 0;

        holder.itemView.setSelected(focused);
        AppInfo appInfo = apps.get(i);
        Language.set(holder.name, appInfo.label);
        // Load the real icon while the app's file exists, else show the default one
        Drawable icon = appInfo.icon;
        // A loaded icon is stored in appInfo.icon, so later binds skip the PackageManager call.
        // The default icon is never stored, so a missing file is checked again on every bind until
        // it exists.
        if (icon == null) {
            if (appInfo.sourceFile.exists()) {
                icon = appInfo.itemInfo.loadIcon(appInfo.context.getPackageManager());
                appInfo.icon = icon;
            } else {
                appInfo.iconValid = false;
                icon = appInfo.context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
            }
        } else if (!appInfo.iconValid) {
            if (appInfo.sourceFile.exists()) {
                appInfo.iconValid = true;
                icon = appInfo.itemInfo.loadIcon(appInfo.context.getPackageManager());
                appInfo.icon = icon;
            } else {
                icon = appInfo.context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
            }
        }
        holder.icon.setImageDrawable(icon);
        if (frameVisible) {
            holder.icon.setBackgroundResource(R.mipmap.apps_frame);
        } else {
            // Holders are recycled, so a frame left by a row that was focused before must be
            // cleared here.
            holder.icon.setBackgroundResource(0);
        }

        // A new listener is created on every bind so that a recycled view never keeps the AppInfo
        // of the row it showed before.
        holder.itemView.setOnClickListener(new AppClickListener(this, appInfo));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.app_item, parent, false);
        return new AppViewHolder(view);
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;

        public AppViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.app_icon);
            name = (TextView) itemView.findViewById(R.id.app_name);
            Preconditions.applyScale(itemView, 3, 2);
        }
    }
}
