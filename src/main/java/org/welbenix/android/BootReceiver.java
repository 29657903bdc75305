package org.welbenix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.focus.Strings;
import util.Prefs;

/**
 * The manifest's boot receiver: once the device has started, opens Spark when the settings page's
 * auto-start row is on (read under the same key the row saves it).
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        if (!Prefs.getBoolean(Strings.get(""), AppConfig.defaultAutoStart)) return;
        context.startActivity(new Intent(context, Spark.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
