package com.privolor.keyboard.theme.supercolor.callscreen;

import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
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
    private Application app;

    @Before
    public void setUp() {
        AppTestSupport.prepare();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void drawerOpensCallScreenSettings() throws Exception {
        Main main = AppTestSupport.startMain().get();
        AppTestSupport.pickDrawerItem(main, R.id.nav_call_screen);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CallScreenAnimationsSettingsActivity.class.getName(), intent.getComponent().getClassName());
        CallScreenAnimationsSettingsActivity csa = Robolectric.buildActivity(CallScreenAnimationsSettingsActivity.class, intent).setup().get();

        VideoView video = csa.findViewById(R.id.keyboardVV);
        assertEquals(ConfigResponse.load(csa).getPairedCallscreen().getVideoUrl(), shadowOf(video).getVideoURIString());
        assertTrue(shadowOf(video).getVideoURIString().startsWith(AppTestSupport.SERVER));

        // Without the overlay permission the enable row asks for it.
        assertEquals(View.VISIBLE, csa.findViewById(R.id.caller_themes_switch_to_activate_text).getVisibility());
        csa.findViewById(R.id.caller_themes_enable_parent).performClick();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(csa).getNextStartedActivity().getAction());

        shadowOf(app).clearStartedServices();
        csa.findViewById(R.id.caller_themes_enable_after_call).performClick();
        assertTrue(CallScreenPrefs.isAfterCallEnabled(csa));
        assertEquals(PhoneCallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The call-screen app is not installed: "more" offers it, and the dialog opens its store page.
        csa.findViewById(R.id.buttonMoreCSA).performClick();
        waitFor("the download dialog", () -> csa.getSupportFragmentManager().findFragmentByTag("DownloadLWCSADialog") != null);
        DownloadLiveWallpaperCSADialog dialog = (DownloadLiveWallpaperCSADialog) csa.getSupportFragmentManager().findFragmentByTag("DownloadLWCSADialog");
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        dialog.requireView().findViewById(R.id.download_app_button).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertNotNull("store page opened", store);
        assertEquals(PromotedApps.CALL_SCREEN_APP, store.getData().getQueryParameter("id"));
    }

    @Test
    public void enableSwitchNeedsOverlayPermissionAndStaysOffOnceSwitchedOff() {
        CallScreenPrefs.setCallScreenEnabled(app, true);
        ActivityController<CallScreenAnimationsSettingsActivity> controller = Robolectric.buildActivity(CallScreenAnimationsSettingsActivity.class).setup();
        CallScreenAnimationsSettingsActivity csa = controller.get();
        SwitchCompat enable = csa.findViewById(R.id.switchEnableCallScreen);
        assertFalse("shown off without the permission", enable.isChecked());

        CallScreenPrefs.setCallScreenEnabled(app, false);
        enable.setChecked(true);
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(csa).getNextStartedActivity().getAction());
        assertFalse("nothing stored without the permission", CallScreenPrefs.isCallScreenEnabled(app));

        // The user grants it in the settings: the screen is brought back and the call screen is on.
        ShadowSettings.setCanDrawOverlays(true);
        waitFor("the screen brought back", () -> shadowOf(csa).peekNextStartedActivity() != null);
        Intent back = shadowOf(csa).getNextStartedActivity();
        assertEquals(CallScreenAnimationsSettingsActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        controller.pause().resume();
        assertTrue(enable.isChecked());
        assertTrue(CallScreenPrefs.isCallScreenEnabled(app));
        assertEquals(View.GONE, csa.findViewById(R.id.caller_themes_switch_to_activate_text).getVisibility());

        // Switched off, it stays off when the screen comes back; the row only switches it on.
        enable.setChecked(false);
        controller.pause().resume();
        assertFalse(enable.isChecked());
        assertFalse(CallScreenPrefs.isCallScreenEnabled(app));
        csa.findViewById(R.id.caller_themes_enable_parent).performClick();
        assertTrue(CallScreenPrefs.isCallScreenEnabled(app));
        csa.findViewById(R.id.caller_themes_enable_parent).performClick();
        assertTrue(enable.isChecked());
    }

    @Test
    public void afterCallOffStopsServiceOnlyWhenCallScreenIsOff() {
        CallScreenPrefs.setAfterCallEnabled(app, true);
        CallScreenPrefs.setCallScreenEnabled(app, true);
        CallScreenAnimationsSettingsActivity csa = Robolectric.buildActivity(CallScreenAnimationsSettingsActivity.class).setup().get();
        SwitchCompat afterCall = csa.findViewById(R.id.caller_themes_after_call_switch);
        assertTrue(afterCall.isChecked());

        afterCall.setChecked(false);
        assertFalse(CallScreenPrefs.isAfterCallEnabled(app));
        assertNull("the call screen still needs the service", shadowOf(app).getNextStoppedService());

        afterCall.setChecked(true);
        CallScreenPrefs.setCallScreenEnabled(app, false);
        afterCall.setChecked(false);
        assertEquals(PhoneCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void moreLaunchesInstalledCallScreenApp() throws Exception {
        ComponentName launcher = new ComponentName(PromotedApps.CALL_SCREEN_APP, PromotedApps.CALL_SCREEN_APP + ".Launcher");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        CallScreenAnimationsSettingsActivity csa = Robolectric.buildActivity(CallScreenAnimationsSettingsActivity.class).setup().get();

        csa.findViewById(R.id.buttonMoreCSA).performClick();
        assertEquals(PromotedApps.CALL_SCREEN_APP, shadowOf(csa).getNextStartedActivity().getPackage());
        waitFor("no dialog", () -> true);
        assertNull(csa.getSupportFragmentManager().findFragmentByTag("DownloadLWCSADialog"));
        assertEquals("csa_settings", android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("install_lw_location", null));
    }

    @Test
    public void previewFallsBackToThumbnailAndShowsAdOnlyOnceRendering() {
        // Offline: only the thumbnail, the video is never set up.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CallScreenAnimationsSettingsActivity offline = Robolectric.buildActivity(CallScreenAnimationsSettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.imgCSAThumb).getVisibility());
        assertNull(shadowOf((VideoView) offline.findViewById(R.id.keyboardVV)).getVideoURIString());

        // Online: the loading cover stays until the player renders, then the ad is asked for.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        CallScreenAnimationsSettingsActivity csa = Robolectric.buildActivity(CallScreenAnimationsSettingsActivity.class).setup().get();
        VideoView video = csa.findViewById(R.id.keyboardVV);
        assertEquals(View.VISIBLE, csa.findViewById(R.id.loadingVideoView).getVisibility());
        MediaPlayer player = new MediaPlayer();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        shadowOf(player).invokeInfoListener(3, 0);
        assertEquals(View.GONE, csa.findViewById(R.id.loadingVideoView).getVisibility());
        // The ads SDK answers nothing here, so the ad slot stays hidden.
        assertEquals(View.GONE, csa.findViewById(R.id.native_admob).getVisibility());
        shadowOf(video).getOnErrorListener().onError(player, 1, 0);
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(View.VISIBLE, csa.findViewById(R.id.imgCSAThumb).getVisibility());
    }
}
