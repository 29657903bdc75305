package org.welbenix.android;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Build settings of the app and a few helpers that go with them.
 */
public class AppConfig {
    public static final String APP_NAME = "OTT GOLD";
    /** Appended to a username typed without a domain, and stripped when one is shown. */
    public static final String DOMAIN_SUFFIX = "";
    /** Shows the service period (expiry) panel on the account page. */
    public static final boolean SERVICE_PERIOD_ENABLED = true;
    /** Shows the logout row in Settings. */
    public static final boolean isAdmin = true;
    /** Empty: no parental password change row in Settings. */
    public static final String zoneCode = "";
    public static final boolean showLogo = false;
    public static final boolean hasVodFeature = true;
    /** Player row index: 0 system, 1 ExoPlayer. */
    public static final int defaultPlayerType = 0;
    public static final String defaultHost = "";
    public static final boolean defaultAutoStart = false;
    /** Columns of the VOD poster grid. */
    public static final int gridColumns = 5;
    public static final boolean vodMenuHorizontal = true;
    /** Channel rows react to touch. */
    public static final boolean touchEnabled = false;
    /** How many times a session shows the restricted-group and favourites hints. */
    public static final int restrictedWarnLimit = 3;
    public static final int restrictedHintLimit = 3;
    public static final int favWarnLimit = 3;
    public static final String appTag = "OTT";
    public static final boolean debug = false;
    public static final boolean logEnabled = false;

    /** Server clock minus device clock, in ms; set when the server answers. */
    public static volatile long timeOffset = 0;

    /** Start (local midnight) of the day holding the given time. */
    public static long dayStart(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Hour and minute of a programme time, e.g. "20:45". */
    public static String formatTime(long time) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time));
    }

    /** BACK for the screen that owns the context. */
    public static void handleBack(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            ((Activity) context).onBackPressed();
        }
    }
}
