/*
 * A single shared instance that returns the wallpaper app list stored in ThemesCache. The list is
 * read again on each call and is empty when nothing is stored.
 */
package com.privolor.keyboard.theme.supercolor.helper;

import android.content.Context;

import com.privolor.livewallpaper.data.AppAttrib;

import java.util.List;

public class AppListRepository {

    private static final AppListRepository INSTANCE = new AppListRepository();

    private AppListRepository() {
    }

    public static AppListRepository getInstance() {
        return INSTANCE;
    }

    public List<AppAttrib> getApps(Context context) {
        return ThemesCache.get().getWallpapers(context);
    }
}
