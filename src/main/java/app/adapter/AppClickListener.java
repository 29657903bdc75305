/*
 * Starts the installed app behind a list row when the row is clicked, by asking the package
 * manager for that package's launch intent.
 */
package app.adapter;

import android.content.Intent;
import android.view.View;

import apps.AppInfo;

/**
 * Opens the chosen app through its launch intent.
 */
public class AppClickListener implements View.OnClickListener {
    public final AppListAdapter adapter;
    public final AppInfo appInfo;

    public AppClickListener(AppListAdapter adapter, AppInfo appInfo) {
        this.adapter = adapter;
        this.appInfo = appInfo;
    }

    @Override
    public void onClick(View view) {
        Intent intent = appInfo.context.getPackageManager().getLaunchIntentForPackage(appInfo.itemInfo.packageName);
        // A package with no launchable activity gives no intent, so the click then does nothing.
        if (intent == null) return;
        // The start goes through the item's context, which is not required to be an activity, so
        // the launch asks for a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appInfo.context.startActivity(intent);
    }
}
