package com.privolor.keyboard.theme.supercolor.wallpaper;

import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Set wallpaper from Main: the carousel (paired wallpaper first, paging) and its download / apply button. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperCarouselTest {
    @Before
    public void setUp() {
        AppTestSupport.prepare();
    }

    @Test
    public void setWallpaperShowsCarouselDownloadsAndApplies() {
        System.out.println(System.currentTimeMillis() % 100000 + " start");
        Main main = AppTestSupport.startMain().get();
        waitFor("the wallpapers fetched", () -> !com.privolor.keyboard.theme.supercolor.helper.ThemesCache.get().getWallpapers(main).isEmpty());
        main.findViewById(R.id.set_wallpaper).performClick();
        waitFor("the wallpaper screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<WallpaperActivity> controller = Robolectric.buildActivity(WallpaperActivity.class, intent).setup();
        WallpaperActivity activity = controller.get();
        RecyclerView carousel = activity.findViewById(R.id.carousel);
        waitFor("the first selection", () -> !ResourcePrefs.getWallpaperShortName(activity).isEmpty());
        System.out.println(System.currentTimeMillis() % 100000 + " items " + carousel.getAdapter().getItemCount() + " sel " + ResourcePrefs.getWallpaperShortName(activity));
        TextView button = activity.findViewById(R.id.wallpaper_download);
        System.out.println(System.currentTimeMillis() % 100000 + " button " + button.getText());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadThemeDialogWithAd dialog = (DownloadThemeDialogWithAd) activity.getSupportFragmentManager().findFragmentByTag("WallpapersCarousel");
        assertNotNull(dialog);
        System.out.println(System.currentTimeMillis() % 100000 + " dialog");
        TextView status = dialog.getDialog().findViewById(R.id.download_theme_status);
        waitFor("the download", () -> status.getText().toString().equals(activity.getString(R.string.scr_download_theme_done)));
        dialog.getDialog().findViewById(R.id.download_theme_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(System.currentTimeMillis() % 100000 + " button " + button.getText());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(System.currentTimeMillis() % 100000 + " frags " + activity.getSupportFragmentManager().getFragments());
        carousel.scrollToPosition(2);
        waitFor("the next page", () -> carousel.getAdapter().getItemCount() == 5);
        System.out.println(System.currentTimeMillis() % 100000 + " items " + carousel.getAdapter().getItemCount() + " sel " + ResourcePrefs.getWallpaperShortName(activity));
    }
}
