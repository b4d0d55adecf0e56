/*
 * Hosts WallpaperDetailFragmentV2 in a fresh WallpaperActivity and checks which wallpaper it
 * shows: the one named in its arguments, else the paired wallpaper from the app config, else a
 * bundled picture. show commits the fragment and returns the arguments of its ExoPlayerFragment
 * child. tapButton returns the label from before the click, so a test can assert what the click
 * offered. A last test reads WallpaperAdViewModel through the activity's ViewModelProvider and
 * expects an empty ad result.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.privolor.keyboard.data.ConfigManager;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.ads.AdResult;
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

    /** Shows the detail and answers its player's video and preview picture. */
    private Bundle show(Bundle args) {
        WallpaperDetailFragmentV2 detail = new WallpaperDetailFragmentV2();
        detail.setArguments(args);
        // commitNow attaches the detail at once; the looper idle that follows lets its child
        // player fragment be added before the lookup by tag.
        fragments.beginTransaction().replace(R.id.activity_simple_content, detail).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return detail.getChildFragmentManager().findFragmentByTag("ExoPlayerFragment").requireArguments();
    }

    private String tapButton() {
        TextView button = activity.findViewById(R.id.wallpaper_detail_download);
        // Read before the click, because the click can change the label.
        String label = button.getText().toString();
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return label;
    }

    @Test
    public void pairedWallpaperUnlocksByDownloadThenApplies() {
        ConfigResponse[] config = new ConfigResponse[1];
        // The config arrives through a callback; the one-element array lets the lambda store it
        // for the wait below.
        ConfigManager.get().onAvailableRequest(activity, response -> config[0] = response);
        waitFor("the app config", () -> config[0] != null);
        // Set so that the download below fetches from the config's resource CDN.
        StoragePaths.setResCdn(activity, config[0].getResCdn());
        String shortname = config[0].getPairedWallpaper().shortname;

        // Null arguments make the detail fall back to the paired wallpaper from the config fetched
        // above.
        Bundle player = show(null);
        assertTrue(player.getString("arg_video_url").endsWith("videos/" + shortname + ".mp4"));
        // With no preview in the arguments, the player's preview image is the bundled
        // wallpaper_thumb drawable, given by its resource name.
        assertEquals(activity.getResources().getResourceName(R.drawable.wallpaper_thumb), player.getString("arg_preview_image"));
        assertEquals(activity.getString(R.string.unlock), tapButton());
        DialogFragment download = (DownloadThemeDialogWithAd) fragments.findFragmentByTag("WallpaperDetailFragV2");
        // The download counts as finished once AppDiskManager finds resources for the package
        // com.privolor.livewallpaper. plus the short name.
        waitFor("the download", () -> AppDiskManager.appResourcesExist(activity, "com.privolor.livewallpaper." + shortname, shortname));
        download.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.apply), ((TextView) activity.findViewById(R.id.wallpaper_detail_download)).getText().toString());
        // The finished download is applied: WallpaperActivity opens the preview, or waits for its module.
        assertTrue(fragments.findFragmentById(R.id.activity_simple_content) instanceof WallpaperPreviewFragment
                || fragments.findFragmentByTag("WlpDialogWaitModule") != null);
    }

    @Test
    public void argumentsChooseTheWallpaper() {
        Bundle args = new Bundle();
        // These arguments name the wallpaper; the player gets videos/aurora.mp4 and
        // images/aurora.png built from them.
        args.putString("arg_wallpaper_shortname", "aurora");
        args.putString("arg_wallpaper_video_url", "aurora.mp4");
        args.putString("arg_wallpaper_preview_por", "aurora.png");
        Bundle player = show(args);
        assertTrue(player.getString("arg_video_url").endsWith("videos/aurora.mp4"));
        assertTrue(player.getString("arg_preview_image").endsWith("images/aurora.png"));
        // Nothing for aurora was written to disk, so the button offers Unlock.
        assertEquals(activity.getString(R.string.unlock), tapButton());
    }

    @Test
    public void withoutPairedWallpaperTheButtonOffersTheBundledPicture() {
        // Unlike the first test, no config is requested here, and the detail falls back to the
        // bundled picture.
        show(null);
        assertEquals(activity.getString(R.string.apply), tapButton());
        // The started intent carries the real request in EXTRA_INTENT, and that inner intent is
        // what the assertions below inspect.
        Intent attach = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/jpeg", attach.getType());
    }

    /** V2's ad model, from its activity: with no ad service it hands on a no-fill. */
    @Test
    public void adViewModelPublishesTheSetWallpaperResult() {
        AdResult[] seen = new AdResult[1];
        // Scoped to the activity, so this is the activity-level model; the observer keeps the
        // latest published result for the wait below.
        new ViewModelProvider(activity).get(WallpaperAdViewModel.class).getAdLiveData().observe(activity, result -> seen[0] = result);
        waitFor("the set-wallpaper ad result", () -> seen[0] != null);
        assertTrue(seen[0].isEmpty());
    }
}
