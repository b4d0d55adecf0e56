/*
 * Tests the Best theme entry on Main and the premium app screen. By default a click shows the
 * premium app dialog; its preview reaches PREVIEW_IMAGE, and its download opens STORE_PAGE. When
 * the remote flag is off, the click opens STORE_PAGE directly. A stored config without premium app
 * data still opens the dialog. A separate test checks that back on PremiumAppActivity finishes it.
 */
package com.privolor.keyboard.theme.supercolor.premiumapp;

import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.callscreen.ExoPlayerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import io.reactivex.observers.TestObserver;

/** Best theme: the premium app's dialog (preview, download to its store page) or straight to the store page. */
@RunWith(RobolectricTestRunner.class)
public class BestThemeTest {
    /**
     * The referrer is percent-encoded. Its utm_term is encoded twice, so each plus arrives as
     * %252B.
     */
    private static final String STORE_PAGE = "market://details?id=com.example.neonpremium&referrer=utm_source%3D"
            + "com.privolor.keyboard.theme.piratesanimatedkeyboard%26utm_medium%3Dkbt_premium%26utm_term%3Dfree%252Bpremium%252Bkeyboard";

    @Before
    public void setUp() {
        AppTestSupport.prepare();
        AppTestSupport.installStoreApp();
    }

    @Test
    public void bestThemeShowsPremiumAppDialogWhoseDownloadOpensStorePage() {
        Main main = AppTestSupport.startMain().get();
        main.findViewById(R.id.best_theme_parent).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The premium app dialog is found under this fragment tag.
        PremiumAppDetailFragment dialog = (PremiumAppDetailFragment) main.getSupportFragmentManager().findFragmentByTag("WallpaperDetailFragV2");
        assertTrue(dialog.getDialog().isShowing());
        ExoPlayerFragment player = (ExoPlayerFragment) dialog.getChildFragmentManager().findFragmentByTag("ExoPlayerFragment");
        // Subscribing records every state the player emits from now on, so the wait below can look
        // for PREVIEW_IMAGE.
        TestObserver<ExoPlayerFragment.State> states = player.getStateStream().test();
        // Picasso hands results over in timed batches, so the clock has to move on.
        waitFor("the premium app's preview", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return states.values().contains(ExoPlayerFragment.State.PREVIEW_IMAGE);
        });

        dialog.requireView().findViewById(R.id.wallpaper_detail_download).performClick();
        assertEquals(STORE_PAGE, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutDialogBestThemeOpensStorePage() {
        Main main = AppTestSupport.startMain().get();
        // The flag is changed after Main has started and before the click, so the click handler is
        // what reads it.
        AppTestSupport.setRemoteConfig("premium_app_dialog_enabled", false);
        main.findViewById(R.id.best_theme_parent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("WallpaperDetailFragV2"));
        assertEquals(STORE_PAGE, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void configWithoutPremiumAppStillOpensTheDialog() {
        Main main = AppTestSupport.startMain().get();
        // This overwrites the stored config with JSON that has only a cdn field.
        main.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putString("config_response", "{\"cdn\":\"x\"}").commit();
        main.findViewById(R.id.best_theme_parent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("WallpaperDetailFragV2"));
    }

    @Test
    public void backInPremiumAppScreenLeavesThroughItsViewModel() {
        PremiumAppActivity screen = Robolectric.buildActivity(PremiumAppActivity.class).setup().get();
        assertNotNull(screen.getSupportFragmentManager().findFragmentById(R.id.activity_simple_content));
        screen.onBackPressed();
        // After back, the activity is finishing.
        assertTrue(screen.isFinishing());
    }
}
