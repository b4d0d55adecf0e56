/*
 * Runs CustomizationActivity's keyboard carousel against the test server. It checks how many
 * themes each page adds, how a failed or interrupted page request is retried, and which action the
 * download button takes. It also checks that a stored config adds a paired theme and that premium
 * users get the customization fragment. The IO scheduler is swapped for a trampoline so that page
 * requests run in line. The select helper confirms a selection through the stored
 * last_selected_position preference. tearDown restores the global Rx hooks and the premium
 * singleton, so one test cannot leak into the next.
 */
package com.privolor.keyboard.theme.supercolor.customization;

import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.keyboard.data.ConfigManager;
import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.ads.PremiumState;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.helper.ThemesCache;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;
import com.privolor.keyboard.theme.utils.WaveApps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;
import wave.themes.data.api.ThemesRepository;

/** The keyboard carousel's rules: paired theme from the stored config, paging, the button's two actions, premium users. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardCarouselTest {
    private Context app;

    @Before
    public void setUp() {
        AppTestSupport.prepare();
        app = RuntimeEnvironment.getApplication();
        // Page requests answer in line, so a selection's page has arrived once the main looper is idle.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // This seeds the themes cache with page 0 of keyboards. It depends on the trampoline set
        // just above, so the fetch completes on this thread before the activity is built.
        ThemesCache.get().saveKeyboards(app, ThemesRepository.get().fetchKeyboards(ThemeUtils.getMarketLink(), 0).blockingFirst());
    }

    @After
    public void tearDown() {
        // Both RxJavaPlugins and PremiumState are process-wide, so a scheduler or premium flag
        // left over from one test would change the paging or the screen in later tests.
        RxJavaPlugins.reset();
        PremiumState.getInstance().isPremium = false;
    }

    private void storeConfig() {
        // A one-element array lets the lambda flip a flag, since a captured local has to be
        // effectively final.
        boolean[] stored = {false};
        ConfigManager.get().onAvailableRequest(app, config -> stored[0] = true);
        waitFor("the config", () -> stored[0]);
    }

    /**
     * Scrolls the carousel to a position and then waits until the preference reads "kb_" plus that
     * position, for example "kb_2" for position 2. The wait checks the stored value, not the
     * scroll. If the position is already stored, the helper returns at once, even if no new
     * selection took place.
     */
    private static void select(FragmentActivity screen, int position) {
        ((RecyclerView) screen.findViewById(R.id.carousel)).scrollToPosition(position);
        waitFor("theme " + position + " selected", () -> ("kb_" + position).equals(RuntimeEnvironment.getApplication()
                .getSharedPreferences(ResourcePrefs.PREFS_NAME, Context.MODE_PRIVATE).getString("last_selected_position", "")));
    }

    @Test
    public void withoutStoredConfigSavedThemesPageUntilAnEmptyPage() {
        CustomizationActivity screen = Robolectric.buildActivity(CustomizationActivity.class).setup().get();
        RecyclerView carousel = screen.findViewById(R.id.carousel);
        TextView button = screen.findViewById(R.id.wallpaper_download);
        select(screen, 0);
        // With no stored config, the first page gives three items and the button offers a
        // download.
        assertEquals(3, carousel.getAdapter().getItemCount());
        assertEquals(screen.getString(R.string.download_theme), button.getText().toString());

        // Selecting the last loaded item, index 2, asks for the next page. Idling the looper
        // delivers it, which brings the count to six.
        select(screen, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, carousel.getAdapter().getItemCount());
        // The server has no third page: the list stays as it was, and a later try asks again.
        select(screen, 5);
        // Picasso hands results over in timed batches, so the clock has to move on.
        waitFor("the selected theme's preview shows the button", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return button.getVisibility() == View.VISIBLE;
        });
        // This lets the request for the missing third page finish. The list is expected to keep
        // its six items.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, carousel.getAdapter().getItemCount());
        // Moving away to 4 and back to 5 makes a real selection change, which is what sends the
        // request a second time.
        select(screen, 4);
        select(screen, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, carousel.getAdapter().getItemCount());
    }

    @Test
    public void pageThatFailsOrIsCutOffByPauseIsAskedForAgain() {
        ActivityController<CustomizationActivity> controller = Robolectric.buildActivity(CustomizationActivity.class).setup();
        CustomizationActivity screen = controller.get();
        RecyclerView carousel = screen.findViewById(R.id.carousel);
        select(screen, 0);
        // Port 1 on localhost refuses connections, so the page request for index 2 fails. The base
        // URL is restored right after the looper has been idled.
        System.setProperty("api_base_url", "http://localhost:1/");
        select(screen, 2);
        shadowOf(Looper.getMainLooper()).idle();
        System.setProperty("api_base_url", AppTestSupport.SERVER);
        assertEquals("the failed page added nothing", 3, carousel.getAdapter().getItemCount());

        // A fresh TestScheduler never runs its work unless it is advanced, so the page request for
        // index 2 stays pending until the pause cuts it off.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> new TestScheduler());
        // Stepping to 1 before 2 matters because 2 is already stored. Without the step,
        // select(screen, 2) would return at once and no request would be made.
        select(screen, 1);
        select(screen, 2);
        controller.pause();
        // The trampoline is put back before resume, so the retry triggered by the next selections
        // completes in line.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        controller.resume();
        select(screen, 1);
        select(screen, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, carousel.getAdapter().getItemCount());
    }

    @Test
    public void downloadOpensTheInstalledThemeOrItsStorePage() {
        CustomizationActivity screen = Robolectric.buildActivity(CustomizationActivity.class).setup().get();
        TextView button = screen.findViewById(R.id.wallpaper_download);
        select(screen, 0);
        button.performClick();
        // The oceanwaves package is not installed yet, so the click opens its market page with a
        // referrer.
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details?id=com.privolor.keyboard.theme.oceanwaves&referrer="));

        // Once the package is installed, the same click launches the app instead of its store
        // page.
        AppTestSupport.installApp("com.privolor.keyboard.theme.oceanwaves");
        button.performClick();
        assertEquals("com.privolor.keyboard.theme.oceanwaves", shadowOf(screen).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void pairedThemeWithoutWaveKeyboardShowsTheApplyReminder() {
        storeConfig();
        CustomizationActivity screen = Robolectric.buildActivity(CustomizationActivity.class).setup().get();
        TextView button = screen.findViewById(R.id.wallpaper_download);
        select(screen, 0);
        // The stored config adds the paired theme, which makes four items, and the button switches
        // to Apply.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.carousel)).getAdapter().getItemCount());
        assertEquals(screen.getString(R.string.apply), button.getText().toString());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = screen.getSupportFragmentManager().findFragmentByTag("ForgotApplyKeyboard");
        assertTrue(dialog instanceof ForgotApplyKeyboardDialog);
        assertTrue(((DialogFragment) dialog).getDialog().isShowing());
        // When the Wave keyboard is missing, Apply only shows the reminder dialog and starts no
        // activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void premiumUserGetsTheCustomizationScreen() {
        PremiumState.getInstance().isPremium = true;
        CustomizationActivity screen = Robolectric.buildActivity(CustomizationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment content = screen.getSupportFragmentManager().findFragmentById(R.id.activity_simple_content);
        assertTrue(content instanceof FragmentCustomization);
        assertTrue(content.getChildFragmentManager().findFragmentByTag("ApplyFragment") instanceof ApplyFragment);
        LinearLayout fonts = screen.findViewById(R.id.customization_fonts);
        // Five font options and two sound options are expected.
        assertEquals(5, fonts.getChildCount());
        assertEquals(2, ((LinearLayout) screen.findViewById(R.id.customization_sounds)).getChildCount());
        // The first font option holds the active text colour. After the third option is clicked,
        // that colour moves to the third option and leaves the first.
        int active = ((FontOptionView) fonts.getChildAt(0)).label.getCurrentTextColor();
        fonts.getChildAt(2).performClick();
        assertEquals(active, ((FontOptionView) fonts.getChildAt(2)).label.getCurrentTextColor());
        assertNotEquals(active, ((FontOptionView) fonts.getChildAt(0)).label.getCurrentTextColor());

        // Apply without the Wave keyboard offers it for download.
        screen.findViewById(R.id.fragment_apply_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("ForgotApplyKeyboard") instanceof ForgotApplyKeyboardDialog);
        // With the keyboard package installed, the same Apply button launches it instead of
        // showing the dialog.
        AppTestSupport.installApp(WaveApps.KEYBOARD_PACKAGE);
        screen.findViewById(R.id.fragment_apply_download).performClick();
        assertEquals(WaveApps.KEYBOARD_PACKAGE, shadowOf(screen).getNextStartedActivity().getComponent().getPackageName());
        assertFalse(screen.getSupportActionBar().isShowing());
    }
}
