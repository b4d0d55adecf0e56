/*
 * Tests CallerActivationFragment, which Main adds when it is started from a deep link. setUp
 * starts Main with link() and finds the fragment through activation(), which scans Main's
 * fragments and returns null when none matches. tearDown then destroys the activity. The main test
 * walks the whole chain: overlay permission through settings, then READ_PHONE_STATE through a
 * runtime request, after which the default caller theme is stored and the screen leaves. It then
 * drives PhoneCallService with a ringing call and sends a second link. The other test refuses the
 * overlay permission and leaves through later.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The activation screen that a deep link shows over Main's content: overlay, then phone permission, then the default caller theme. */
@RunWith(RobolectricTestRunner.class)
public class CallerActivationFragmentTest {
    private ActivityController<Main> controller;
    private Main main;
    private CallerActivationFragment activation;

    /**
     * An explicit VIEW intent to Main carrying a deep-link URI, as a tapped link would deliver it.
     */
    private static Intent link() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://fb.example/app?mainfeature=kb")).setClass(RuntimeEnvironment.getApplication(), Main.class);
    }

    @Before
    public void setUp() {
        AppTestSupport.prepare();
        controller = AppTestSupport.startMain(link());
        main = controller.get();
        activation = activation();
    }

    private CallerActivationFragment activation() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CallerActivationFragment) return (CallerActivationFragment) f;
        }
        return null;
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** The screen and its promo player have left Main. */
    private void assertGone() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // f.toString() becomes the failure message, so a fragment that is still attached is
            // named in the report.
            assertFalse(f.toString(), f instanceof CallerActivationFragment || f instanceof ExoPlayerFragment);
        }
    }

    @Test
    public void activatesTheDefaultCallerThemeOnceBothPermissionsAreGiven() {
        activation.requireView().findViewById(R.id.caller_activation_next).performClick();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(main).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Resuming after the grant moves the screen on to its next step, the phone-state
        // permission request, which idling lets it post.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        shadowOf(main).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Robolectric records the permission request but never answers it, so the test grants the
        // permission and delivers the result to Main itself.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("neonlinescallscreen", CallScreenPrefs.getCallerTheme(main));
        assertTrue(CallScreenPrefs.isCallScreenEnabled(main) && CallScreenPrefs.isAfterCallEnabled(main));
        assertGone();
        // Leaving also removes the screen's back stack entries, so none remain.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

        // The call screen now shows on a ringing call.
        Robolectric.buildService(PhoneCallService.class, shadowOf(main.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // The service is built from the intent the activation started and receives startCommand
        // with flags 0 and startId 1. A ringing call then adds the call screen as the newest
        // window view, showing the caller's number.
        TelephonyManager telephony = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        ShadowWindowManagerImpl windows = Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE));
        assertEquals("5550100", ((TextView) windows.getViews().get(windows.getViews().size() - 1).findViewById(R.id.call_screen_number)).getText().toString());

        // A second link does not show the screen again.
        controller.newIntent(link()).pause().resume();
        // Idling lets any fragment transaction from the second link run before activation() looks
        // for the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activation());
    }

    @Test
    public void overlayRefusedOffersTryAgainAndLaterLeavesWithoutActivating() {
        activation.requireView().findViewById(R.id.caller_activation_next).performClick();
        controller.pause().resume();
        // Coming back without the permission swaps the info text for the warning, the try-again
        // state.
        assertEquals(View.VISIBLE, activation.requireView().findViewById(R.id.caller_activation_bottom_warning).getVisibility());
        assertEquals(View.GONE, activation.requireView().findViewById(R.id.caller_activation_bottom_info).getVisibility());
        // The after-call flag is captured first, so the check below proves that later changes
        // nothing, whatever its starting value.
        boolean afterCall = CallScreenPrefs.isAfterCallEnabled(main);
        activation.requireView().findViewById(R.id.caller_activation_later).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(afterCall, CallScreenPrefs.isAfterCallEnabled(main));
        // No caller theme was stored, so the getter returns an empty string.
        assertEquals("", CallScreenPrefs.getCallerTheme(main));
        assertGone();
    }
}
