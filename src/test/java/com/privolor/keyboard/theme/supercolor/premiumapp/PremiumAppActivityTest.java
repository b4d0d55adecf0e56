package com.privolor.keyboard.theme.supercolor.premiumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.ads.ActivityViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The best-theme screen started by intent: its detail page, and back leaving through the activity's view model. */
@RunWith(RobolectricTestRunner.class)
public class PremiumAppActivityTest {
    @Before
    public void setUp() {
        AppTestSupport.prepare();
    }

    @Test
    public void showsTheDetailAndLeavesWhenTheViewModelPassesBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PremiumAppActivity.class);
        ActivityController<PremiumAppActivity> controller = Robolectric.buildActivity(PremiumAppActivity.class, intent).setup();
        PremiumAppActivity activity = controller.get();
        assertEquals(activity.getString(R.string.best_theme_text), activity.getSupportActionBar().getTitle().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.activity_simple_content) instanceof PremiumAppDetailFragment);

        int[] backs = new int[1];
        new ViewModelProvider(activity).get(ActivityViewModel.class).getUserActions().observeForever(action -> backs[0]++);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, backs[0]);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }
}
