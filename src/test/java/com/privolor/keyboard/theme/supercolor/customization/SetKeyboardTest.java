package com.privolor.keyboard.theme.supercolor.customization;

import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.helper.ThemesCache;
import com.privolor.keyboard.theme.utils.WaveApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Set keyboard: the keyboards are fetched and cached, then the carousel shows the paired and saved themes. */
@RunWith(RobolectricTestRunner.class)
public class SetKeyboardTest {
    private Context app;

    @Before
    public void setUp() {
        AppTestSupport.prepare();
        app = RuntimeEnvironment.getApplication();
    }

    private Main startMain() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        waitFor("the overlay permission screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        shadowOf(main).getNextStartedActivity();
        controller.pause().resume();
        waitFor("the main screen", () -> main.findViewById(R.id.set_keyboard).hasOnClickListeners());
        return main;
    }

    @Test
    public void setKeyboardOpensCarouselOfPairedAndSavedThemes() {
        Main main = startMain();
        System.out.println("T5 " + System.currentTimeMillis());
        waitFor("the keyboards prefetch", () -> !ThemesCache.get().getKeyboards(app).isEmpty());
        app.getSharedPreferences("themes_cache", Context.MODE_PRIVATE).edit().clear().commit();

        System.out.println("T5 " + System.currentTimeMillis());
        main.findViewById(R.id.set_keyboard).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals(main.getString(R.string.fetch_themes_loading_dialog_message), ((TextView) loading.findViewById(R.id.progressMessage)).getText().toString());
        waitFor("the keyboard screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(!loading.isShowing());
        assertEquals(3, ThemesCache.get().getKeyboards(app).size());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomizationActivity.class.getName(), intent.getComponent().getClassName());

        CustomizationActivity screen = Robolectric.buildActivity(CustomizationActivity.class, intent).setup().get();
        KeyboardsCarouselFragment fragment = (KeyboardsCarouselFragment) screen.getSupportFragmentManager().findFragmentById(R.id.activity_simple_content);
        assertNotNull(fragment);
        RecyclerView carousel = screen.findViewById(R.id.carousel);
        TextView button = screen.findViewById(R.id.wallpaper_download);
        waitFor("the first theme selected", () -> button.getText().toString().equals(screen.getString(R.string.apply)));
        assertEquals(4, carousel.getAdapter().getItemCount());
        System.out.println("T5 " + System.currentTimeMillis());

        // Selecting the last theme loads the next page and appends it.
        carousel.scrollToPosition(3);
        waitFor("the next page", () -> carousel.getAdapter().getItemCount() == 7);
        assertEquals(screen.getString(R.string.download_theme), button.getText().toString());
        System.out.println("T5 " + System.currentTimeMillis());

        // The paired theme is applied in the installed Wave keyboard.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new android.content.ComponentName(WaveApps.KEYBOARD_PACKAGE, "Launcher"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new android.content.ComponentName(WaveApps.KEYBOARD_PACKAGE, "Launcher"), filter);
        carousel.scrollToPosition(0);
        waitFor("the paired theme selected", () -> button.getText().toString().equals(screen.getString(R.string.apply)));
        button.performClick();
        Intent launch = shadowOf(screen).getNextStartedActivity();
        assertEquals(WaveApps.KEYBOARD_PACKAGE, launch.getComponent().getPackageName());
        assertEquals("local", launch.getStringExtra("intent_type"));
        assertEquals("com.privolor.keyboard.theme.piratesanimatedkeyboard", launch.getStringExtra("theme_name"));
    }
}
