package com.privolor.keyboard.theme.supercolor.callscreen;

import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/** The deep-link activation screen over Main's content: overlay, then phone permission, then the default caller theme. */
@RunWith(RobolectricTestRunner.class)
public class CallerActivationFragmentTest {
    private ActivityController<Main> controller;
    private Main main;
    private CallerActivationFragment activation;

    @Before
    public void setUp() {
        AppTestSupport.prepare();
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        waitFor("Main's own overlay request", () -> shadowOf(main).peekNextStartedActivity() != null);
        shadowOf(main).getNextStartedActivity();
        controller.pause().resume();
        activation = new CallerActivationFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, activation).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** The screen and its promo player have left Main. */
    private void assertGone() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            assertFalse(f.toString(), f instanceof CallerActivationFragment || f instanceof ExoPlayerFragment);
        }
    }

    @Test
    public void activatesTheDefaultCallerThemeOnceBothPermissionsAreGiven() {
        activation.requireView().findViewById(R.id.caller_activation_next).performClick();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(main).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        shadowOf(main).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("neonlinescallscreen", CallScreenPrefs.getCallerTheme(main));
        assertTrue(CallScreenPrefs.isCallScreenEnabled(main) && CallScreenPrefs.isAfterCallEnabled(main));
        assertGone();
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void overlayRefusedOffersTryAgainAndLaterLeavesWithoutActivating() {
        activation.requireView().findViewById(R.id.caller_activation_next).performClick();
        controller.pause().resume();
        assertEquals(View.VISIBLE, activation.requireView().findViewById(R.id.caller_activation_bottom_warning).getVisibility());
        assertEquals(View.GONE, activation.requireView().findViewById(R.id.caller_activation_bottom_info).getVisibility());
        boolean afterCall = CallScreenPrefs.isAfterCallEnabled(main);
        activation.requireView().findViewById(R.id.caller_activation_later).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(afterCall, CallScreenPrefs.isAfterCallEnabled(main));
        assertEquals("", CallScreenPrefs.getCallerTheme(main));
        assertGone();
    }
}
