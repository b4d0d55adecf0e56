/*
 * Drives Main under Robolectric and checks that the logo starts MainControlPanel on the seventh
 * click of each run of seven clicks. It then builds that panel from the captured intent and checks
 * that it shows the loaded config's help URL and a stored resource preference. tapLogo clicks and
 * then takes the next started activity, so each call sees only what its own clicks started.
 */
package com.privolor.keyboard.theme.supercolor.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Seven taps on the logo open the control panel, with the stored config and resource preferences. */
@RunWith(RobolectricTestRunner.class)
public class MainControlPanelTest {
    @Before
    public void setUp() {
        AppTestSupport.prepare();
    }

    /**
     * Returns null when the clicks started nothing; getNextStartedActivity removes the intent it
     * returns, so an intent from earlier clicks is never seen twice.
     */
    private static Intent tapLogo(Main main, int times) {
        View logo = main.findViewById(R.id.main_icon);
        for (int i = 0; i < times; i++) logo.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void sevenLogoTapsOpenControlPanel() {
        Main main = AppTestSupport.startMain().get();
        // Six clicks stay below the threshold, so no activity has been started yet.
        assertNull(tapLogo(main, 6));
        Intent panel = tapLogo(main, 1);
        assertEquals(MainControlPanel.class.getName(), panel.getComponent().getClassName());
        // The count starts over: six more taps open nothing, the seventh opens it again.
        assertNull(tapLogo(main, 6));
        assertEquals(MainControlPanel.class.getName(), tapLogo(main, 1).getComponent().getClassName());

        // Stored before the panel is built, so its prefs text already holds the value, shown as "
        // = kb".
        ResourcePrefs.setSection(main, "kb");
        // Built from the first captured intent; setup takes it through create, start and resume,
        // so both text views are filled before they are read.
        MainControlPanel controlPanel = Robolectric.buildActivity(MainControlPanel.class, panel).setup().get();
        String config = ((TextView) controlPanel.findViewById(R.id.control_panel_config)).getText().toString();
        assertTrue(config, config.contains(ConfigResponse.load(main).helpUrl));
        String prefs = ((TextView) controlPanel.findViewById(R.id.control_panel_prefs)).getText().toString();
        assertTrue(prefs, prefs.contains(" = kb"));
    }
}
