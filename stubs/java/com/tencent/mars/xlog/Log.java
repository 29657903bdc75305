// Stand-in for Tencent Mars xlog's Log (not served by a registry): hands each line on to android.util.Log.
package com.tencent.mars.xlog;

public final class Log {
    private Log() {}

    public static void i(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
    }

    /** xlog writes its buffered log file here; android.util.Log keeps no buffer, so there is nothing to flush. */
    public static void appenderFlushSync(boolean isSync) {
    }
}
