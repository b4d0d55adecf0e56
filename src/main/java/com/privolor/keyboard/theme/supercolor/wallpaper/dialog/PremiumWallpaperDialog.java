/*
 * Shows a promotional dialog that logs Firebase Analytics events and sends the user to a store
 * listing when they confirm. onCreate logs a "created" event. onCreateView inflates the layout and
 * styles the dialog window. onViewCreated then wires the confirm and close buttons. Each button
 * logs its own content type under the shared event name and then dismisses the dialog.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;

public class PremiumWallpaperDialog extends DialogFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = new Bundle();
        // All three events use the name "premium_wallpaper_dialog" and differ only by
        // CONTENT_TYPE: "created", "clicked" or "closed".
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "created");
        FirebaseAnalytics lw_firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
        lw_firebaseAnalytics.logEvent("premium_wallpaper_dialog", bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_premium_wallpaper, container);
        // getDialog() is null when the fragment is not shown as a dialog, so the window changes
        // are applied only in dialog mode; FEATURE_NO_TITLE has to be requested before
        // DialogFragment sets this view as the dialog content, which happens after onCreateView
        // returns.
        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Only outside touches are ignored; the dialog stays cancelable, so back still closes
            // it.
            getDialog().setCanceledOnTouchOutside(false);
        }
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupButtons(view);
    }

    private void setupButtons(@NonNull View view) {
        View confirmBtn = view.findViewById(R.id.btnPositive);
        confirmBtn.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "clicked");
            FirebaseAnalytics lw_firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
            lw_firebaseAnalytics.logEvent("premium_wallpaper_dialog", bundle);
            try {
                // The market: scheme targets the store app. The referrer's "=" and "&" are
                // URL-encoded as %3D and %26, so utm_source (this app's package), utm_medium and
                // shortname all stay inside the single referrer parameter.
                Uri uri = Uri.parse("market://details?id=com.privolor.livewallpaper&referrer=utm_source%3D"
                        + ThemeUtils.getAppPackageName() + "%26utm_medium%3Dlw_carousel_premium%26shortname%3Dcom.wave.livewallpaper");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.privolor.livewallpaper")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            dismiss();
        });
        View btnCancel = view.findViewById(R.id.closeIv);
        btnCancel.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "closed");
            FirebaseAnalytics lw_firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
            lw_firebaseAnalytics.logEvent("premium_wallpaper_dialog", bundle);
            dismiss();
        });
    }
}
