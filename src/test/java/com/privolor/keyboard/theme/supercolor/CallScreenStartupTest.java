/*
 * Checks how Main's startup sets the call screen preferences and whether it starts
 * PhoneCallService. The outcome depends on the first-setup flag, the overlay permission and
 * whether another app of the same family is installed. Each test starts Main through
 * AppTestSupport and then reads the stored flags back through CallScreenPrefs. serviceStarted
 * scans every service intent the application shadow has recorded, so a start from any earlier
 * point in the same test also counts.
 */
package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.supercolor.callscreen.CallScreenPrefs;
import com.privolor.keyboard.theme.supercolor.callscreen.PhoneCallService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** On startup Main sets up the call screen once and starts its service while it is on. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenStartupTest {
    private Application app;

    @Before
    public void setUp() {
        AppTestSupport.prepare();
        app = RuntimeEnvironment.getApplication();
    }

    private boolean serviceStarted() {
        // Intents without a component are skipped, so implicit service intents cannot cause a null
        // dereference.
        return shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent() != null && PhoneCallService.class.getName().equals(i.getComponent().getClassName()));
    }

    @Test
    public void firstStartEnablesCallScreenAndStartsService() {
        AppTestSupport.startMain();
        assertTrue(CallScreenPrefs.isFirstSetupDone(app));
        assertTrue(CallScreenPrefs.isCallScreenEnabled(app));
        assertFalse("no caller without the overlay permission", CallScreenPrefs.isCallerActive(app));
        assertTrue(serviceStarted());
    }

    @Test
    public void overlayPermissionActivatesCaller() {
        // Granting the overlay permission before start is what lets the caller become active.
        ShadowSettings.setCanDrawOverlays(true);
        AppTestSupport.startMain();
        assertTrue(CallScreenPrefs.isCallerActive(app));
        assertTrue(CallScreenPrefs.isCallScreenEnabled(app));
        assertTrue(serviceStarted());
    }

    @Test
    public void otherWaveAppLeavesCallScreenOff() {
        // The extra package, distinct from this app, makes the first setup leave the call screen
        // off, while the setup itself still counts as done.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.privolor.keyboard.theme.otherkeyboard";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        AppTestSupport.startMain();
        assertTrue(CallScreenPrefs.isFirstSetupDone(app));
        assertFalse(CallScreenPrefs.isCallScreenEnabled(app));
        assertFalse(CallScreenPrefs.isCallerActive(app));
        assertFalse(serviceStarted());
    }

    @Test
    public void laterStartsFollowStoredState() {
        // Set up before, caller left on but the overlay permission since withdrawn: the caller is dropped.
        CallScreenPrefs.setFirstSetupDone(app, true);
        CallScreenPrefs.setCallerActive(app, true);
        AppTestSupport.startMain();
        // The stored caller flag is cleared on start and the call screen stays off, so no service
        // is started.
        assertFalse(CallScreenPrefs.isCallerActive(app));
        assertFalse(CallScreenPrefs.isCallScreenEnabled(app));
        assertFalse(serviceStarted());

        // Switched on in the settings since: the next start starts the service again.
        CallScreenPrefs.setCallScreenEnabled(app, true);
        AppTestSupport.startMain();
        // The earlier start recorded no service start, so a true result here can only come from
        // this second start.
        assertTrue(serviceStarted());
    }
}
