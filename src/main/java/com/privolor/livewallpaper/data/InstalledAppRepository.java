/*
 * Singleton that scans the disk again for live wallpapers and hands the result to AppManager.
 * setContext must be called first; until then fetchInstalledApps only logs its reason and returns.
 */
package com.privolor.livewallpaper.data;

import android.content.Context;
import android.util.Log;

public class InstalledAppRepository {

    private static final InstalledAppRepository INSTANCE = new InstalledAppRepository();

    private Context context;

    public static InstalledAppRepository get() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public void fetchInstalledApps(String reason) {
        Log.d("InstalledAppRepository", "fetchInstalledApps - " + reason);
        if (context == null) return;
        AppManager.getInstance(context).setApps(AppDiskManager.loadApps(context));
    }
}
