package com.privolor.keyboard.theme.supercolor;

import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;
import com.privolor.keyboard.theme.utils.WaveApps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

/** Back on the main screen: the reminder dialogs in the order of what is still undone, the exit dialog, and exit. */
@RunWith(RobolectricTestRunner.class)
public class BackTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppTestSupport.prepare();
    }

    @After
    public void restoreRemoteConfig() {
        await(FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults));
    }

    private static void await(Task<?> task) {
        waitFor("remote config defaults", task::isComplete);
    }

    /** Presses back and answers the reminder shown as "tag case", or "exit" when Main finishes. */
    private static String back(Main main) {
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        if (main.isFinishing()) return "exit";
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return f.getTag() + " " + f.requireArguments().getString("event_param_case") + " " + f.requireArguments().getSerializable("next_screen");
            }
        }
        return "none";
    }

    private static void dismiss(Main main, String tag) {
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backShowsReminderAndItsCloseExits() {
        Main main = AppTestSupport.startMain().get();
        assertEquals("ForgotApplyWallpaper 8 WALLPAPER_DETAIL", back(main));
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ForgotApplyWallpaper");
        dialog.getDialog().findViewById(R.id.wallpaper_forgot_btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void remindersFollowWhatIsStillUndone() {
        Main main = AppTestSupport.startMain().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        // An open drawer is closed first (its slide is not run here).
        assertEquals("none", back(main));
        drawer.closeDrawer(Gravity.START, false);

        // The keyboard app's order: choose a wallpaper, apply it, choose a keyboard, get the keyboard app.
        assertEquals("ForgotApplyWallpaper 8 WALLPAPER_DETAIL", back(main));
        dismiss(main, "ForgotApplyWallpaper");
        ResourcePrefs.setLastSelectedWallpaper(main, "lw_deepreef");
        assertEquals("ForgotApplyWallpaper 9 WALLPAPER_APPLY", back(main));
        dismiss(main, "ForgotApplyWallpaper");
        ResourcePrefs.markWallpaperApplyStarted(main);
        assertEquals("ForgotApplyKeyboard 6 KEYBOARD_DETAIL", back(main));
        dismiss(main, "ForgotApplyKeyboard");
        ResourcePrefs.saveLastSelectedKeyboard(main, "kb_goldcoins");
        assertEquals("ForgotApplyKeyboard 7 KEYBOARD_DOWNLOAD", back(main));
        dismiss(main, "ForgotApplyKeyboard");

        // With the live wallpaper as main feature a chosen keyboard without the keyboard app reminds of the app.
        ResourcePrefs.setMainFeature(main, "lw");
        assertEquals("ForgotApplyKeyboard 5 KEYBOARD_DOWNLOAD", back(main));
        dismiss(main, "ForgotApplyKeyboard");
        ResourcePrefs.setMainFeature(main, "kb");
        ResourcePrefs.setDownloadClicked(main);
        assertEquals("exit", back(main));
    }

    @Test
    public void withoutRemindersExitDialogOrExit() {
        Main main = AppTestSupport.startMain().get();
        await(FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("exit_reminders_enabled", false)));
        ComponentName store = new ComponentName("store", "store.Details");
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addDataScheme("https");
        https.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, https);

        assertEquals("none", back(main));
        AlertDialog exitDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.exit_title), shadowOf(exitDialog).getTitle().toString());
        // OK offers the keyboard app's store page and stays; Exit leaves.
        exitDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith(WaveApps.KEYBOARD_URL + "&referrer="));
        assertFalse(main.isFinishing());
        assertEquals("none", back(main));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());

        // With the keyboard app installed back exits without asking.
        ShadowAlertDialog.reset();
        PackageInfo keyboardApp = new PackageInfo();
        keyboardApp.packageName = WaveApps.KEYBOARD_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(keyboardApp);
        assertEquals("exit", back(main));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
