package com.privolor.keyboard.theme.supercolor.reward;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.privolor.livewallpaper.reward.RewardUtils;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The daily reward: available once a day and consumed once. The UI state stream replays the
 * latest state and gets a new one whenever the reward's availability changes, including changes
 * made by another screen, which are picked up each time the stream is asked for.
 */
public class RewardsViewModel extends AndroidViewModel {

    private final BehaviorSubject<UiState> uiStates = BehaviorSubject.create();
    private Boolean rewardAvailable;

    public RewardsViewModel(Application application) {
        super(application);
    }

    public Observable<UiState> getUiStateStream() {
        publishIfChanged();
        return uiStates;
    }

    /**
     * Takes today's reward; does nothing when it was already taken.
     */
    public void consumeReward() {
        if (RewardUtils.isRewardAvailable(getApplication())) {
            RewardUtils.markRewardConsumed(getApplication());
        }
        publishIfChanged();
    }

    /**
     * Applying a live wallpaper is a reward moment, so the reward UI is refreshed.
     */
    public void onLiveWallpaperApplied() {
        rewardAvailable = RewardUtils.isRewardAvailable(getApplication());
        uiStates.onNext(new UiState(true));
    }

    private void publishIfChanged() {
        boolean available = RewardUtils.isRewardAvailable(getApplication());
        if (rewardAvailable == null || rewardAvailable != available) {
            rewardAvailable = available;
            uiStates.onNext(new UiState(true));
        }
    }

    public static class UiState {
        /**
         * Set by the subscriber once it has acted on this state.
         */
        public boolean consumed;
        public boolean rewardsChanged;

        UiState(boolean rewardsChanged) {
            this.rewardsChanged = rewardsChanged;
        }
    }
}
