/*
 * Runs Main from a fresh start to its main screen. The test first expects the overlay-permission
 * settings screen. It fakes the user's return with a pause and resume while the permission stays
 * missing. Then it checks that the loading screen is gone, the five entry points are shown and the
 * navigation drawer is unlocked.
 */
package com.privolor.keyboard.theme.supercolor;

import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's start: consent, remote config and the splash bring Main to its main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Before
    public void setUp() {
        AppTestSupport.prepare();
    }

    @Test
    public void startReachesMainScreen() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // On the first start the app asks once for the overlay permission; the user comes back without it.
        waitFor("the overlay permission screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(main).getNextStartedActivity().getAction());
        // Pausing and resuming stands in for coming back from settings; the overlay permission is
        // still not granted.
        controller.pause().resume();
        // A click listener on set keyboard is the signal that the main screen is wired up.
        waitFor("the main screen", () -> main.findViewById(R.id.set_keyboard).hasOnClickListeners());
        assertTrue(main.findViewById(R.id.loadingScreen).getVisibility() != View.VISIBLE);
        // Each of the five entry points must be on screen, not only present in the layout.
        for (int id : new int[]{R.id.set_keyboard, R.id.set_wallpaper, R.id.more_themes, R.id.best_theme_parent, R.id.rate_theme}) {
            assertTrue(main.findViewById(id).isShown());
        }
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(android.view.Gravity.START));
        System.out.println("Main reached its main screen: set keyboard, set wallpaper, more themes, best theme, rate.");
    }
}
