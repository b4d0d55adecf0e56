/*
 * Reminder dialog that plays a keyboard preview video and offers an apply action and a close
 * action. A factory method stores the settings in the arguments bundle, and onCreateView copies
 * them into fields. onViewCreated then picks the preview URL, adds the player, binds the buttons
 * and logs a show event, so the fields are set before any view uses them. The apply click either
 * tells MainViewModel the user is not exiting or opens a market URL. Close and back either post
 * Main.ExitAppEvent or close normally, depending on exitOnDismiss. All analytics events go to the
 * Popup_Exit category.
 */
package com.privolor.keyboard.theme.supercolor.customization;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.EventBus;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.MainViewModel;
import com.privolor.keyboard.theme.supercolor.callscreen.ExoPlayerFragment;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;
import com.privolor.keyboard.theme.utils.AppUtils;
import com.privolor.keyboard.theme.utils.Constants;
import com.privolor.keyboard.theme.utils.LogUtils;
import com.privolor.keyboard.theme.utils.StringUtils;

/**
 * Reminder dialog.
 * Two cases:
 * <ul><li><b>Keyboard detail</b>.
 * The apply button leads back to the keyboard detail screen.
 * <li><b>Keyboard download</b>.
 * The apply button opens the keyboard's download page.
 * </ul>
 */

public class ForgotApplyKeyboardDialog extends DialogFragment {

    /**
     * Created lazily by getAnalytics on first use.
     */
    private FirebaseAnalytics analytics;

    private MainViewModel viewModel;
    private TextView applyButton;
    private View closeButton;

    /**
     * These defaults hold when a factory leaves a key out or no arguments exist: detail screen,
     * exit on dismiss, empty event case.
     */
    @NonNull
    private NextScreen nextScreen = NextScreen.KEYBOARD_DETAIL;
    private boolean exitOnDismiss = true;
    private String eventCase = "";
    private String screenType = "";
    /**
     * showAdLabel, shortName and previewVideoUrl are set only by the WithAdLabel and WithPreview
     * factories; otherwise they stay false, null and null.
     */
    private boolean showAdLabel;
    private String shortName;
    private String previewVideoUrl;

    /**
     * Basic factory: no ad label and no short name, and onViewCreated picks the preview URL from
     * the config or the default.
     */
    @NonNull
    public static ForgotApplyKeyboardDialog newInstance(@NonNull NextScreen nextScreen, @NonNull String eventCase,
                                                        boolean exitOnDismiss) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_NEXT_SCREEN, nextScreen);
        args.putString(ARG_CASE, eventCase);
        args.putBoolean(ARG_EXIT_ON_DISMISS, exitOnDismiss);

        ForgotApplyKeyboardDialog dialog = new ForgotApplyKeyboardDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Adds the ad-label flag and the short name that the download click appends to the market URL.
     */
    @NonNull
    public static ForgotApplyKeyboardDialog newInstanceWithAdLabel(@NonNull NextScreen nextScreen, @NonNull String eventCase,
                                                        boolean exitOnDismiss, boolean showAdLabel, @Nullable String shortName) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_NEXT_SCREEN, nextScreen);
        args.putString(ARG_CASE, eventCase);
        args.putBoolean(ARG_EXIT_ON_DISMISS, exitOnDismiss);
        args.putBoolean(ARG_SHOW_AD_LABEL, showAdLabel);
        args.putString(ARG_SHORTNAME, shortName);

        ForgotApplyKeyboardDialog dialog = new ForgotApplyKeyboardDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Also fixes the preview video; a non-empty previewVideoUrl overrides both the config and the
     * default URL.
     */
    @NonNull
    public static ForgotApplyKeyboardDialog newInstanceWithPreview(@NonNull NextScreen nextScreen, @NonNull String eventCase,
                                                                   boolean exitOnDismiss, boolean showAdLabel,
                                                                   @Nullable String shortName, @Nullable String previewVideoUrl) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_NEXT_SCREEN, nextScreen);
        args.putString(ARG_CASE, eventCase);
        args.putBoolean(ARG_EXIT_ON_DISMISS, exitOnDismiss);
        args.putBoolean(ARG_SHOW_AD_LABEL, showAdLabel);
        args.putString(ARG_SHORTNAME, shortName);
        args.putString(ARG_PREVIEW_VIDEO_URL, previewVideoUrl);

        ForgotApplyKeyboardDialog dialog = new ForgotApplyKeyboardDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Each event carries the screen type, the action and the case given at creation. Any exception
     * is logged and reported through LogUtils, so analytics failures never reach the dialog.
     */
    private void sendFirebaseEvent(@NonNull String CATEGORY, @NonNull String ACTION) {
        try {
            Bundle bnd = new Bundle();
            bnd.putString("type", getScreenType());
            bnd.putString("action", ACTION);
            bnd.putString("case", eventCase);
            getAnalytics(getContext()).logEvent(CATEGORY, bnd);
        } catch (Exception e) {
            Log.e("ForgotApplyKeyboard", "sendFirebaseEvent", e);
            LogUtils.logException(e);
        }
    }

    /**
     * Needs nextScreen and showAdLabel already read from the arguments. The button text and the
     * message both depend on whether nextScreen is KEYBOARD_DETAIL, and a layout without
     * R.id.ad_label is tolerated.
     */
    private void bindViews(@NonNull View view) {

        final boolean isDetail = NextScreen.KEYBOARD_DETAIL.equals(nextScreen);

        applyButton = view.findViewById(R.id.keyboard_forgot_btn_apply);
        applyButton.setText(isDetail ? R.string.remind_kb_btn_detail : R.string.remind_kb_btn_download);
        applyButton.setOnClickListener(applyClickListener);

        closeButton = view.findViewById(R.id.keyboard_forgot_btn_close);
        closeButton.setOnClickListener(closeClickListener);

        View adLabel = view.findViewById(R.id.ad_label);
        if (adLabel != null) {
            adLabel.setVisibility(showAdLabel ? View.VISIBLE : View.GONE);
        }

        TextView messageView = view.findViewById(R.id.keyboard_forgot_text);
        String message = "       "
                + getString(isDetail ? R.string.remind_kb_message_detail : R.string.remind_kb_message_download);
        messageView.setText(message);
    }

    /**
     * Logs click_apply first. In the detail case MainViewModel is told the user is no longer
     * exiting and opens the keyboard screen. In the download case the click is recorded in ResourcePrefs and the market page is
     * opened.
     */
    private final View.OnClickListener applyClickListener = v -> {
        sendFirebaseEvent("Popup_Exit", "click_apply");
        if (NextScreen.KEYBOARD_DETAIL.equals(nextScreen)) {
            viewModel.setExiting(false);
            viewModel.openKeyboardDetail(false);
            if (getShowsDialog()) {
                dismiss();
            }
        } else {
            ResourcePrefs.setDownloadClicked(getContext());
            Context context = getContext();
            // The referrer value is percent-encoded so that its inner = and & stay inside the
            // single referrer parameter. The name is appended as the value of the encoded
            // shortName key. A null or empty shortName falls back to ThemeUtils.getMarketUrl().
            String url = Constants.KEYBOARD_MARKET_URL + "&referrer=utm_source%3D" + ThemeUtils.getAppPackageName() + "%26utm_medium%3Dkbt_dialog_exit%26utm_term%3Ddownload%252Bsample%252Bkeyboard%26shortName%3D";
            String name = shortName != null && !shortName.isEmpty() ? shortName : ThemeUtils.getMarketUrl();
            Main.openUrl(context, url + name);
            if (getShowsDialog()) {
                dismiss();
            }
        }
    };

    /**
     * When exitOnDismiss is set, Main.ExitAppEvent is posted on EventBus instead of calling dismiss().
     * Nothing happens unless getShowsDialog() holds.
     */
    private final View.OnClickListener closeClickListener = v -> {
        if (getShowsDialog()) {
            if (exitOnDismiss) {
                EventBus.getInstance().post(new Main.ExitAppEvent());
            } else {
                dismiss();
            }
        }
    };

    /**
     * Lazy, so a context is needed only when the first event is sent.
     */
    private FirebaseAnalytics getAnalytics(Context context) {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }
        return analytics;
    }

    /**
     * Read from ResourcePrefs only while still empty, so an empty stored value is read again on
     * the next event.
     */
    private String getScreenType() {
        if (StringUtils.isNullOrEmpty(screenType)) {
            screenType = ResourcePrefs.getMainFeatureType(getContext());
        }
        return screenType;
    }

    private String getPreviewKey() {
        return "preview_img";
    }

    private String getDefaultPreviewUrl() {
        String marketUrl = ThemeUtils.getMarketUrl();
        return AppUtils.getVideoPath(getContext(), marketUrl);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back press mirrors the close button: with exitOnDismiss the exit event is posted and the
        // default back handling is skipped; otherwise super.onBackPressed runs.
        return new Dialog(getActivity(), getTheme()) {

            @Override
            public void onBackPressed() {
                if (exitOnDismiss) {
                    EventBus.getInstance().post(new Main.ExitAppEvent());
                } else {
                    super.onBackPressed();
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_keyboard_forgot_apply, container);
        // The title feature is turned off and the window background made transparent only when getShowsDialog()
        // holds.
        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        Bundle args = getArguments();
        if (args != null) {
            // nextScreen is replaced only when its key is present, so a bundle without it keeps
            // KEYBOARD_DETAIL; every other value falls back to its default when absent.
            if (args.containsKey(ARG_NEXT_SCREEN)) nextScreen = (NextScreen) args.getSerializable(ARG_NEXT_SCREEN);
            eventCase = args.getString(ARG_CASE, "");
            exitOnDismiss = args.getBoolean(ARG_EXIT_ON_DISMISS, true);
            showAdLabel = args.getBoolean(ARG_SHOW_AD_LABEL, false);
            shortName = args.getString(ARG_SHORTNAME, null);
            previewVideoUrl = args.getString(ARG_PREVIEW_VIDEO_URL, null);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ConfigResponse configResponse = ConfigResponse.load(getContext());

        String previewUrl;
        // Priority is an explicit previewVideoUrl, then the default URL when no config is saved or
        // it has no paired keyboard, otherwise the config's preview video. For example, with
        // previewVideoUrl null and hasPairedKeyboard() false, getDefaultPreviewUrl() is used.
        if (StringUtils.isNotEmpty(previewVideoUrl)) {
            previewUrl = previewVideoUrl;
        } else if (configResponse == null || !configResponse.hasPairedKeyboard()) {
            previewUrl = getDefaultPreviewUrl();
        } else {
            previewUrl = configResponse.getPreviewVideo();
        }

        // The player goes into R.id.keyboard_forgot_video through the child fragment manager,
        // tagged ExoPlayerFragment, with the same preview key that ApplyFragment uses.
        ExoPlayerFragment playerFragment = ExoPlayerFragment.newInstance(previewUrl, getPreviewKey());
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        transaction.replace(R.id.keyboard_forgot_video, playerFragment, "ExoPlayerFragment");
        transaction.commit();

        bindViews(view);

        sendFirebaseEvent("Popup_Exit", "show");
    }

    /**
     * Argument keys shared by the factories and onCreateView; changing a key on only one side
     * silently resets that setting to its default.
     */
    private static final String ARG_NEXT_SCREEN = "next_screen";
    private static final String ARG_CASE = "event_param_case";
    private static final String ARG_EXIT_ON_DISMISS = "exit_on_dismiss";
    private static final String ARG_SHOW_AD_LABEL = "show_ad_label";
    private static final String ARG_SHORTNAME = "arg_shortname";
    private static final String ARG_PREVIEW_VIDEO_URL = "arg_preview_video_url";

    /**
     * Chooses the apply behaviour; stored in the arguments as a Serializable.
     */
    public enum NextScreen {
        KEYBOARD_DETAIL,
        KEYBOARD_DOWNLOAD
    }
}
