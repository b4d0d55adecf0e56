/*
 * Checks ThemeUtils.isKeyboardVersionBelowMinimum against a minimum of 1.62.6. It first tries the
 * case with no keyboard installed, then reinstalls the keyboard package with each listed
 * versionName in turn.
 */
package com.privolor.keyboard.theme.supercolor.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.privolor.keyboard.theme.utils.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The installed keyboard's version against the minimum 1.62.6: numbers compare as numbers, part by part. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {
    @Test
    public void keyboardBelowMinimumComparesVersionParts() {
        Context context = RuntimeEnvironment.getApplication();
        // With no package installed, the result is false.
        assertEquals("not installed", false, ThemeUtils.isKeyboardVersionBelowMinimum(context));
        // "1.9.99" is below the minimum because 9 is less than 62 as a number, even though "9"
        // sorts after "6" as text. "1.62" is below as well. "1.63.0-beta" is not below, since 63
        // exceeds 62 before the suffix is reached.
        String[][] cases = {{"1.9.99", "true"}, {"1.62", "true"}, {"1.62.6", "false"}, {"1.63.0-beta", "false"}};
        for (String[] c : cases) {
            PackageInfo info = new PackageInfo();
            info.packageName = AppConstants.KEYBOARD_PACKAGE;
            info.versionName = c[0];
            // Installing the same package name again replaces the earlier PackageInfo, so each
            // case sees only its own version.
            shadowOf(context.getPackageManager()).installPackage(info);
            assertEquals(c[0], Boolean.parseBoolean(c[1]), ThemeUtils.isKeyboardVersionBelowMinimum(context));
        }
    }
}
