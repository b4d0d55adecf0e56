/*
 * Shows three privacy controls backed by AppPreferences: a stop-tracking switch, a
 * disable-personalised-ads switch and a delete-data row. Turning a switch on only opens a
 * confirmation dialog, and the preference is written when the user picks Yes. Picking No flips the
 * switch back, which re-enters the switch listener and writes the enabling preference. Turning a
 * switch off writes the enabling preference at once, and each confirmed action and the screen
 * display are reported through sendFirebaseEvent.
 */
package com.privolor.keyboard.theme.supercolor.my_data;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.utils.LogUtils;
import com.privolor.keyboard.theme.utils.AppPreferences;

public class MyDataFragment extends Fragment {

    private Switch stopTrackingSwitch;
    private Switch disableAdsSwitch;

    /**
     * Sends an analytics event named by action, with value stored under the key "action"; any
     * exception is caught and logged, so an analytics failure never reaches the dialog or view
     * code that calls it.
     */
    private void sendFirebaseEvent(String action, String value) {
        try {
            Bundle eventBundle = new Bundle();
            eventBundle.putString("action", value);
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            firebaseAnalytics.logEvent(action, eventBundle);
        } catch (Exception e) {
            Log.e("MyDataFragment", "sendFirebaseEvent", e);
            LogUtils.logException(e);
        }
    }

    private void showDeleteDataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(getString(R.string.delete_data_dialog_title));
        builder.setMessage(getString(R.string.delete_data_dialog_content));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.no), (dialog, which) -> dialog.dismiss());
        // This is the only place that clears user data; it writes through the application context
        // and reports delete_data before showing the completion toast.
        builder.setNegativeButton(getString(R.string.yes), (dialog, which) -> {
            AppPreferences.clearUserData(requireContext().getApplicationContext());
            sendFirebaseEvent("delete_data", "true");
            dialog.dismiss();
            Toast.makeText(getContext(), getString(R.string.delete_data_completed), Toast.LENGTH_LONG).show();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(requireContext(), R.color.negativeButtonGray));
    }

    private void showDisableAdsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(getString(R.string.disable_personalised_ads_dialog_title));
        builder.setMessage(getString(R.string.disable_personalised_ads_dialog_content));
        builder.setCancelable(true);
        builder.setOnCancelListener(dialog -> disableAdsSwitch.setChecked(false));
        // Unchecking here fires the switch listener with isChecked false, which calls
        // enablePersonalisedAds, so the preference ends up enabled.
        builder.setPositiveButton(getString(R.string.no), (dialog, which) -> {
            disableAdsSwitch.setChecked(false);
            dialog.dismiss();
        });
        builder.setNegativeButton(getString(R.string.yes), (dialog, which) -> {
            AppPreferences.disablePersonalisedAds(requireContext().getApplicationContext());
            sendFirebaseEvent("disable_personalised_ads", "true");
            dialog.dismiss();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(requireContext(), R.color.negativeButtonGray));
    }

    private void showStopTrackingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(getString(R.string.disable_tracking_dialog_title));
        builder.setMessage(getString(R.string.disable_tracking_dialog_content));
        builder.setCancelable(true);
        builder.setOnCancelListener(dialog -> stopTrackingSwitch.setChecked(false));
        // Same reset as in showDisableAdsDialog: the listener sees false and calls enableTracking.
        builder.setPositiveButton(getString(R.string.no), (dialog, which) -> {
            stopTrackingSwitch.setChecked(false);
            dialog.dismiss();
        });
        builder.setNegativeButton(getString(R.string.yes), (dialog, which) -> {
            AppPreferences.disableTracking(requireContext().getApplicationContext());
            sendFirebaseEvent("stop_tracking", "true");
            dialog.dismiss();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(requireContext(), R.color.negativeButtonGray));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_data, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        stopTrackingSwitch = view.findViewById(R.id.stop_tracking_switch);
        disableAdsSwitch = view.findViewById(R.id.disable_personalized_ads_switch);
        View deleteDataView = view.findViewById(R.id.delete_data);

        // The stored state is inverted because a checked switch means tracking is stopped, and it
        // is set before the listener is attached so restoring it never opens the dialog.
        stopTrackingSwitch.setChecked(!AppPreferences.isTrackingEnabled(getContext()));
        stopTrackingSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                showStopTrackingDialog();
            } else {
                AppPreferences.enableTracking(requireContext().getApplicationContext());
            }
        });

        disableAdsSwitch.setChecked(!AppPreferences.isPersonalisedAdsEnabled(getContext()));
        disableAdsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                showDisableAdsDialog();
            } else {
                AppPreferences.enablePersonalisedAds(requireContext().getApplicationContext());
            }
        });

        // The row opens the dialog on every tap; nothing on screen shows whether data was already
        // cleared.
        deleteDataView.setOnClickListener(v -> showDeleteDataDialog());
        // Sent once per view creation, so it fires again whenever the view is recreated.
        sendFirebaseEvent("screen_my_data", "show");
    }
}
