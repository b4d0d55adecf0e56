/*
 * Exercises the rate-theme button on Main through the alert dialog it opens. rateAndOk is the
 * shared step: it taps the button, takes the newest AlertDialog, presses its positive button and
 * runs the main looper. The first test makes market: links resolvable and checks the store intent.
 * The second checks that OK starts nothing, both when no app handles the link and when the network
 * is reported down.
 */
package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Rate theme: the rate dialog sends the user to the store page; offline it only says a connection is needed. */
@RunWith(RobolectricTestRunner.class)
public class RateThemeTest {
    @Before
    public void setUp() {
        AppTestSupport.prepare();
    }

    /** Taps rate theme and OK in the dialog it shows; answers the dialog. */
    private static AlertDialog rateAndOk(Main main) {
        main.findViewById(R.id.rate_theme).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the click run, such as closing the dialog,
        // before the caller inspects the dialog or the started activities.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void rateDialogOpensStorePage() {
        // Without an installed app that handles market: links the store intent would not resolve,
        // and nothing would be started.
        AppTestSupport.installStoreApp();
        Main main = AppTestSupport.startMain().get();
        assertEquals(main.getString(R.string.rateapp), shadowOf(rateAndOk(main)).getTitle().toString());
        assertEquals("market://details?id=com.privolor.keyboard.theme.piratesanimatedkeyboard", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void offlineOrWithoutStoreNothingOpens() {
        Main main = AppTestSupport.startMain().get();
        // No app handles market: links, so OK only closes the dialog.
        assertFalse(rateAndOk(main).isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Once offline, the rate button shows a different dialog, the one whose message is read
        // below. Pressing OK in it only closes it.
        AlertDialog dialog = rateAndOk(main);
        assertEquals(main.getString(R.string.you_need_internet), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
