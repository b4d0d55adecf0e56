/*
 * Checks that Main reads an app link's query parameters into ResourcePrefs and the shared
 * preferences. The link can arrive in the starting intent's al_applink_data extra or from the
 * deferred lookup. The DeferredLinkServer shadow replaces AppLinkData.fetchDeferredAppLinkData and
 * answers on its own thread with whatever intent the static answer field holds, so that test has
 * to wait for the result. setUp clears answer, so the other tests get no deferred link. The
 * remaining tests cover a link without parameters and a mailto link.
 */
package com.privolor.keyboard.theme.supercolor;

import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.applinks.AppLinkData;
import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A Facebook app link, opened directly or fetched as a deferred install link, stores the app's settings from its parameters. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeepLinkTest.DeferredLinkServer.class)
public class DeepLinkTest {
    /**
     * One link sets all five parameters; referrerfbad is percent-encoded as "ad%201" and is
     * expected back in Main as "ad+1".
     */
    private static final String LINK = "https://fb.example/app?keyboardapp=wavekb&firstbutton=lw&mainfeature=lw&color=red&referrerfbad=ad%201";
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(ResourcePrefs.PREFS_NAME, Context.MODE_PRIVATE);

    /** Facebook's server answering the deferred link lookup (null: no link). */
    @Implements(AppLinkData.class)
    public static class DeferredLinkServer {
        /**
         * The field is static so a test can set it before Main starts; it is read when the lookup
         * is made.
         */
        static Intent answer;

        @Implementation
        protected static void fetchDeferredAppLinkData(Context context, AppLinkData.CompletionHandler handler) {
            Intent link = answer;
            // A separate thread delivers the answer, so the result arrives after startup and has
            // to be polled for.
            new Thread(() -> handler.onDeferredAppLinkDataFetched(AppLinkData.createFromAlApplinkData(link))).start();
        }
    }

    private static Intent appLink(String target) {
        Bundle data = new Bundle();
        data.putString("target_url", target);
        // The link is built as a VIEW intent whose al_applink_data bundle holds target_url.
        return new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", data);
    }

    @Before
    public void setUp() {
        AppTestSupport.prepare();
        DeferredLinkServer.answer = null;
    }

    @Test
    public void appLinkStoresItsSettings() {
        ActivityController<Main> controller = AppTestSupport.startMain(appLink(LINK).setClass(app, Main.class));
        Main main = controller.get();
        assertEquals("wavekb", prefs.getString("keyboard_app", null));
        assertEquals("lw", prefs.getString("first_button", null));
        assertTrue(ResourcePrefs.isMainFeatureLw(main));
        assertEquals("red", ResourcePrefs.getColor(main));
        assertEquals("ad+1", main.fbAdReferrer);
        // The test counter goes up to 1 because "red" is a colour, unlike "nocolor" in the
        // deferred test.
        assertEquals(1, prefs.getInt("test_deeplink_count", 0));

        // The link is used once: coming back to Main does not store it again.
        ResourcePrefs.setMainFeature(main, "kb");
        // Pausing and resuming runs Main's resume path again; the main feature staying "kb" shows
        // the link was not applied a second time.
        controller.pause().resume();
        assertFalse(ResourcePrefs.isMainFeatureLw(main));
    }

    @Test
    public void deferredLinkStoresItsSettings() {
        DeferredLinkServer.answer = appLink(LINK.replace("color=red", "color=nocolor"));
        Main main = AppTestSupport.startMain().get();
        // Polls until the background callback has stored keyboard_app.
        waitFor("the deferred link", () -> "wavekb".equals(prefs.getString("keyboard_app", null)));
        assertTrue(ResourcePrefs.isMainFeatureLw(main));
        // "nocolor" is no colour: no test event is counted.
        assertEquals("nocolor", ResourcePrefs.getColor(main));
        assertEquals(0, prefs.getInt("test_deeplink_count", 0));
    }

    @Test
    public void linkWithoutParametersKeepsDefaults() {
        Main main = AppTestSupport.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("https://fb.example/app")).setClass(app, Main.class)).get();
        // Without parameters the main feature type keeps its default "kb".
        assertEquals("kb", ResourcePrefs.getMainFeatureType(main));
        assertFalse(prefs.contains("keyboard_app") || prefs.contains("color") || main.fbAdReferrer != null);
    }

    @Test
    public void malformedLinkIsLoggedAndIgnored() {
        // A mailto URI carries none of the link's parameters; Main neither finishes nor stores
        // keyboard_app.
        Main main = AppTestSupport.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:crew@fb.example")).setClass(app, Main.class)).get();
        assertFalse(main.isFinishing() || prefs.contains("keyboard_app"));
    }
}
