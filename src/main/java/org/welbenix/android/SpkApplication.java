/*
 * Application subclass that stores itself statically on creation, exposing the process-wide
 * context, then calls Language.boot and CacheCleaner.automatic.
 */
package org.welbenix.android;

import android.app.Application;
import android.content.Context;

import ott.CacheCleaner;
import ott.vlc.Language;

public class SpkApplication extends Application {
    private static SpkApplication instance;

    public static SpkApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so code reached from the next two calls finds it non-null.
        instance = this;
        Language.boot(this);
        CacheCleaner.automatic(this);
    }
}
