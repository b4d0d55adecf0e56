/*
 * Applies a downloaded wallpaper from the carousel's button. setUp opens the wallpaper screen,
 * turns the remote-config flag vfx_screen_enabled off so Apply goes straight to the system
 * wallpaper screen, and writes an empty wallpaper.mp4 into the paired wallpaper's app directory.
 * The apply helpers tap a button, take the started-for-result intent, and hand back a result code
 * between pause and resume, as happens when the system screen returns. Tests check the stored
 * preferences, the success toast and which follow-up dialog the fragment manager holds. tearDown
 * restores the defaults from the XML resource, so the next test starts from them.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import static com.privolor.keyboard.theme.supercolor.wallpaper.WallpaperCarouselTest.button;
import static com.privolor.keyboard.theme.supercolor.wallpaper.WallpaperCarouselTest.tap;
import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.helper.RateUsDialog;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;
import com.privolor.keyboard.theme.supercolor.reward.RewardAskOpenNowDialog;
import com.privolor.keyboard.theme.supercolor.reward.chests.RewardChestsDialog;
import com.privolor.livewallpaper.LiveWallpaperService;
import com.privolor.livewallpaper.data.AppDiskManager;
import com.privolor.livewallpaper.reward.RewardUtils;
import com.privolor.livewallpaper.wallpaperpreview.WallpaperPreviewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import wave.themes.prefs.PreferenceStore;

/** Applying a wallpaper on disk without the preview screen: the system sets the app's wallpaper service, then the toast and reward / rate-us follow-up. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperApplyTest {
    /**
     * Kept so the helpers can drive the lifecycle; the recreation test gets a new activity from it
     * and reassigns the activity field.
     */
    private ActivityController<WallpaperActivity> controller;
    private WallpaperActivity activity;

    @Before
    public void setUp() throws IOException {
        AppTestSupport.prepare();
        controller = WallpaperCarouselTest.openWallpapers();
        activity = controller.get();
        Task<Void> flags = FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("vfx_screen_enabled", false));
        // setDefaultsAsync only returns a task, so the test waits for it to complete before the
        // flag can be read.
        waitFor("the remote config defaults", flags::isComplete);
        File dir = AppDiskManager.getAppDirectory(activity, WallpaperCarouselTest.PAIRED, "piratesship");
        // mkdirs returns false when the directory already exists, so a leftover directory fails
        // the setup instead of being reused.
        assertTrue(dir.mkdirs());
        // The file is empty; the tests rely only on it being there.
        new FileOutputStream(new File(dir, "wallpaper.mp4")).close();
    }

    @After
    public void tearDown() {
        Task<Void> flags = FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        waitFor("the remote config defaults", flags::isComplete);
    }

    /** Taps Apply and answers the system screen it starts with the given result. */
    private ShadowActivity.IntentForResult apply(int resultCode) {
        return apply(button(activity), resultCode);
    }

    /**
     * The toast list is reset after receiveResult but before resume, so the toast that a test
     * checks afterwards was shown on resume and not while the result was handled. Pausing before
     * the result mirrors the activity being in the background while the system screen is up.
     */
    private ShadowActivity.IntentForResult apply(View button, int resultCode) {
        tap(button);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the system wallpaper screen", chooser);
        controller.pause();
        shadowOf(activity).receiveResult(chooser.intent, resultCode, null);
        ShadowToast.reset();
        controller.resume();
        return chooser;
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Idling after dismiss finishes the removal before the next apply looks for dialogs by tag.
     */
    private void close(String tag) {
        dialog(tag).dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void appliedWallpaperShowsToastAndAsksForRewardOnceThenRateUs() {
        // The request code and the live-wallpaper component extra show the system screen is asked
        // to set the app's own LiveWallpaperService.
        ShadowActivity.IntentForResult chooser = apply(Activity.RESULT_OK);
        assertEquals(1234, chooser.requestCode);
        assertEquals(new ComponentName(activity, LiveWallpaperService.class), chooser.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertEquals("piratesship", PreferenceStore.getString(activity, "wallpaper_shortname"));
        assertEquals("default", PreferenceStore.getString(activity, "wallpaper_set"));
        assertEquals(activity.getString(R.string.wallpaper_set_success), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog("RewardAskOpenNow") instanceof RewardAskOpenNowDialog);
        // Showing the reward ask records it, and that record is what makes the second apply offer
        // rate-us instead.
        assertTrue(ResourcePrefs.isRewardDialogShown(activity));
        assertNull(dialog("RateUsDialog"));

        // Accepting the ask opens the chests dialog under its own tag.
        tap(((AlertDialog) dialog("RewardAskOpenNow").requireDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(dialog("DailyRewardChestsDialog") instanceof RewardChestsDialog);
        close("DailyRewardChestsDialog");

        // The reward was offered once; the next applied wallpaper offers rate-us instead.
        apply(Activity.RESULT_OK);
        assertEquals(activity.getString(R.string.wallpaper_set_success), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog("RateUsDialog") instanceof RateUsDialog);
        assertNotNull("the stars", ((ImageView) dialog("RateUsDialog").requireView().findViewById(R.id.dialog_rate_us_image)).getDrawable());
    }

    /**
     * Whatever fragment currently fills the content container: the carousel or the preview.
     */
    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_simple_content);
    }

    @Test
    public void previewOutlivesRecreationAndClosesOnceTheWallpaperIsSet() {
        AppTestSupport.setRemoteConfig("vfx_screen_enabled", true);
        // With the flag on and LibgdxModule listed as an installed split, Apply opens the preview
        // rather than the wait-for-module dialog.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).splitNames = new String[]{"LibgdxModule"};
        tap(button(activity));
        assertTrue(content() instanceof WallpaperPreviewFragment);

        // Recreation gives a new activity instance, so the field is refreshed before the content
        // is looked up again.
        controller.recreate();
        activity = controller.get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue("still the preview after recreation", content() instanceof WallpaperPreviewFragment);

        // The preview's own Apply button leads to the same system screen as the carousel's.
        apply(activity.findViewById(R.id.wallpaper_preview_apply), Activity.RESULT_OK);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue("back to the carousel", content() instanceof WallpapersCarouselFragment);
    }

    @Test
    public void cancelledIsNoSuccessAndFollowUpDependsOnRewardAndRateUs() {
        FragmentManager manager = activity.getSupportFragmentManager();
        // Fragment count before any apply; the later size checks compare with it to show that no
        // dialog was added.
        int shown = manager.getFragments().size();

        apply(Activity.RESULT_CANCELED);
        assertNull("a cancelled choice is no success", ShadowToast.getTextOfLatestToast());
        assertEquals(shown, manager.getFragments().size());

        // With the day's reward consumed, the first success skips the reward ask and goes straight
        // to rate-us.
        RewardUtils.markRewardConsumed(activity);
        apply(Activity.RESULT_OK);
        assertEquals("default", PreferenceStore.getString(activity, "wallpaper_set"));
        assertNull("no reward left today", dialog("RewardAskOpenNow"));
        assertTrue(dialog("RateUsDialog") instanceof RateUsDialog);
        // Showing rate-us is enough to mark it done, which leaves the third apply with only the
        // toast.
        assertTrue(ResourcePrefs.isRateUsDone(activity));
        close("RateUsDialog");

        apply(Activity.RESULT_OK);
        assertEquals(activity.getString(R.string.wallpaper_set_success), ShadowToast.getTextOfLatestToast());
        assertEquals("only the toast once rate-us is done", shown, manager.getFragments().size());
    }
}
