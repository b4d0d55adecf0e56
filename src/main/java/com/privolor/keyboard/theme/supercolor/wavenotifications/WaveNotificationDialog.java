/*
 * Shows an offer dialog for a WaveNotification passed in the fragment arguments. The layout is
 * picked through OfferDialogVariant. Picasso loads the cover image from the server while a
 * progress bar spins, and the call-to-action opens the store page for the notification's package.
 * Showing, clicking, the close button and back presses are all logged through sendFirebaseEvent,
 * which attaches notification details when a notification is present. onCreateView must assign the
 * view fields before it calls readArguments and setViews, because both read those fields.
 */
package com.privolor.keyboard.theme.supercolor.wavenotifications;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.wavenotifications.model.WaveNotification;
import com.privolor.keyboard.theme.utils.LogUtils;

import wave.themes.data.api.ApiFactory;

import java.io.Serializable;

public class WaveNotificationDialog extends DialogFragment {

    /**
     * Set only when the "extra_notification_data" argument is a WaveNotification; otherwise it
     * stays null.
     */
    private WaveNotification notification;
    private ImageView coverImage;
    private ProgressBar progressBar;
    /**
     * Created lazily by getAnalytics on its first use.
     */
    private FirebaseAnalytics analytics;
    private View ctaView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        OfferDialogVariant offerDialogVariant = OfferDialogVariant.current();
        View view = inflater.inflate(offerDialogVariant.layoutRes, container);
        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ctaView = view.findViewById(R.id.offer_dialog_cta);
        coverImage = view.findViewById(R.id.cover);
        // The cover stays hidden until Picasso reports success, so only the spinner shows while
        // loading; INVISIBLE keeps the cover's layout space reserved.
        coverImage.setVisibility(View.INVISIBLE);
        progressBar = view.findViewById(R.id.progress);

        // readArguments uses progressBar, and setViews uses coverImage, ctaView and notification;
        // all of them are assigned above.
        readArguments();
        setViews(view);

        TextView titleView = view.findViewById(R.id.offer_dialog_title);
        if (notification != null) {
            String titleText = notification.getTitle();
            titleView.setText(titleText);
        }

        sendFirebaseEvent("Notification_Dialog", "show");
        return view;
    }

    void readArguments() {

        Serializable ser = getArguments().getSerializable("extra_notification_data");
        if (ser instanceof WaveNotification) {
            notification = (WaveNotification) ser;
        }
        // Moves the spinner to the top of its parent's drawing order so it draws over the cover.
        progressBar.bringToFront();
    }

    void setViews(View rootView) {
        // The cover is fetched by appending notification.cover to the API base URL under
        // "api/sys-files/".
        String coverUrl = ApiFactory.getBaseUrl() + "api/sys-files/" + notification.cover;
        Picasso.get().load(coverUrl).into(coverImage, new Callback() {
            @Override
            public void onSuccess() {
                progressBar.setVisibility(View.GONE);
                coverImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Exception e) {
                Log.e("WaveNotificationDialog", "setViews - onException", e);
                // On error only the spinner is removed, so the cover stays invisible.
                progressBar.setVisibility(View.GONE);
            }
        });
        ctaView.setOnClickListener(v -> {
            sendFirebaseEvent("Notification_Dialog", "click_download");
            // The referrer is encoded with %3D and %26 so that utm_source (this app's package) and
            // utm_medium=notification stay inside the one referrer parameter.
            Uri uri = Uri.parse("market://details?id=" + notification.packageName + "&referrer=utm_source%3D"
                    + ThemeUtils.getAppPackageName() + "%26utm_medium%3Dnotification");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY drops the store activity from the back stack once the user leaves it.
            // NEW_DOCUMENT together with MULTIPLE_TASK opens it as its own task. The dialog is not
            // dismissed on this click.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                // Failures, including having no store app, are only logged; there is no web
                // fallback here.
                getActivity().startActivity(intent);
            } catch (Exception e) {
                Log.e("WaveNotificationDialog", "setViews - download click", e);
            }
        });

        rootView.findViewById(R.id.offer_dialog_close).setOnClickListener(v -> {
            sendFirebaseEvent("Notification_Dialog", "dismiss");
            // When the fragment is embedded rather than shown as a dialog, the close button only
            // logs the event.
            if (getShowsDialog()) {
                dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A Dialog subclass lets a back press log the same "dismiss" event as the close button
        // before the normal cancel runs.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                sendFirebaseEvent("Notification_Dialog", "dismiss");
                super.onBackPressed();
            }
        };
    }

    private void sendFirebaseEvent(String name, String event) {
        try {
            // With no notification, logEvent gets null params and the event is recorded without
            // any details.
            Bundle args = null;
            if (notification != null) {
                args = NotificationBundles.createEventBundle(event, notification);
            }
            // Any exception from building the bundle or from logging is caught and reported, so
            // analytics failures do not stop the dialog flow.
            getAnalytics(getActivity()).logEvent(name, args);
        } catch (Exception e) {
            Log.e("WaveNotificationDialog", "sendFirebaseEvent", e);
            LogUtils.logException(e);
        }
    }

    private FirebaseAnalytics getAnalytics(Context context) {
        // One instance is kept per fragment, obtained from the first context passed in.
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }
        return analytics;
    }


}
