/*
 * Drives PhoneCallService through Robolectric and checks the overlay window it adds during a call.
 * A first start without the phone-state permission must stop the service on its own. After the
 * permission and overlay drawing are granted, a second start keeps the service running. A ringing
 * state then adds exactly one window that shows the caller's number, and an idle state removes it.
 * Turning the call-screen preference off stops the running service from showing anything, and it
 * makes any new start stop at once. The application's preferences and its shadow window manager
 * carry the state between the steps.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.TextView;

import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The call-screen service: listens only while the call screen is on and the phone state may be read. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallServiceTest {
    private Application app;

    @Before
    public void setUp() {
        AppTestSupport.prepare();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void showsCallScreenWhileRinging() {
        CallScreenPrefs.setCallScreenEnabled(app, true);
        // The arguments are flags 0 and start id 1. READ_PHONE_STATE has not been granted yet, so
        // the service is expected to call stopSelf.
        ServiceController<PhoneCallService> refused = Robolectric.buildService(PhoneCallService.class).create().startCommand(0, 1);
        assertTrue("no phone-state permission", shadowOf(refused.get()).isStoppedBySelf());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Both grants are needed before the second start, because the window the service adds is
        // an overlay.
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<PhoneCallService> service = Robolectric.buildService(PhoneCallService.class).create().startCommand(0, 1);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow of the window manager records every view the service adds or removes, and
        // that record is what the assertions below read.
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));

        // Setting the call state on the shadow telephony manager notifies the registered listeners
        // in line, so the window exists as soon as this call returns.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        assertEquals(1, windows.getViews().size());
        assertEquals("5550100", ((TextView) windows.getViews().get(0).findViewById(R.id.call_screen_number)).getText().toString());
        // The idle state has to take the overlay away again, or the emptiness check after the
        // preference change would prove nothing.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertTrue(windows.getViews().isEmpty());

        // Switched off: the running service shows nothing more, and a new start stops at once.
        CallScreenPrefs.setCallScreenEnabled(app, false);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        assertTrue(windows.getViews().isEmpty());
        // This fresh instance uses start id 2. It reads the preference that is now off and stops
        // itself during startCommand.
        assertTrue(shadowOf(Robolectric.buildService(PhoneCallService.class).create().startCommand(0, 2).get()).isStoppedBySelf());
    }
}
