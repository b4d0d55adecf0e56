/*
 * Covers the set-keyboard button when the themes cache is empty. startWithEmptyCache lets Main's
 * start-up prefetch fill the cache, then wipes the themes_cache preferences so the tap has to
 * fetch again. The success test follows the fetch through the loading dialog into
 * CustomizationActivity, pages its carousel and applies the paired theme once the keyboard app is
 * installed. The failure test points the API at a missing path and checks that nothing is cached
 * or opened.
 */
package com.privolor.keyboard.theme.supercolor;

import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.customization.CustomizationActivity;
import com.privolor.keyboard.theme.supercolor.customization.KeyboardsCarouselFragment;
import com.privolor.keyboard.theme.supercolor.helper.ThemesCache;
import com.privolor.keyboard.theme.utils.WaveApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Set keyboard: on an empty cache the keyboards are fetched and cached, then the carousel opens. */
@RunWith(RobolectricTestRunner.class)
public class SetKeyboardTest {
    private Context app;

    @Before
    public void setUp() {
        AppTestSupport.prepare();
        app = RuntimeEnvironment.getApplication();
    }

    /** Main up to its main screen, with the keyboards cache emptied once the start-up prefetch has filled it. */
    private Main startWithEmptyCache() {
        Main main = AppTestSupport.startMain().get();
        // Waiting for the prefetch first matters. If the clear ran earlier, the prefetch could
        // write after it and refill the cache.
        waitFor("the keyboards prefetch", () -> !ThemesCache.get().getKeyboards(app).isEmpty());
        // commit() writes synchronously, so the cache is already empty when the button is tapped.
        app.getSharedPreferences("themes_cache", Context.MODE_PRIVATE).edit().clear().commit();
        return main;
    }

    @Test
    public void setKeyboardFetchesThemesThenAppliesThePairedTheme() {
        Main main = startWithEmptyCache();
        main.findViewById(R.id.set_keyboard).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals(main.getString(R.string.fetch_themes_loading_dialog_message), ((TextView) loading.findViewById(R.id.progressMessage)).getText().toString());
        // The fetch completes asynchronously, so the test polls until Main has started the next
        // activity.
        waitFor("the keyboard screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertFalse(loading.isShowing());
        // The fetch brings back 3 keyboards, and all of them are stored in the cache.
        assertEquals(3, ThemesCache.get().getKeyboards(app).size());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomizationActivity.class.getName(), intent.getComponent().getClassName());

        CustomizationActivity screen = Robolectric.buildActivity(CustomizationActivity.class, intent).setup().get();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.activity_simple_content) instanceof KeyboardsCarouselFragment);
        RecyclerView carousel = screen.findViewById(R.id.carousel);
        TextView button = screen.findViewById(R.id.wallpaper_download);
        // The paired theme from the stored config comes first, then the saved page.
        waitFor("the paired theme selected", () -> button.getText().toString().equals(screen.getString(R.string.apply)));
        // 4 items are the paired theme plus a first page of 3.
        assertEquals(4, carousel.getAdapter().getItemCount());
        // Scrolling to the last item loads the next page: 4 + 3 = 7 items.
        carousel.scrollToPosition(3);
        waitFor("the next page", () -> carousel.getAdapter().getItemCount() == 7);
        // Away from the paired theme, the button offers download_theme instead of apply.
        assertEquals(screen.getString(R.string.download_theme), button.getText().toString());

        // Installing the keyboard app gives the apply tap below a package to launch.
        AppTestSupport.installApp(WaveApps.KEYBOARD_PACKAGE);
        carousel.scrollToPosition(0);
        waitFor("the paired theme selected again", () -> button.getText().toString().equals(screen.getString(R.string.apply)));
        button.performClick();
        Intent launch = shadowOf(screen).getNextStartedActivity();
        assertEquals(WaveApps.KEYBOARD_PACKAGE, launch.getComponent().getPackageName());
        // The launch carries "local" as intent_type and this app's own package name as theme_name.
        assertEquals("local", launch.getStringExtra("intent_type"));
        assertEquals("com.privolor.keyboard.theme.piratesanimatedkeyboard", launch.getStringExtra("theme_name"));
    }

    @Test
    public void failedFetchClosesTheDialogWithAMessageAndOpensNothing() {
        Main main = startWithEmptyCache();
        // A path the test server does not serve makes the keyboards fetch fail, which should
        // produce the failure toast.
        System.setProperty("api_base_url", AppTestSupport.SERVER + "missing/");
        main.findViewById(R.id.set_keyboard).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("the failure message", () -> "Fetching keyboards failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loading.isShowing());
        assertTrue(ThemesCache.get().getKeyboards(app).isEmpty());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
