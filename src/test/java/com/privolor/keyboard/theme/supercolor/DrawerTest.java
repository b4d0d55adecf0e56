/*
 * Walks the four drawer items from one running Main and checks the screen each one leads to.
 * Started activities are taken from Main's shadow one at a time. My Data and Help are then built
 * from those intents so their content can be checked. The about part relies on ShadowDialog
 * tracking the latest dialog to show that a second pick replaces the first. The help check
 * compares the URL the WebView loaded with the help URL in the stored config.
 */
package com.privolor.keyboard.theme.supercolor;

import static com.privolor.keyboard.theme.AppTestSupport.pickDrawerItem;
import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.about.AboutDialog;
import com.privolor.keyboard.theme.supercolor.help.HelpActivity;
import com.privolor.keyboard.theme.supercolor.my_data.MyDataActivity;
import com.privolor.keyboard.theme.supercolor.wallpaper.WallpaperActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Drawer → my wallpapers, my data, about, help. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    @Before
    public void setUp() {
        AppTestSupport.prepare();
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        Main main = AppTestSupport.startMain().get();

        // My wallpapers takes the set-wallpaper button's way (a fetch first when nothing is cached).
        pickDrawerItem(main, R.id.nav_my_wallpapers);
        // The wallpaper screen may start only after a fetch, so the test polls with peek, which
        // leaves the intent queued for the next line to take.
        waitFor("the wallpaper screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(WallpaperActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        pickDrawerItem(main, R.id.nav_my_data);
        // getNextStartedActivity already took the earlier intent, so this one is the My Data
        // intent.
        Intent myData = shadowOf(main).getNextStartedActivity();
        assertEquals(MyDataActivity.class.getName(), myData.getComponent().getClassName());
        // Building the activity from the same intent runs the screen as Main would have started
        // it.
        MyDataActivity myDataActivity = Robolectric.buildActivity(MyDataActivity.class, myData).setup().get();
        // isShown also needs every parent visible, so each control must actually be on screen.
        for (int id : new int[]{R.id.stop_tracking_switch, R.id.disable_personalized_ads_switch, R.id.delete_data}) {
            assertTrue(myDataActivity.findViewById(id).isShown());
        }

        // One about dialog at a time: a second pick replaces the first.
        pickDrawerItem(main, R.id.nav_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutDialog && about.isShowing());
        // Expects the about_version string formatted with "1.0".
        assertEquals(main.getString(R.string.about_version, "1.0"), ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        pickDrawerItem(main, R.id.nav_about);
        // After the second pick the first dialog is no longer showing, and the latest dialog is a
        // different object.
        assertFalse(about.isShowing());
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(about, second);
        // The OK button closes the dialog.
        second.findViewById(R.id.about_ok).performClick();
        assertFalse(second.isShowing());

        // Help shows the config's help page, served by the stub server.
        pickDrawerItem(main, R.id.nav_help);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        WebView page = helpActivity.findViewById(R.id.wv_help);
        // The URL comes from the config saved by the earlier fetch, and it must also point at the
        // test server.
        assertEquals(ConfigResponse.load(main).helpUrl, shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(AppTestSupport.SERVER));
    }
}
