package com.privolor.keyboard.theme.supercolor.wallpaper;

import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.privolor.keyboard.data.ConfigManager;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.ads.AdResult;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;
import com.privolor.keyboard.theme.supercolor.prefs.StoragePaths;
import com.privolor.livewallpaper.data.AppDiskManager;
import com.privolor.livewallpaper.wallpaperpreview.WallpaperPreviewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

/** The set-wallpaper detail in WallpaperActivity: the wallpaper from its arguments, else the config's paired one. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperDetailFragmentV2Test {
    private ActivityController<WallpaperActivity> controller;
    private WallpaperActivity activity;
    private FragmentManager fragments;

    @Before
    public void setUp() {
        AppTestSupport.prepare();
        controller = Robolectric.buildActivity(WallpaperActivity.class).setup();
        activity = controller.get();
        fragments = activity.getSupportFragmentManager();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private WallpaperDetailFragmentV2 show(Bundle args) {
        WallpaperDetailFragmentV2 detail = new WallpaperDetailFragmentV2();
        detail.setArguments(args);
        fragments.beginTransaction().replace(R.id.activity_simple_content, detail).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    private static Bundle playerArgs(Fragment detail) {
        Fragment player = detail.getChildFragmentManager().findFragmentByTag("ExoPlayerFragment");
        assertNotNull(player);
        return player.requireArguments();
    }

    private String buttonText() {
        return ((TextView) activity.findViewById(R.id.wallpaper_detail_download)).getText().toString();
    }

    private void tapButton() {
        activity.findViewById(R.id.wallpaper_detail_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** WallpaperActivity answers the apply: the preview screen, or the wait for its module. */
    private void assertApplyReachedActivity() {
        assertTrue(fragments.findFragmentById(R.id.activity_simple_content) instanceof WallpaperPreviewFragment
                || fragments.findFragmentByTag("WlpDialogWaitModule") != null);
    }

    @Test
    public void pairedWallpaperUnlocksByDownloadThenApplies() {
        ConfigResponse[] config = new ConfigResponse[1];
        ConfigManager.get().onAvailableRequest(activity, response -> config[0] = response);
        waitFor("the app config", () -> config[0] != null);
        StoragePaths.setResCdn(activity, config[0].getResCdn());
        String shortname = config[0].getPairedWallpaper().shortname;

        WallpaperDetailFragmentV2 detail = show(null);
        assertTrue(playerArgs(detail).getString("arg_video_url").endsWith("videos/" + shortname + ".mp4"));
        assertEquals(activity.getResources().getResourceName(R.drawable.wallpaper_thumb), playerArgs(detail).getString("arg_preview_image"));
        assertEquals(activity.getString(R.string.unlock), buttonText());

        tapButton();
        DownloadThemeDialogWithAd dialog = (DownloadThemeDialogWithAd) fragments.findFragmentByTag("WallpaperDetailFragV2");
        assertNotNull(dialog);
        String packageName = "com.privolor.livewallpaper." + shortname;
        waitFor("the wallpaper's resources", () -> AppDiskManager.appResourcesExist(activity, packageName, shortname));
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ResourcePrefs.isWallpaperUnlocked(activity));
        assertEquals(activity.getString(R.string.apply), buttonText());
        assertApplyReachedActivity();
    }

    @Test
    public void argumentsChooseTheWallpaper() throws IOException {
        Bundle args = new Bundle();
        args.putString("arg_wallpaper_shortname", "aurora");
        args.putString("arg_wallpaper_video_url", "aurora.mp4");
        args.putString("arg_wallpaper_preview_por", "aurora.png");
        WallpaperDetailFragmentV2 detail = show(args);
        assertTrue(playerArgs(detail).getString("arg_video_url").endsWith("videos/aurora.mp4"));
        assertTrue(playerArgs(detail).getString("arg_preview_image").endsWith("images/aurora.png"));
        assertEquals(activity.getString(R.string.unlock), buttonText());
        tapButton();
        assertTrue(fragments.findFragmentByTag("WallpaperDetailFragV2") instanceof DownloadThemeDialogWithAd);
        ((DownloadThemeDialogWithAd) fragments.findFragmentByTag("WallpaperDetailFragV2")).dismiss();

        WallpaperDetailFragmentTest.putResources(activity, "aurora");
        ResourcePrefs.setWallpaperUnlocked(activity, true);
        controller.pause().resume();
        assertEquals(activity.getString(R.string.apply), buttonText());
        tapButton();
        assertApplyReachedActivity();
    }

    @Test
    public void withoutPairedWallpaperTheButtonOffersTheBundledPicture() {
        show(null);
        assertEquals(activity.getString(R.string.apply), buttonText());
        tapButton();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent attach = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/jpeg", attach.getType());
    }

    /** The set-wallpaper screen's own ad model, taken from the activity as V2 takes its ad: with no ad service it hands on a no-fill result, never an error. */
    @Test
    public void adViewModelPublishesTheSetWallpaperResult() {
        WallpaperAdViewModel model = new ViewModelProvider(activity).get(WallpaperAdViewModel.class);
        AdResult[] seen = new AdResult[1];
        model.getAdLiveData().observe(activity, result -> seen[0] = result);
        waitFor("the set-wallpaper ad result", () -> seen[0] != null);
        assertTrue(!seen[0].isError() && !seen[0].isLoaded());
    }
}
