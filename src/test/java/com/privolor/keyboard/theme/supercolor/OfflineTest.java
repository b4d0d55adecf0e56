/*
 * Checks how Main behaves when the device reports no network and the API base URL points at a
 * local port where nothing listens. Before each test, setUp fakes a disconnected Wi-Fi network
 * through the shadow ConnectivityManager and redirects api_base_url. tearDown puts the shared test
 * server address back. The single test drives Main to its main screen and waits for the failures
 * of the start-up prefetch. It then taps both buttons and counts the toasts they leave behind.
 */
package com.privolor.keyboard.theme.supercolor;

import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.helper.ThemesCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/** Without a network Main skips the splash to its main screen, and set keyboard / set wallpaper only ask for the network. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.prepare();
        // The shadow reports the active network as a disconnected Wi-Fi connection, so every
        // connectivity check in the app sees no internet.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Port 0 lets the system pick a free port. The socket closes when the try block ends, so
        // nothing listens there and requests to this base URL fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("api_base_url", "http://localhost:" + socket.getLocalPort() + "/");
        }
    }

    @After
    public void tearDown() {
        // System properties outlive a test, so the real server address has to be restored or later
        // test classes in the same JVM would also hit the dead port.
        System.setProperty("api_base_url", AppTestSupport.SERVER);
    }

    @Test
    public void offlineStartReachesMainScreenAndButtonsAskForNetwork() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitFor("the main screen", () -> main.findViewById(R.id.set_keyboard).hasOnClickListeners());
        assertTrue(main.findViewById(R.id.loadingScreen).getVisibility() != View.VISIBLE);
        // The splash loop and what follows it (ads, the overlay permission screen) are skipped.
        assertNull(shadowOf(main).peekNextStartedActivity());
        // The start's prefetch of the lists fails and says so; the buttons must not fetch again.
        waitFor("the prefetch failures", () -> ShadowToast.showedToast("Fetching keyboards failed")
                && ShadowToast.showedToast("Fetching wallpapers failed") && ShadowToast.showedToast("Fetching premium themes failed"));
        // Clearing the recorded toasts makes the count of 2 below hold only the toasts from the
        // two taps.
        ShadowToast.reset();
        main.findViewById(R.id.set_keyboard).performClick();
        long tapped = System.currentTimeMillis();
        // The second tap waits past 2100 ms so it falls outside the 2 s throttle and is not
        // dropped. With two counted toasts, each button answered once.
        waitFor("the 2 s tap throttle", () -> System.currentTimeMillis() - tapped > 2100);
        main.findViewById(R.id.set_wallpaper).performClick();
        waitFor("a moment", () -> System.currentTimeMillis() - tapped > 2500);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Please enable your internet connection to continue", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).peekNextStartedActivity());
        assertTrue(ThemesCache.get().getKeyboards(main).isEmpty() && ThemesCache.get().getWallpapers(main).isEmpty());
    }
}
