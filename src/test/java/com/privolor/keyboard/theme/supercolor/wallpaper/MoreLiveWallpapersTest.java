/*
 * Posts OpenMoreLiveWallpapersEvent to the wallpaper screen twice. The first post comes with no
 * live wallpaper app installed and expects DownloadLiveWallpaperDialog with the default video and
 * no started activity. The second comes after a launcher activity is registered for
 * WaveApps.LIVE_WALLPAPER_PACKAGE and expects that activity to start on its detail screen with the
 * paired wallpaper's short name. Each post is followed by idling the main looper, because the
 * handling only shows once queued work runs.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.EventBus;
import com.privolor.keyboard.theme.utils.WaveApps;
import com.privolor.livewallpaper.events.OpenMoreLiveWallpapersEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** "More live wallpapers" on the wallpaper screen: the live wallpaper app's setup when installed, else its download dialog. */
@RunWith(RobolectricTestRunner.class)
public class MoreLiveWallpapersTest {
    @Before
    public void setUp() {
        AppTestSupport.prepare();
    }

    @Test
    public void opensSetupWhenInstalledElseOffersDownload() {
        WallpaperActivity activity = WallpaperCarouselTest.openWallpapers().get();
        EventBus.getInstance().post(new OpenMoreLiveWallpapersEvent());
        // Runs the work the event queued on the main looper, so the dialog is attached before it
        // is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DownloadLiveWallpaperDialog dialog = (DownloadLiveWallpaperDialog) activity.getSupportFragmentManager().findFragmentByTag("DownloadLWDialog");
        assertTrue(dialog.requireArguments().getString("arg_video_url").endsWith("res/videos/defaultlivewallpaper.mp4"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Dismissed so the first half's dialog is gone before the second post.
        dialog.dismiss();

        ComponentName launcher = new ComponentName(WaveApps.LIVE_WALLPAPER_PACKAGE, WaveApps.LIVE_WALLPAPER_PACKAGE + ".Main");
        // Registering a MAIN/LAUNCHER activity in the shadow package manager makes the app count
        // as installed for the second post.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher,
                new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        EventBus.getInstance().post(new OpenMoreLiveWallpapersEvent());
        shadowOf(Looper.getMainLooper()).idle();
        Intent setup = shadowOf(activity).getNextStartedActivity();
        assertEquals(launcher, setup.getComponent());
        assertEquals("detail", setup.getStringExtra("appScreen"));
        assertEquals("the paired wallpaper", "piratesship", setup.getStringExtra("shortName"));
    }
}
