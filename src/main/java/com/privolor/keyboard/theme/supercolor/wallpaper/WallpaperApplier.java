package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.service.wallpaper.WallpaperService;
import android.util.Log;

import com.privolor.livewallpaper.data.LiveWallpaper;

import java.util.List;

import wave.themes.prefs.PreferenceStore;

/**
 * Makes a live wallpaper the one this app's wallpaper service shows, then asks the system to set
 * that service: its own preview screen (request 1234), or the live wallpaper list when that is
 * not available (request 4321). The result goes to the activity's onActivityResult.
 */
public class WallpaperApplier {

    public static void apply(Activity activity, LiveWallpaper wallpaper) {
        PreferenceStore.putString(activity, "wallpaper_shortname", wallpaper.shortName);

        List<ResolveInfo> services = activity.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(activity.getPackageName()), 0);
        if (!services.isEmpty()) {
            ServiceInfo service = services.get(0).serviceInfo;
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(service.packageName, service.name));
            try {
                activity.startActivityForResult(intent, 1234);
                return;
            } catch (ActivityNotFoundException e) {
                Log.e("WallpaperApplier", "apply", e);
            }
        }
        activity.startActivityForResult(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), 4321);
    }
}
