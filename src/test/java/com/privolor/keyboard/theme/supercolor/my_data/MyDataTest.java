/*
 * Runs MyDataActivity's privacy controls. The tracking and personalised-ads switches each show a
 * confirm dialog before a change takes effect. The positive button and cancelling both undo the
 * change; only the negative button stores it. Delete data uses the same dialog pattern: the
 * negative button clears both preference files and shows a toast. The answer helper drives
 * whichever dialog is showing and then idles the main looper, so the dialog's effects are visible
 * to the next assertion.
 */
package com.privolor.keyboard.theme.supercolor.my_data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.helper.stats.StatsHelper;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;
import com.privolor.keyboard.theme.utils.AppPreferences;
import com.privolor.keyboard.theme.utils.ConsentUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wave.themes.prefs.PreferenceStore;

/** My data: the privacy switches ask first and store the answer; delete data clears after a confirm. */
@RunWith(RobolectricTestRunner.class)
public class MyDataTest {
    private Application app;

    @Before
    public void setUp() {
        AppTestSupport.prepare();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Idling after setup lets posted work finish, so the switches already show their stored state.
     */
    private MyDataActivity open() {
        MyDataActivity activity = Robolectric.buildActivity(MyDataActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Button 0 means cancel. This cannot clash with a real button, because BUTTON_POSITIVE is -1
     * and BUTTON_NEGATIVE is -2.
     */
    private static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        if (button == 0) dialog.cancel(); else dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchesAskFirstAndStoreTheAnswer() {
        MyDataActivity activity = open();
        Switch stopTracking = activity.findViewById(R.id.stop_tracking_switch);
        Switch disableAds = activity.findViewById(R.id.disable_personalized_ads_switch);
        assertFalse(stopTracking.isChecked());

        // "No" (the positive button) and backing out both leave tracking on and the switch off.
        stopTracking.setChecked(true);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Declining sets the switch back to off.
        assertFalse(stopTracking.isChecked());
        stopTracking.setChecked(true);
        answer(0);
        assertFalse(stopTracking.isChecked());
        assertTrue(StatsHelper.isAnalyticsEnabled(app));

        stopTracking.setChecked(true);
        // Only the negative answer confirms, and that turns analytics off.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(StatsHelper.isAnalyticsEnabled(app));
        // Turning the switch back off asks nothing and enables tracking straight away.
        stopTracking.setChecked(false);
        assertTrue(AppPreferences.isTrackingEnabled(app));

        disableAds.setChecked(true);
        answer(0);
        assertFalse(disableAds.isChecked());
        disableAds.setChecked(true);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ConsentUtils.isNonPersonalized(app));
        // A newly opened activity reads the stored non-personalised choice and shows the switch
        // on.
        assertTrue("the stored choice is shown again", ((Switch) open().findViewById(R.id.disable_personalized_ads_switch)).isChecked());
    }

    @Test
    public void deleteDataClearsOnlyAfterConfirming() {
        SharedPreferences resources = app.getSharedPreferences(ResourcePrefs.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences store = app.getSharedPreferences(PreferenceStore.PREFS_NAME, Context.MODE_PRIVATE);
        // Both preference files get an entry here, so the check after deletion can show that each
        // one was emptied.
        resources.edit().putString("section", "kb").commit();
        store.edit().putString("theme", "x").commit();
        MyDataActivity activity = open();

        activity.findViewById(R.id.delete_data).performClick();
        // The positive button cancels the deletion: the data stays and no toast appears.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("kb", resources.getString("section", null));
        assertNull(ShadowToast.getLatestToast());

        activity.findViewById(R.id.delete_data).performClick();
        // The negative button confirms the deletion and clears both files.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(resources.getAll().isEmpty() && store.getAll().isEmpty());
        assertEquals(activity.getString(R.string.delete_data_completed), ShadowToast.getTextOfLatestToast());
    }
}
