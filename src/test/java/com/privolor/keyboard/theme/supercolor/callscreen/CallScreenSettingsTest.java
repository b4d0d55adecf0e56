/*
 * Tests CallScreenAnimationsSettingsActivity, reached through Main's drawer or built directly.
 * Call-screen state lives in CallScreenPrefs and the overlay permission in ShadowSettings. The
 * tests flip both and watch what follows: which intents start, which PhoneCallService starts or
 * stops, and which views show. nextService reads the queue of services started on the application,
 * so tests clear that queue before the step whose service they check. The preview test also sets
 * the active network to null to reach the offline path.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.VideoView;

import androidx.appcompat.widget.SwitchCompat;

import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.utils.PromotedApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/** Drawer → call screen settings: preview, enable and after-call switches, the call-screen app. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenSettingsTest {
    /**
     * The intent action of the system screen where the user grants drawing over other apps.
     */
    private static final String OVERLAY_SETTINGS = "android.settings.action.MANAGE_OVERLAY_PERMISSION";
    private Application app;

    @Before
    public void setUp() {
        AppTestSupport.prepare();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Pops the next started service from the application's queue and returns its class name, or
     * null when the queue is empty.
     */
    private String nextService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void drawerOpensCallScreenSettings() {
        Main main = AppTestSupport.startMain().get();
        AppTestSupport.pickDrawerItem(main, R.id.nav_call_screen);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CallScreenAnimationsSettingsActivity.class.getName(), intent.getComponent().getClassName());
        CallScreenAnimationsSettingsActivity csa = Robolectric.buildActivity(CallScreenAnimationsSettingsActivity.class, intent).setup().get();

        String video = shadowOf((VideoView) csa.findViewById(R.id.keyboardVV)).getVideoURIString();
        // The preview plays the paired call screen from the stored config, and the video is served
        // by the local test server.
        assertEquals(ConfigResponse.load(csa).getPairedCallscreen().getVideoUrl(), video);
        assertTrue(video.startsWith(AppTestSupport.SERVER));

        // Without the overlay permission the enable row asks for it.
        assertEquals(View.VISIBLE, csa.findViewById(R.id.caller_themes_switch_to_activate_text).getVisibility());
        csa.findViewById(R.id.caller_themes_enable_parent).performClick();
        assertEquals(OVERLAY_SETTINGS, shadowOf(csa).getNextStartedActivity().getAction());

        // After-call: on starts the service; off keeps it while the call screen (on since the first start) needs it.
        shadowOf(app).clearStartedServices();
        // The first tap turns after-call on. The queue was just cleared, so the next started
        // service comes from this tap.
        csa.findViewById(R.id.caller_themes_enable_after_call).performClick();
        assertTrue(CallScreenPrefs.isAfterCallEnabled(csa));
        assertEquals(PhoneCallService.class.getName(), nextService());
        // The second tap turns after-call off, but the call screen is still enabled and needs the
        // service, so no stop is recorded.
        csa.findViewById(R.id.caller_themes_enable_after_call).performClick();
        assertNull(shadowOf(app).getNextStoppedService());
        // The third tap turns it back on. With the call screen then disabled, the fourth tap
        // leaves nothing needing the service and stops it.
        csa.findViewById(R.id.caller_themes_enable_after_call).performClick();
        CallScreenPrefs.setCallScreenEnabled(app, false);
        csa.findViewById(R.id.caller_themes_enable_after_call).performClick();
        assertEquals(PhoneCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The call-screen app is not installed: "more" offers it, and the dialog opens its store page.
        AppTestSupport.installStoreApp();
        // The call-screen app is not installed, so the tap adds a download dialog fragment. The
        // fragment is added asynchronously, which is why the test polls for its tag.
        csa.findViewById(R.id.buttonMoreCSA).performClick();
        waitFor("the download dialog", () -> csa.getSupportFragmentManager().findFragmentByTag("DownloadLWCSADialog") != null);
        ((DownloadLiveWallpaperCSADialog) csa.getSupportFragmentManager().findFragmentByTag("DownloadLWCSADialog"))
                .requireView().findViewById(R.id.download_app_button).performClick();
        // The download button opens a store link whose id query parameter is the promoted
        // call-screen package.
        assertEquals(PromotedApps.CALL_SCREEN_APP, shadowOf(app).getNextStartedActivity().getData().getQueryParameter("id"));
    }

    @Test
    public void enableSwitchNeedsOverlayPermissionAndStaysOffOnceSwitchedOff() {
        // The pref says enabled, but without the overlay permission the switch still shows
        // unchecked, so both are needed for it to appear on.
        CallScreenPrefs.setCallScreenEnabled(app, true);
        ActivityController<CallScreenAnimationsSettingsActivity> controller = Robolectric.buildActivity(CallScreenAnimationsSettingsActivity.class).setup();
        CallScreenAnimationsSettingsActivity csa = controller.get();
        SwitchCompat enable = csa.findViewById(R.id.switchEnableCallScreen);
        assertFalse("shown off without the permission", enable.isChecked());

        CallScreenPrefs.setCallScreenEnabled(app, false);
        // Checking the switch without the permission sends the user to overlay settings instead of
        // storing anything.
        enable.setChecked(true);
        assertEquals(OVERLAY_SETTINGS, shadowOf(csa).getNextStartedActivity().getAction());
        assertFalse("nothing stored without the permission", CallScreenPrefs.isCallScreenEnabled(app));

        // The user grants it in the settings: the screen is brought back and the call screen is on at once.
        ShadowSettings.setCanDrawOverlays(true);
        // After the permission is granted, the activity starts itself again with
        // FLAG_ACTIVITY_CLEAR_TOP. This happens asynchronously, so the test polls for it.
        waitFor("the screen brought back", () -> shadowOf(csa).peekNextStartedActivity() != null);
        Intent back = shadowOf(csa).getNextStartedActivity();
        assertEquals(CallScreenAnimationsSettingsActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        shadowOf(app).clearStartedServices();
        // Resuming completes the earlier request: the switch turns on, the pref is stored,
        // PhoneCallService starts and the activate hint hides.
        controller.pause().resume();
        assertTrue(enable.isChecked());
        assertTrue(CallScreenPrefs.isCallScreenEnabled(app));
        assertEquals(PhoneCallService.class.getName(), nextService());
        assertEquals(View.GONE, csa.findViewById(R.id.caller_themes_switch_to_activate_text).getVisibility());

        // Switched off, it stays off when the screen comes back; the row only switches it on.
        enable.setChecked(false);
        controller.pause().resume();
        assertFalse(enable.isChecked());
        assertFalse(CallScreenPrefs.isCallScreenEnabled(app));
        csa.findViewById(R.id.caller_themes_enable_parent).performClick();
        // Two taps on the row both leave the call screen on, proving that a second tap does not
        // toggle it off.
        csa.findViewById(R.id.caller_themes_enable_parent).performClick();
        assertTrue(enable.isChecked() && CallScreenPrefs.isCallScreenEnabled(app));
    }

    @Test
    public void moreLaunchesInstalledCallScreenApp() {
        AppTestSupport.installApp(PromotedApps.CALL_SCREEN_APP);
        CallScreenAnimationsSettingsActivity csa = Robolectric.buildActivity(CallScreenAnimationsSettingsActivity.class).setup().get();
        // With the app installed, more launches it directly by package. After idling, no download
        // dialog has been added.
        csa.findViewById(R.id.buttonMoreCSA).performClick();
        assertEquals(PromotedApps.CALL_SCREEN_APP, shadowOf(csa).getNextStartedActivity().getPackage());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(csa.getSupportFragmentManager().findFragmentByTag("DownloadLWCSADialog"));
    }

    @Test
    public void previewShowsThumbnailOfflineAndOnPlaybackError() {
        // Online: the loading cover stays until the player renders (then the native ad is requested).
        CallScreenAnimationsSettingsActivity csa = Robolectric.buildActivity(CallScreenAnimationsSettingsActivity.class).setup().get();
        VideoView video = csa.findViewById(R.id.keyboardVV);
        assertEquals(View.VISIBLE, csa.findViewById(R.id.loadingVideoView).getVisibility());
        MediaPlayer player = new MediaPlayer();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        // 3 is MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, and receiving it hides the loading
        // cover.
        shadowOf(player).invokeInfoListener(3, 0);
        assertEquals(View.GONE, csa.findViewById(R.id.loadingVideoView).getVisibility());
        // The ads SDK answers nothing here, so the ad slot stays hidden.
        assertEquals(View.GONE, csa.findViewById(R.id.native_admob).getVisibility());
        // 1 is MediaPlayer.MEDIA_ERROR_UNKNOWN. This playback error hides the video and shows the
        // thumbnail in its place.
        shadowOf(video).getOnErrorListener().onError(player, 1, 0);
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(View.VISIBLE, csa.findViewById(R.id.imgCSAThumb).getVisibility());

        // Offline: only the thumbnail, the video is never set up.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A null active network counts as offline, so this freshly built screen shows the
        // thumbnail and never gives the video a URI.
        CallScreenAnimationsSettingsActivity offline = Robolectric.buildActivity(CallScreenAnimationsSettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.imgCSAThumb).getVisibility());
        assertNull(shadowOf((VideoView) offline.findViewById(R.id.keyboardVV)).getVideoURIString());
    }
}
