/*
 * Process-wide cache of the live wallpapers found on disk; it loads on the first getInstance and
 * is replaced by setApps when the disk is scanned again.
 */
package com.privolor.livewallpaper.data;

import android.content.Context;

import java.util.List;

public class AppManager {

    private static AppManager instance;

    /**
     * Volatile so that a list swapped in by setApps is seen by other threads; each lookup walks
     * whichever list is current.
     */
    private volatile List<LiveWallpaper> apps;

    private AppManager(Context context) {
        apps = AppDiskManager.loadApps(context);
    }

    public static synchronized AppManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppManager(context.getApplicationContext());
        }
        return instance;
    }

    void setApps(List<LiveWallpaper> apps) {
        this.apps = apps;
    }

    public LiveWallpaper getAppByPackageName(String packageName) {
        for (LiveWallpaper app : apps) {
            // Returns the first entry for which isEqual(packageName, null) holds, or null if none
            // does.
            if (app.isEqual(packageName, null)) return app;
        }
        return null;
    }
}
