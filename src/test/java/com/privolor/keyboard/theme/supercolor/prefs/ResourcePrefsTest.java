package com.privolor.keyboard.theme.supercolor.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.privolor.keyboard.theme.supercolor.MainViewModel;
import com.privolor.keyboard.theme.supercolor.helper.stats.StatsHelper;
import com.privolor.keyboard.theme.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wave.themes.prefs.PreferenceStore;

/** What one screen stores, another reads back under the same key; My data's delete clears it. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePrefsTest {
    @Test
    public void storedChoicesReadBackAndDeleteClearsThem() {
        Application c = RuntimeEnvironment.getApplication();
        // The keyboard carousel's selection, as Main reads it back (tab, short name with its own underscores).
        ResourcePrefs.setLastSelectedPosition(c, "kb_3");
        ResourcePrefs.saveLastSelectedKeyboard(c, "kb_gold_coins");
        assertEquals("kb", ResourcePrefs.getCurrentTab(c));
        assertEquals("gold_coins", ResourcePrefs.getKeyboardShortName(c));
        // The wallpaper carousel's.
        ResourcePrefs.setLastSelectedPosition(c, "lw_0");
        ResourcePrefs.setLastSelectedWallpaper(c, "lw_deepreef");
        assertEquals("lw", ResourcePrefs.getCurrentTab(c));
        assertEquals("deepreef", ResourcePrefs.getWallpaperShortName(c));
        assertTrue(ResourcePrefs.isSetKeyboardClicked(c) && ResourcePrefs.isSetWallpaperClicked(c));
        // Main's button taps count the uses that decide when screens open without ads.
        MainViewModel viewModel = new MainViewModel(c);
        viewModel.onMainButtonClicked();
        viewModel.onMainButtonClicked();
        assertEquals(2, ResourcePrefs.getUseCount(c));
        // The wallpaper applied as the alternate one.
        PreferenceStore.putString(c, "wallpaper_set", "alternate");
        assertTrue(ResourcePrefs.isApplyAlternateWallpaperClicked(c));
        // My data's stop-tracking switch turns the app's analytics off.
        AppPreferences.disableTracking(c);
        assertFalse(StatsHelper.isAnalyticsEnabled(c));
        AppPreferences.clearUserData(c);
        assertFalse(ResourcePrefs.isSetKeyboardClicked(c) || ResourcePrefs.isSetWallpaperClicked(c) || ResourcePrefs.isApplyAlternateWallpaperClicked(c));
        assertEquals(0, ResourcePrefs.getUseCount(c));
        assertEquals("", ResourcePrefs.getCurrentTab(c));
    }
}
