/*
 * Stores screen, selection, click and counter state in the private preferences file
 * resource_prefs, with static getters and setters per key. Every write goes through putString,
 * putBoolean or putInt, which apply a single key each. Reads return the stored value or the
 * default given in the getter. Some values are composite strings read back in parts. The last
 * selected position is split at its first underscore to give the tab. The keyboard and wallpaper
 * names drop everything up to their first underscore. One check reads a separate PreferenceStore
 * instead of this file.
 */
package com.privolor.keyboard.theme.supercolor.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

import wave.themes.prefs.PreferenceStore;

public class ResourcePrefs {

    /**
     * Public, so other code can open the same file by name.
     */
    public static final String PREFS_NAME = "resource_prefs";

    private static final String KEY_AD_FREE = "ad_free";
    private static final String KEY_LAST_SELECTED_POSITION = "last_selected_position";
    private static final String KEY_LAST_SELECTED_KEYBOARD = "last_selected_keyboard";
    private static final String KEY_LAST_SELECTED_WALLPAPER = "last_selected_wallpaper";
    private static final String KEY_GET_KEYBOARD_CLICKED = "get_keyboard_clicked";
    private static final String KEY_APPLY_WALLPAPER_CLICKED = "apply_wallpaper_clicked";
    private static final String KEY_LIVE_WALLPAPER_APPLIED = "live_wallpaper_applied";
    private static final String KEY_WALLPAPER_UNLOCKED = "wallpaper_unlocked";
    private static final String KEY_REWARD_DIALOG_SHOWN = "reward_dialog_shown";
    private static final String KEY_RATE_US_SHOWN = "rate_us_shown";
    private static final String KEY_BEST_THEME_NAME = "best_theme_name";
    private static final String KEY_KEYBOARD_APP = "keyboard_app";
    private static final String KEY_FIRST_BUTTON = "first_button";
    private static final String KEY_MAIN_FEATURE = "main_feature";
    private static final String KEY_COLOR = "color";
    private static final String KEY_TEST_DEEPLINK_COUNT = "test_deeplink_count";
    private static final String KEY_USE_COUNT = "use_count";
    private static final String KEY_MAIN_SCREEN_SHOWN = "main_screen_shown";
    private static final String KEY_KEYBOARD_VIEW_COUNT = "keyboard_view_count";
    private static final String KEY_WALLPAPER_VIEW_COUNT = "wallpaper_view_count";
    private static final String KEY_MORE_THEMES_VIEW_COUNT = "more_themes_view_count";
    private static final String KEY_INTERSTITIAL_VIEW_COUNT = "interstitial_view_count";
    private static final String KEY_NATIVE_VIEW_COUNT = "native_view_count";
    private static final String KEY_CURRENT_SCREEN = "current_screen";
    private static final String KEY_CURRENT_URI = "current_uri";
    private static final String KEY_CURRENT_SHORT_NAME = "current_short_name";
    private static final String KEY_SECTION = "section";
    private static final String KEY_SUBSECTION = "subsection";

    /**
     * The values stored under main_feature; a missing value counts as the keyboard feature.
     */
    private static final String MAIN_FEATURE_KEYBOARD = "kb";
    private static final String MAIN_FEATURE_LIVE_WALLPAPER = "lw";

    /**
     * Any context of the app opens the same file here, since the name and mode are fixed.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void putString(Context context, String key, String value) {
        // Each helper opens its own editor and applies one key, so two related writes are separate
        // and not atomic.
        prefs(context).edit().putString(key, value).apply();
    }

    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    private static String withoutPrefix(String value) {
        // Cuts after the first underscore, so "x_y" gives "y" and "a_b_c" gives "b_c". A value
        // with no underscore comes back whole, and an empty stored value gives an empty name.
        int separator = value.indexOf('_');
        return separator < 0 ? value : value.substring(separator + 1);
    }

    public static boolean isAdFree(Context context) {
        return prefs(context).getBoolean(KEY_AD_FREE, false);
    }

    public static void setLastSelectedPosition(Context context, String position) {
        putString(context, KEY_LAST_SELECTED_POSITION, position);
    }

    public static String getCurrentTab(Context context) {
        // Only the part before the first underscore is the tab, so "2_5" gives "2". A value
        // without an underscore, or no value at all, gives an empty tab; this is the opposite of
        // withoutPrefix, which returns the whole value in that case.
        String position = prefs(context).getString(KEY_LAST_SELECTED_POSITION, "");
        int separator = position.indexOf('_');
        return separator < 0 ? "" : position.substring(0, separator);
    }

    public static void saveLastSelectedKeyboard(Context context, String keyboard) {
        putString(context, KEY_LAST_SELECTED_KEYBOARD, keyboard);
    }

    public static String getKeyboardShortName(Context context) {
        // The empty default makes withoutPrefix return an empty name when nothing was saved.
        return withoutPrefix(prefs(context).getString(KEY_LAST_SELECTED_KEYBOARD, ""));
    }

    public static boolean isSetKeyboardClicked(Context context) {
        // Tests only that the key exists, so saving any value, even an empty one, counts as
        // clicked. Saving null removes the key and so counts as not clicked.
        return prefs(context).contains(KEY_LAST_SELECTED_KEYBOARD);
    }

    public static void setLastSelectedWallpaper(Context context, String wallpaper) {
        putString(context, KEY_LAST_SELECTED_WALLPAPER, wallpaper);
    }

    public static String getWallpaperShortName(Context context) {
        return withoutPrefix(prefs(context).getString(KEY_LAST_SELECTED_WALLPAPER, ""));
    }

    public static boolean isSetWallpaperClicked(Context context) {
        // Same existence test as for the keyboard: any saved wallpaper value, even empty, counts
        // as clicked.
        return prefs(context).contains(KEY_LAST_SELECTED_WALLPAPER);
    }

    /**
     * Writes the get_keyboard_clicked flag, which isGetKeyboardClicked reads back. No method here
     * sets it back to false.
     */
    public static void setDownloadClicked(Context context) {
        putBoolean(context, KEY_GET_KEYBOARD_CLICKED, true);
    }

    public static boolean isGetKeyboardClicked(Context context) {
        return prefs(context).getBoolean(KEY_GET_KEYBOARD_CLICKED, false);
    }

    /**
     * Only ever stores true; isApplyWallpaperClicked reads it with false as the default.
     */
    public static void markWallpaperApplyStarted(Context context) {
        putBoolean(context, KEY_APPLY_WALLPAPER_CLICKED, true);
    }

    public static boolean isApplyWallpaperClicked(Context context) {
        return prefs(context).getBoolean(KEY_APPLY_WALLPAPER_CLICKED, false);
    }

    public static boolean isApplyAlternateWallpaperClicked(Context context) {
        // Reads wallpaper_set from PreferenceStore, not from this file. Only the exact value
        // "alternate" counts, and a missing value gives false because equals is called on the
        // literal.
        return "alternate".equals(PreferenceStore.getString(context, "wallpaper_set"));
    }

    public static void setLiveWallpaperApplied(Context context) {
        putBoolean(context, KEY_LIVE_WALLPAPER_APPLIED, true);
    }

    public static void setWallpaperUnlocked(Context context, boolean unlocked) {
        putBoolean(context, KEY_WALLPAPER_UNLOCKED, unlocked);
    }

    public static boolean isWallpaperUnlocked(Context context) {
        return prefs(context).getBoolean(KEY_WALLPAPER_UNLOCKED, false);
    }

    public static boolean isRewardDialogShown(Context context) {
        return prefs(context).getBoolean(KEY_REWARD_DIALOG_SHOWN, false);
    }

    public static void setRewardDialogShown(Context context, boolean shown) {
        putBoolean(context, KEY_REWARD_DIALOG_SHOWN, shown);
    }

    public static void setRateUsShown(Context context, boolean shown) {
        putBoolean(context, KEY_RATE_US_SHOWN, shown);
    }

    /**
     * Reads the same rate_us_shown key that setRateUsShown writes.
     */
    public static boolean isRateUsDone(Context context) {
        return prefs(context).getBoolean(KEY_RATE_US_SHOWN, false);
    }

    public static String getBestThemeName(Context context) {
        // Falls back to the best_theme_name string resource when the key is absent; this class has
        // no setter for the key.
        return prefs(context).getString(KEY_BEST_THEME_NAME, context.getString(R.string.best_theme_name));
    }

    public static void setKeyboardApp(Context context, String keyboardApp) {
        putString(context, KEY_KEYBOARD_APP, keyboardApp);
    }

    public static void setFirstButton(Context context, String firstButton) {
        putString(context, KEY_FIRST_BUTTON, firstButton);
    }

    public static void setMainFeature(Context context, String mainFeature) {
        putString(context, KEY_MAIN_FEATURE, mainFeature);
    }

    public static String getMainFeatureType(Context context) {
        // Returns "kb" when nothing is stored, so a fresh install reports the keyboard feature.
        return prefs(context).getString(KEY_MAIN_FEATURE, MAIN_FEATURE_KEYBOARD);
    }

    public static boolean isMainFeatureLw(Context context) {
        // Only the exact value "lw" counts; any other stored string reads as not live wallpaper.
        return MAIN_FEATURE_LIVE_WALLPAPER.equals(getMainFeatureType(context));
    }

    public static void setColor(Context context, String color) {
        putString(context, KEY_COLOR, color);
    }

    public static String getColor(Context context) {
        // Returns null, not an empty string, when no color was stored.
        return prefs(context).getString(KEY_COLOR, null);
    }

    /**
     * Synchronized on the class, so two callers cannot both read the same old value and write the
     * same count. apply updates the in-memory value at once, so the next read inside the lock sees
     * it. The first call returns 1.
     */
    public static synchronized int incrementTestDeeplinkCount(Context context) {
        int count = prefs(context).getInt(KEY_TEST_DEEPLINK_COUNT, 0) + 1;
        putInt(context, KEY_TEST_DEEPLINK_COUNT, count);
        return count;
    }

    public static int getUseCount(Context context) {
        return prefs(context).getInt(KEY_USE_COUNT, 0);
    }

    public static void incrementUseCount(Context context) {
        // Reads and then writes, with a missing key counting as 0, so the first call stores 1.
        putInt(context, KEY_USE_COUNT, getUseCount(context) + 1);
    }

    public static void setMainScreenShown(Context context, boolean shown) {
        putBoolean(context, KEY_MAIN_SCREEN_SHOWN, shown);
    }

    /**
     * Overwrites the stored count with the given value instead of adding to it. The other
     * view-count setters below work the same way.
     */
    public static void setKeyboardViewCount(Context context, int count) {
        putInt(context, KEY_KEYBOARD_VIEW_COUNT, count);
    }

    public static void setWallpaperViewCount(Context context, int count) {
        putInt(context, KEY_WALLPAPER_VIEW_COUNT, count);
    }

    public static void setMoreThemesViewCount(Context context, int count) {
        putInt(context, KEY_MORE_THEMES_VIEW_COUNT, count);
    }

    public static void setInterstitialViewCount(Context context, int count) {
        putInt(context, KEY_INTERSTITIAL_VIEW_COUNT, count);
    }

    public static void setNativeViewCount(Context context, int count) {
        putInt(context, KEY_NATIVE_VIEW_COUNT, count);
    }

    /**
     * Null until setCurrentScreen has stored a value.
     */
    public static String getCurrentScreen(Context context) {
        return prefs(context).getString(KEY_CURRENT_SCREEN, null);
    }

    /**
     * Null until setCurrentUri has stored a value.
     */
    public static String getCurrentUri(Context context) {
        return prefs(context).getString(KEY_CURRENT_URI, null);
    }

    public static void setCurrentScreen(Context context, String screen) {
        putString(context, KEY_CURRENT_SCREEN, screen);
    }

    public static void setCurrentUri(Context context, String uri) {
        putString(context, KEY_CURRENT_URI, uri);
    }

    /**
     * Stored only; this class has no getter for the current short name, section or subsection.
     */
    public static void setCurrentShortName(Context context, String shortName) {
        putString(context, KEY_CURRENT_SHORT_NAME, shortName);
    }

    public static void setSection(Context context, String section) {
        putString(context, KEY_SECTION, section);
    }

    public static void setSubsection(Context context, String subsection) {
        putString(context, KEY_SUBSECTION, subsection);
    }
}
