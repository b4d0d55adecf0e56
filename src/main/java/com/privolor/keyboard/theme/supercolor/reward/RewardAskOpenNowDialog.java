/*
 * Shows a two-button alert and reports one Result to the listener given to newInstance: the
 * positive button, the negative button, or CANCELED when the dialog is closed by back press or an
 * outside touch. Building the dialog also records in ResourcePrefs that it has been shown.
 */
package com.privolor.keyboard.theme.supercolor.reward;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;

/**
 * Asks whether to open the daily reward now and hands the answer to the listener.
 */
public class RewardAskOpenNowDialog extends DialogFragment {

    /**
     * Held only on the instance, never put in the arguments bundle.
     */
    private Listener listener;

    public static RewardAskOpenNowDialog newInstance(Listener listener) {
        RewardAskOpenNowDialog dialog = new RewardAskOpenNowDialog();
        dialog.listener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recorded as soon as the dialog is built, before the user answers, so a cancelled dialog
        // still counts as shown.
        ResourcePrefs.setRewardDialogShown(requireContext(), true);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.reward_ask_title)
                .setMessage(R.string.reward_ask_message)
                .setPositiveButton(R.string.reward_ask_open, (dialog, which) -> deliver(Result.BUTTON_POSITIVE))
                .setNegativeButton(R.string.reward_ask_later, (dialog, which) -> deliver(Result.BUTTON_NEGATIVE))
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // A button click dismisses the alert without calling onCancel, so each way out delivers
        // exactly one result.
        deliver(Result.CANCELED);
    }

    /**
     * The listener is not kept across recreation, so a restored dialog answers no one.
     */
    private void deliver(Result result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }

    public interface Listener {
        void onResult(Result result);
    }

    public enum Result {
        BUTTON_POSITIVE,
        BUTTON_NEGATIVE,
        CANCELED
    }
}
