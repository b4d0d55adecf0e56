/*
 * Tests the wallpaper carousel reached from Main's Set wallpaper button. openWallpapers is the
 * shared entry point that other tests reuse: it empties the cached wallpaper list so the tap must
 * fetch it, takes the started WallpaperActivity intent, builds that activity, and waits until a
 * selection has been stored. The static helpers button, tap and onDisk are reused elsewhere too.
 * Tests cover the paired wallpaper shown first, paging and retrying a failed page, the premium
 * dialog, downloads that succeed or fail, and whether Apply shows the preview or waits for its
 * module.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.helper.ThemesCache;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;
import com.privolor.keyboard.theme.supercolor.prefs.StoragePaths;
import com.privolor.keyboard.theme.supercolor.wallpaper.dialog.PremiumWallpaperDialog;
import com.privolor.livewallpaper.data.AppDiskManager;
import com.privolor.livewallpaper.wallpaperpreview.WallpaperPreviewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** Set wallpaper from Main: the carousel (paired wallpaper first, paging) and its premium / download / apply button. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperCarouselTest {
    /**
     * Package of the paired live wallpaper; onDisk takes its last segment, piratesship, as the
     * short name.
     */
    static final String PAIRED = "com.privolor.livewallpaper.piratesship";

    @Before
    public void setUp() {
        AppTestSupport.prepare();
    }

    /**
     * Starts Main, taps Set wallpaper with the list not cached (so the tap fetches it first) and opens the
     * screen it starts, up to the carousel's first selection.
     */
    static ActivityController<WallpaperActivity> openWallpapers() {
        Main main = AppTestSupport.startMain().get();
        // Waits for the start-up fetch to fill the cache first, so that fetch cannot finish later
        // and refill the cache emptied on the next line.
        waitFor("the list fetched at start", () -> !ThemesCache.get().getWallpapers(main).isEmpty());
        ThemesCache.get().saveWallpapers(main, new ArrayList<>());
        main.findViewById(R.id.set_wallpaper).performClick();
        // The screen starts only after the fetch, so the test polls with peek, which leaves the
        // intent queued for getNextStartedActivity below.
        waitFor("the wallpaper screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<WallpaperActivity> controller = Robolectric.buildActivity(WallpaperActivity.class, intent).setup();
        // An empty stored short name means no carousel item has been selected yet.
        waitFor("the first selection", () -> !ResourcePrefs.getWallpaperShortName(controller.get()).isEmpty());
        return controller;
    }

    static TextView button(WallpaperActivity activity) {
        return activity.findViewById(R.id.wallpaper_download);
    }

    static boolean onDisk(Context context, String packageName) {
        // The short name is the text after the last dot, so PAIRED gives piratesship; with no dot,
        // lastIndexOf returns -1 and the whole name is used.
        return AppDiskManager.appResourcesExist(context, packageName, packageName.substring(packageName.lastIndexOf('.') + 1));
    }

    static void tap(android.view.View view) {
        view.performClick();
        // Runs the work the click queued on the main looper, so its effects are visible to the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the button on a wallpaper not yet downloaded and waits for the download dialog's outcome. */
    private static DownloadThemeDialogWithAd download(WallpaperActivity activity, int outcome) {
        tap(button(activity));
        DownloadThemeDialogWithAd dialog = (DownloadThemeDialogWithAd) activity.getSupportFragmentManager().findFragmentByTag("WallpapersCarousel");
        TextView status = dialog.requireDialog().findViewById(R.id.download_theme_status);
        // Polls the status text until it equals the expected outcome string, so one helper serves
        // both the success and the failure case.
        waitFor("the download", () -> status.getText().toString().equals(activity.getString(outcome)));
        tap(dialog.requireDialog().findViewById(R.id.download_theme_close));
        return dialog;
    }

    @Test
    public void setWallpaperDownloadsThePairedWallpaperThenApplies() {
        WallpaperActivity activity = openWallpapers().get();
        assertEquals("the paired live wallpaper comes first", "piratesship", ResourcePrefs.getWallpaperShortName(activity));
        // The cached list starts with deepreef, so the paired wallpaper being selected first comes
        // from the carousel and not from the list order.
        assertEquals("deepreef", ThemesCache.get().getWallpapers(activity).get(0).shortname);
        assertEquals(activity.getString(R.string.unlock), button(activity).getText().toString());

        download(activity, R.string.download_theme_done);
        assertTrue(onDisk(activity, PAIRED));
        assertEquals(activity.getString(R.string.apply), button(activity).getText().toString());

        // Applying with the preview screen on and its module not installed waits for the module.
        tap(button(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("WlpDialogWaitModule") instanceof WallpaperDialogWaitModuleInstall);
    }

    @Test
    public void lastItemLoadsNextPageAndPremiumItemOpensPremiumDialog() {
        WallpaperActivity activity = openWallpapers().get();
        RecyclerView carousel = activity.findViewById(R.id.carousel);
        // Three items are the paired wallpaper plus a first page of two; reaching position 2 asks
        // for a next page, which brings the count to five.
        assertEquals("paired + first page", 3, carousel.getAdapter().getItemCount());
        carousel.scrollToPosition(2);
        waitFor("the next page", () -> carousel.getAdapter().getItemCount() == 5);
        assertEquals("firefly", ResourcePrefs.getWallpaperShortName(activity));
        waitFor("the selected wallpaper's preview shows the button", () -> button(activity).getVisibility() == View.VISIBLE);

        tap(button(activity));
        Fragment carouselFragment = activity.getSupportFragmentManager().findFragmentByTag("wallpaper_content_fragment");
        assertTrue(carouselFragment.getChildFragmentManager().findFragmentByTag("PremiumWallpaperDialog") instanceof PremiumWallpaperDialog);
        // The premium item's dialog lives in the carousel fragment's child manager, and no
        // download dialog is shown at activity level.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("WallpapersCarousel"));
    }

    @Test
    public void failedPageIsAskedForAgain() {
        WallpaperActivity activity = openWallpapers().get();
        RecyclerView carousel = activity.findViewById(R.id.carousel);
        // Trampoline runs IO work on the calling thread, so the failing request has completed
        // before the base URL is restored below.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            // A local port with nothing listening makes the page request fail.
            System.setProperty("api_base_url", "http://localhost:1/");
            carousel.scrollToPosition(2);
            waitFor("the last item", () -> "firefly".equals(ResourcePrefs.getWallpaperShortName(activity)));
            shadowOf(Looper.getMainLooper()).idle();
            // Restored right after the failure, so only the first request for the page fails.
            System.setProperty("api_base_url", AppTestSupport.SERVER);
            // The failed page added nothing, so the count is still three.
            assertEquals(3, carousel.getAdapter().getItemCount());

            // Moving off the last item and back to it is what triggers a second request for the
            // page.
            carousel.scrollToPosition(1);
            waitFor("the middle item", () -> !"firefly".equals(ResourcePrefs.getWallpaperShortName(activity)));
            carousel.scrollToPosition(2);
            waitFor("the next page", () -> carousel.getAdapter().getItemCount() == 5);
        } finally {
            // Runs even when an assertion fails, so later tests get the normal IO scheduler.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void failedDownloadSaysSoAndKeepsTheButton() {
        WallpaperActivity activity = openWallpapers().get();
        // Points the resource CDN at a path the test server does not serve, so the download fails.
        StoragePaths.setResCdn(activity, AppTestSupport.SERVER + "res/missing/");

        download(activity, R.string.download_theme_failed);
        assertFalse(onDisk(activity, PAIRED));
        assertEquals(activity.getString(R.string.unlock), button(activity).getText().toString());
    }

    @Test
    public void applyShowsPreviewWhenModuleInstalled() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Play Core reads the modules installed with the app from this manifest entry.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("com.android.dynamic.apk.fused.modules", "LibgdxModule");
        // Opened after the manifest entry is set, so the module counts as installed when Apply is
        // tapped.
        WallpaperActivity activity = openWallpapers().get();
        download(activity, R.string.download_theme_done);

        tap(button(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.activity_simple_content) instanceof WallpaperPreviewFragment);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("WlpDialogWaitModule"));
    }
}
