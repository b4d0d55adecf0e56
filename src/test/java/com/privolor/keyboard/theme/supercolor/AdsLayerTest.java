/*
 * Tests the interstitial rules through the shared AdManager singleton, driving its ad listener by
 * hand instead of loading real ads. setUp reads the "interstitial" field of the app's
 * InterstitialAd wrapper by reflection and keeps that ad object's AdListener, so each test can
 * fire onAdLoaded, onAdOpened, onAdClicked and onAdClosed itself. One test checks the
 * extra_show_interstitial flag that Main puts on the More Themes intent under different use counts
 * and ad-free settings. The other checks the result code InterstitialAdActivity finishes with.
 * tearDown replays an open and a close so a loaded ad does not carry over into the next test.
 */
package com.privolor.keyboard.theme.supercolor;

import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.ads.AdManager;
import com.privolor.keyboard.theme.supercolor.ads.InterstitialAd;
import com.privolor.keyboard.theme.supercolor.helper.ThemesCache;
import com.privolor.keyboard.theme.supercolor.morethemes.MoreThemesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The ads layer's rules: which screens get an interstitial, and what the interstitial screen reports back. */
@RunWith(RobolectricTestRunner.class)
public class AdsLayerTest {
    private Context app;
    private AdListener sdk;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.prepare();
        app = RuntimeEnvironment.getApplication();
        // getDeclaredField also finds non-public fields, so the wrapper's ad is reached without an
        // accessor; renaming the field makes setUp throw NoSuchFieldException and fails every test
        // here.
        Field field = InterstitialAd.class.getDeclaredField("interstitial");
        field.setAccessible(true);
        // The listener belongs to the singleton's ad, so events fired through it reach the same
        // object that Main and InterstitialAdActivity use.
        sdk = ((com.google.android.gms.ads.InterstitialAd) field.get(AdManager.getInstance(app).getInterstitialAd())).getAdListener();
    }

    /** The ad manager outlives the test: a filled interstitial is used up as when shown and closed. */
    @After
    public void tearDown() {
        sdk.onAdOpened();
        sdk.onAdClosed();
    }

    private boolean moreThemesOpenedWithInterstitial(Main main) {
        // The tap throttle is waited out first so a later click in the same test is not dropped;
        // idling the main looper lets the click's posted work start the activity before its intent
        // is read.
        AppTestSupport.waitOutTapThrottle();
        main.findViewById(R.id.more_themes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MoreThemesActivity.class.getName(), intent.getComponent().getClassName());
        // A missing extra reads as false, which counts as no interstitial.
        return intent.getBooleanExtra("extra_show_interstitial", false);
    }

    @Test
    public void interstitialIsSkippedWhenAdFreeOrAfterEnoughUses() {
        Main main = AppTestSupport.startMain().get();
        // The click is made only after the more themes list has been cached.
        waitFor("the more themes prefetch", () -> !ThemesCache.get().getMoreThemes(app).isEmpty());
        // Marking the ad as loaded is what gives the first click its interstitial.
        sdk.onAdLoaded();
        assertTrue(moreThemesOpenedWithInterstitial(main));

        SharedPreferences prefs = app.getSharedPreferences("resource_prefs", Context.MODE_PRIVATE);
        // The count is written straight into the preferences file; at 5 the flag is false, and the
        // next step drops it back to 4 so that only ad_free can explain the following false
        // result.
        prefs.edit().putInt("use_count", 5).commit();
        assertFalse("from the 5th use on", moreThemesOpenedWithInterstitial(main));

        prefs.edit().putInt("use_count", 4).putBoolean("ad_free", true).commit();
        assertFalse("ad-free", moreThemesOpenedWithInterstitial(main));
        // The remote ad_free_enabled switch overrides the stored ad_free flag: with it off, a use
        // count of 4 gets the interstitial again.
        AppTestSupport.setRemoteConfig("ad_free_enabled", false);
        assertTrue("ad-free switched off remotely", moreThemesOpenedWithInterstitial(main));
    }

    @Test
    public void interstitialScreenReturnsOkOnlyWhenTheAdWasClicked() {
        // With no ad loaded, the screen finishes at once with RESULT_CANCELED.
        Activity unfilled = Robolectric.buildActivity(InterstitialAdActivity.class).setup().get();
        assertTrue(unfilled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unfilled).getResultCode());

        sdk.onAdLoaded();
        Activity closed = Robolectric.buildActivity(InterstitialAdActivity.class).setup().get();
        assertFalse(closed.isFinishing());
        // The screen stays up while the ad is open; opening and closing it without a click still
        // ends in RESULT_CANCELED.
        sdk.onAdOpened();
        sdk.onAdClosed();
        assertTrue(closed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());

        sdk.onAdLoaded();
        Activity clicked = Robolectric.buildActivity(InterstitialAdActivity.class).setup().get();
        sdk.onAdOpened();
        // A click between open and close is what turns the result into RESULT_OK.
        sdk.onAdClicked();
        sdk.onAdClosed();
        assertTrue(clicked.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(clicked).getResultCode());
    }
}
