/*
 * Stores three lists, keyboards, wallpapers and more themes, as Gson JSON strings in a private
 * preferences file, one key per list, and reads them back as new mutable lists. Saves use apply,
 * so the disk write happens in the background. The in-memory preferences change at once, so a read
 * right after a save already sees the new list.
 */
package com.privolor.keyboard.theme.supercolor.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.livewallpaper.data.AppAttrib;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ThemesCache {

    private static final String PREFS_NAME = "themes_cache";
    private static final String KEY_KEYBOARDS = "keyboards";
    private static final String KEY_WALLPAPERS = "wallpapers";
    private static final String KEY_MORE_THEMES = "more_themes";
    /**
     * Type tokens keep the element type at runtime, which Gson needs to build ThemeAttrib or
     * AppAttrib objects rather than generic maps.
     */
    private static final Type THEME_LIST = new TypeToken<List<ThemeAttrib>>() {
    }.getType();
    private static final Type APP_LIST = new TypeToken<List<AppAttrib>>() {
    }.getType();
    private static final ThemesCache INSTANCE = new ThemesCache();

    private final Gson gson = new Gson();

    private ThemesCache() {
    }

    public static ThemesCache get() {
        return INSTANCE;
    }

    public List<ThemeAttrib> getKeyboards(Context context) {
        return read(context, KEY_KEYBOARDS, THEME_LIST);
    }

    public List<AppAttrib> getWallpapers(Context context) {
        return read(context, KEY_WALLPAPERS, APP_LIST);
    }

    public List<ThemeAttrib> getMoreThemes(Context context) {
        return read(context, KEY_MORE_THEMES, THEME_LIST);
    }

    public void saveKeyboards(Context context, List<ThemeAttrib> themes) {
        write(context, KEY_KEYBOARDS, themes);
    }

    public void saveWallpapers(Context context, List<AppAttrib> wallpapers) {
        write(context, KEY_WALLPAPERS, wallpapers);
    }

    public void saveMoreThemes(Context context, List<ThemeAttrib> themes) {
        write(context, KEY_MORE_THEMES, themes);
    }

    private <T> List<T> read(Context context, String key, Type type) {
        String json = prefs(context).getString(key, null);
        // A missing key gives null without parsing. Gson also returns null for the JSON text null,
        // which saving a null list produces.
        List<T> list = json == null ? null : gson.fromJson(json, type);
        // Copying into a new ArrayList lets callers change the result freely, and both null cases
        // above come back as an empty list.
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private void write(Context context, String key, List<?> list) {
        prefs(context).edit().putString(key, gson.toJson(list)).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Goes through the application context, so every caller reaches the same file whatever
        // context it passes.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
