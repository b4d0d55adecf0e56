/*
 * Tests the daily reward from Main and RewardsViewModel directly. On Main, the reward group opens
 * a chests dialog. Picking a chest disables the chests, consumes the reward and hides the badge.
 * Opening the dialog again shows the come-back-tomorrow message. On the view model, the UI state
 * stream emits once on subscribe and once for the first consume. It emits again only when asked
 * after the stored day has been moved back.
 */
package com.privolor.keyboard.theme.supercolor.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.reward.chests.RewardChestsDialog;
import com.privolor.livewallpaper.reward.RewardUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import io.reactivex.observers.TestObserver;

/** Daily reward from Main: the badge, the chests, and the once-a-day rules behind them. */
@RunWith(RobolectricTestRunner.class)
public class DailyRewardTest {
    @Before
    public void setUp() {
        AppTestSupport.prepare();
    }

    /**
     * Clicks the reward group and idles the looper so the dialog fragment is committed, then looks
     * it up by its tag.
     */
    private static RewardChestsDialog openChests(Main main) {
        main.findViewById(R.id.main_reward_group).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (RewardChestsDialog) main.getSupportFragmentManager().findFragmentByTag("DailyRewardChestsDialog");
    }

    @Test
    public void rewardButtonOpensChestsAndTheRewardIsTakenOnce() {
        Main main = AppTestSupport.startMain().get();
        View badge = main.findViewById(R.id.main_reward_badge);
        assertTrue(main.findViewById(R.id.main_reward_group).isShown());
        assertEquals(View.VISIBLE, badge.getVisibility());

        RewardChestsDialog chests = openChests(main);
        ViewGroup row = chests.requireDialog().findViewById(R.id.reward_chests);
        TextView message = chests.requireDialog().findViewById(R.id.reward_chests_message);
        assertEquals(main.getString(R.string.reward_chests_pick), message.getText().toString());
        // Clicking any chest, here the second, consumes the reward. After that, the first chest is
        // disabled too.
        row.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.reward_chests_opened), message.getText().toString());
        assertFalse(row.getChildAt(0).isEnabled());
        assertFalse(RewardUtils.isRewardAvailable(main));
        assertEquals("the badge follows the reward state", View.GONE, badge.getVisibility());
        // The dialog is dismissed and the looper idled before reopening, so the old fragment is
        // gone before a new one is looked up.
        chests.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        chests = openChests(main);
        message = chests.requireDialog().findViewById(R.id.reward_chests_message);
        assertEquals(main.getString(R.string.reward_chests_tomorrow), message.getText().toString());
        assertFalse(((ViewGroup) chests.requireDialog().findViewById(R.id.reward_chests)).getChildAt(0).isEnabled());
    }

    @Test
    public void rewardIsConsumedOncePerDayAndTheStreamTellsEachChange() {
        Application app = RuntimeEnvironment.getApplication();
        RewardsViewModel viewModel = new RewardsViewModel(app);
        TestObserver<RewardsViewModel.UiState> states = viewModel.getUiStateStream().test();
        // The subscription receives the current state at once.
        states.assertValueCount(1);
        assertTrue(RewardUtils.isRewardAvailable(app));

        viewModel.consumeReward();
        // The second consume changes nothing, so it adds no value.
        viewModel.consumeReward();
        states.assertValueCount(2);
        assertFalse(RewardUtils.isRewardAvailable(app));

        // A day later the reward is there again; asking for the stream picks up the change.
        long yesterday = app.getSharedPreferences("daily_reward", Context.MODE_PRIVATE).getLong("last_reward_day", 0) - 1;
        app.getSharedPreferences("daily_reward", Context.MODE_PRIVATE).edit().putLong("last_reward_day", yesterday).commit();
        assertTrue(RewardUtils.isRewardAvailable(app));
        // Asking for the stream again re-reads the stored day and pushes a third state to the
        // existing observer, with rewardsChanged set.
        viewModel.getUiStateStream();
        states.assertValueCount(3);
        assertTrue(states.values().get(2).rewardsChanged);
    }
}
