/*
 * Shows the chest views from dialog_reward_chests, enabled only while RewardUtils reports today's
 * reward as available. Opening a chest goes through the activity-scoped RewardsViewModel, so other
 * screens sharing it see the consumption. It then disables every chest and shows the opened
 * message.
 */
package com.privolor.keyboard.theme.supercolor.reward.chests;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.reward.RewardsViewModel;
import com.privolor.livewallpaper.reward.RewardUtils;

/**
 * Daily reward chests: tapping one opens it and consumes the day's reward; once it is taken the
 * chests stay shut until the next day.
 */
public class RewardChestsDialog extends DialogFragment {

    private RewardsViewModel viewModel;
    private ViewGroup chests;
    private TextView message;

    public RewardChestsDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // Scoped to the activity rather than the dialog, so this is the same RewardsViewModel
        // instance the activity's other fragments get.
        viewModel = new ViewModelProvider(requireActivity()).get(RewardsViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_reward_chests, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        chests = view.findViewById(R.id.reward_chests);
        message = view.findViewById(R.id.reward_chests_message);
        view.findViewById(R.id.reward_chests_close).setOnClickListener(v -> dismiss());

        boolean available = RewardUtils.isRewardAvailable(requireContext());
        message.setText(available ? R.string.reward_chests_pick : R.string.reward_chests_tomorrow);
        for (int i = 0; i < chests.getChildCount(); i++) {
            View chest = chests.getChildAt(i);
            // A disabled chest does not perform its click, so the listener below fires only while
            // the reward is available.
            chest.setEnabled(available);
            // Each child of reward_chests must be an ImageView, because the click handler casts
            // it.
            chest.setOnClickListener(v -> openChest((ImageView) v));
        }
    }

    private void openChest(ImageView chest) {
        // Consumed before the chests change; consumeReward does nothing when the reward was
        // already taken.
        viewModel.consumeReward();
        chest.setImageResource(R.drawable.chest_open);
        for (int i = 0; i < chests.getChildCount(); i++) {
            // All chests are disabled, not just the opened one, so only one chest can be opened
            // per day.
            chests.getChildAt(i).setEnabled(false);
        }
        message.setText(R.string.reward_chests_opened);
    }
}
