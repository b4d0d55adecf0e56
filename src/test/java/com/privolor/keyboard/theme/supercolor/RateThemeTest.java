package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Rate theme: the rate dialog sends the user to the store page; offline it only says a connection is needed. */
@RunWith(RobolectricTestRunner.class)
public class RateThemeTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppTestSupport.prepare();
    }

    private AlertDialog tapRate(Main main) {
        main.findViewById(R.id.rate_theme).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rateDialogOpensStorePage() {
        ComponentName store = new ComponentName("store", "store.Details");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        market.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
        Main main = AppTestSupport.startMain().get();

        AlertDialog dialog = tapRate(main);
        assertEquals(main.getString(R.string.rateapp), shadowOf(dialog).getTitle().toString());
        click(dialog);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.privolor.keyboard.theme.piratesanimatedkeyboard", intent.getDataString());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
    }

    @Test
    public void offlineOrWithoutStoreNothingOpens() {
        Main main = AppTestSupport.startMain().get();
        // No app handles market:// links: OK closes the dialog and nothing is started.
        click(tapRate(main));
        assertNull(shadowOf(main).getNextStartedActivity());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        AlertDialog dialog = tapRate(main);
        assertEquals(main.getString(R.string.you_need_internet), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() != android.view.View.VISIBLE);
        click(dialog);
        assertTrue(!dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
