/*
 * Finds live wallpapers stored under StoragePaths' base path, each in a folder named
 * <base><package>/<shortname>. loadApps scans the base folder and keeps package folders that start
 * with the live-wallpaper prefix and have a non-empty short-name folder. A wallpaper is marked
 * LIBGDX_3D when its folder holds a .g3db or .g3dj model.
 */
package com.privolor.livewallpaper.data;

import android.content.Context;

import com.privolor.keyboard.theme.supercolor.prefs.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppDiskManager {

    static final String PACKAGE_PREFIX = "com.privolor.livewallpaper.";

    public static File getAppDirectory(Context context, String packageName, String shortname) {
        // The base path is joined to the package name by plain concatenation, so it must end with
        // a separator.
        return new File(StoragePaths.getBasePath(context) + packageName, shortname);
    }

    public static boolean appResourcesExist(Context context, String packageName, String shortname) {
        // list() returns null for a missing or unreadable folder; that case and an empty folder
        // both count as absent.
        String[] files = shortname == null ? null : getAppDirectory(context, packageName, shortname).list();
        return files != null && files.length > 0;
    }

    static List<LiveWallpaper> loadApps(Context context) {
        List<LiveWallpaper> apps = new ArrayList<>();
        File[] packageDirs = new File(StoragePaths.getBasePath(context)).listFiles();
        // listFiles returns null when the base folder does not exist, which gives an empty list.
        if (packageDirs == null) return apps;
        for (File packageDir : packageDirs) {
            String packageName = packageDir.getName();
            String shortname = App.getShortName(packageName, PACKAGE_PREFIX);
            if (!packageName.startsWith(PACKAGE_PREFIX) || !appResourcesExist(context, packageName, shortname)) continue;
            File appDirectory = getAppDirectory(context, packageName, shortname);
            apps.add(new LiveWallpaper(packageName, shortname, appDirectory, hasLibGdxModel(appDirectory) ? LiveWallpaper.CustomType.LIBGDX_3D : null));
        }
        return apps;
    }

    private static boolean hasLibGdxModel(File appDirectory) {
        String[] names = appDirectory.list((dir, name) -> name.endsWith(".g3db") || name.endsWith(".g3dj"));
        return names != null && names.length > 0;
    }
}
