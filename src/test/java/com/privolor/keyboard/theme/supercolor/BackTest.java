/*
 * Checks what back does on Main, in order: an open drawer is closed, then a reminder dialog for
 * the first undone step appears, then either an exit dialog or a plain finish. The back helper
 * reduces each press to a string built from the dialog fragment's tag and its event_param_case and
 * next_screen arguments. It dismisses that dialog so the next press starts clean. Progress is
 * stored through ResourcePrefs between presses, so each press reflects the state saved at that
 * moment. The exit dialog test turns reminders off through remote config and changes whether the
 * keyboard app package is installed.
 */
package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.customization.CustomizationActivity;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;
import com.privolor.keyboard.theme.utils.WaveApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Back on the main screen: the reminder dialogs in the order of what is still undone, the exit dialog, and exit. */
@RunWith(RobolectricTestRunner.class)
public class BackTest {
    @Before
    public void setUp() {
        AppTestSupport.prepare();
    }

    private static void idle() {
        // Runs the work posted to the main looper, such as fragment transactions and click
        // handlers, so its effects are visible to the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses back; answers the reminder shown (then dismissed) as "tag case next", "exit" when Main finishes, else "none". */
    private static String back(Main main) {
        // Finishing is checked first because a press that exits shows no dialog; only the first
        // DialogFragment found is reported, for example "ForgotApplyKeyboard 6 KEYBOARD_DETAIL".
        main.onBackPressed();
        idle();
        if (main.isFinishing()) return "exit";
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                String shown = f.getTag() + " " + f.requireArguments().getString("event_param_case") + " " + f.requireArguments().getSerializable("next_screen");
                ((DialogFragment) f).dismiss();
                idle();
                return shown;
            }
        }
        return "none";
    }

    @Test
    public void backShowsReminderAndItsCloseExits() {
        Main main = AppTestSupport.startMain().get();
        main.onBackPressed();
        idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ForgotApplyWallpaper");
        // With nothing chosen yet, the first reminder is the wallpaper one, and its close button
        // finishes Main.
        dialog.getDialog().findViewById(R.id.wallpaper_forgot_btn_close).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void keyboardReminderApplyOpensTheKeyboardScreenWithoutAd() {
        Main main = AppTestSupport.startMain().get();
        // Choosing a wallpaper and marking its apply as started moves past both wallpaper
        // reminders to the keyboard one.
        ResourcePrefs.setLastSelectedWallpaper(main, "lw_deepreef");
        ResourcePrefs.markWallpaperApplyStarted(main);
        main.onBackPressed();
        idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ForgotApplyKeyboard");
        dialog.getDialog().findViewById(R.id.keyboard_forgot_btn_apply).performClick();
        idle();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomizationActivity.class.getName(), opened.getComponent().getClassName());
        // The extra defaults to true here, so a missing flag fails the check just as an explicit
        // true does.
        assertFalse(opened.getBooleanExtra("extra_show_interstitial", true) || main.isFinishing());
    }

    @Test
    public void remindersFollowWhatIsStillUndone() {
        Main main = AppTestSupport.startMain().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, so it counts as open straight away.
        drawer.openDrawer(Gravity.START, false);
        // An open drawer is closed first (its slide is not run here).
        assertEquals("none", back(main));
        drawer.closeDrawer(Gravity.START, false);

        // The keyboard app's order: choose a wallpaper, apply it, choose a keyboard, get the keyboard app.
        assertEquals("ForgotApplyWallpaper 8 WALLPAPER_DETAIL", back(main));
        ResourcePrefs.setLastSelectedWallpaper(main, "lw_deepreef");
        assertEquals("ForgotApplyWallpaper 9 WALLPAPER_APPLY", back(main));
        ResourcePrefs.markWallpaperApplyStarted(main);
        assertEquals("ForgotApplyKeyboard 6 KEYBOARD_DETAIL", back(main));
        ResourcePrefs.saveLastSelectedKeyboard(main, "kb_goldcoins");
        assertEquals("ForgotApplyKeyboard 7 KEYBOARD_DOWNLOAD", back(main));
        // With the live wallpaper as main feature, a chosen keyboard without the keyboard app reminds of the app.
        ResourcePrefs.setMainFeature(main, "lw");
        assertEquals("ForgotApplyKeyboard 5 KEYBOARD_DOWNLOAD", back(main));
        ResourcePrefs.setMainFeature(main, "kb");
        // Restoring "kb" and recording the download click leaves nothing undone, so back finishes
        // Main without a dialog.
        ResourcePrefs.setDownloadClicked(main);
        assertEquals("exit", back(main));
    }

    @Test
    public void withoutRemindersExitDialogOrExit() {
        AppTestSupport.installStoreApp();
        Main main = AppTestSupport.startMain().get();
        // The switch is set after Main has started, so the value read at the back press is the one
        // that counts.
        AppTestSupport.setRemoteConfig("exit_reminders_enabled", false);

        // With reminders off, the press shows a framework AlertDialog rather than a
        // DialogFragment, so the helper reports "none".
        assertEquals("none", back(main));
        AlertDialog exitDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.exit_title), shadowOf(exitDialog).getTitle().toString());
        // OK offers the keyboard app's store page and stays; Exit leaves.
        exitDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The store link is the keyboard URL with a referrer parameter appended.
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith(WaveApps.KEYBOARD_URL + "&referrer="));
        assertEquals("none", back(main));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(main.isFinishing());

        // With the keyboard app installed back exits without asking.
        ShadowAlertDialog.reset();
        PackageInfo keyboardApp = new PackageInfo();
        keyboardApp.packageName = WaveApps.KEYBOARD_PACKAGE;
        shadowOf(main.getPackageManager()).installPackage(keyboardApp);
        assertEquals("exit", back(main));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
