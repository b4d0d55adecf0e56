/*
 * Shows a reminder popup with a preview video and two buttons, and hands the user on to the next
 * wallpaper step. newInstance packs the options into the fragment arguments, and onCreate reads
 * them back into fields. onViewCreated then picks the texts and adds the video player.
 * onApplyClicked looks up the live wallpaper, dismisses the popup, and then either starts
 * WallpaperApplier from the activity or asks the activity-wide MainViewModel to open the wallpaper
 * screen. Back and the close button both go through close(), and sendEvent logs each "show" and
 * "click_apply" as a Popup_Exit analytics event.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.EventBus;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.MainViewModel;
import com.privolor.keyboard.theme.supercolor.callscreen.ExoPlayerFragment;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;
import com.privolor.keyboard.theme.supercolor.prefs.StoragePaths;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.data.AppManager;
import com.privolor.livewallpaper.data.LiveWallpaper;

/**
 * Reminder dialog for the live wallpaper, the counterpart of ForgotApplyKeyboardDialog.
 * WALLPAPER_DETAIL: the button opens the wallpaper screen. WALLPAPER_APPLY: the button starts the
 * system chooser for the reminded wallpaper, or opens the wallpaper screen when it is unknown.
 * Reached from Back, closing posts Main.ExitAppEvent.
 */
public class ForgotApplyWallpaperDialog extends DialogFragment {

    /**
     * Argument keys; the bundle is kept when the fragment is re-created, so onCreate can always
     * rebuild the fields from it.
     */
    private static final String ARG_SHORTNAME = "arg_shortname";
    private static final String ARG_NEXT_SCREEN = "next_screen";
    private static final String ARG_FROM_BACK = "from_back";
    private static final String ARG_CASE = "event_param_case";

    /**
     * Taken from the activity's ViewModelProvider, so it is the same instance the activity and its
     * other fragments use.
     */
    private MainViewModel viewModel;
    private String shortName;
    private NextScreen nextScreen;
    private boolean fromBack;
    private String reminderCase;

    /**
     * Options travel as arguments rather than constructor parameters so a FragmentManager
     * re-creation keeps them; the enum goes in as a Serializable.
     */
    public static ForgotApplyWallpaperDialog newInstance(String wallpaperShortName, NextScreen nextScreen, boolean fromBack,
                                                         String reminderCase) {
        Bundle args = new Bundle();
        args.putString(ARG_SHORTNAME, wallpaperShortName);
        args.putSerializable(ARG_NEXT_SCREEN, nextScreen);
        args.putBoolean(ARG_FROM_BACK, fromBack);
        args.putString(ARG_CASE, reminderCase);
        ForgotApplyWallpaperDialog dialog = new ForgotApplyWallpaperDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        viewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        Bundle args = requireArguments();
        shortName = args.getString(ARG_SHORTNAME);
        nextScreen = (NextScreen) args.getSerializable(ARG_NEXT_SCREEN);
        fromBack = args.getBoolean(ARG_FROM_BACK);
        reminderCase = args.getString(ARG_CASE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Routing system Back through close() makes Back behave like the close button, so with
        // fromBack set it asks the app to exit instead of only hiding the popup.
        return new Dialog(requireActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                close();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_wallpaper_forgot_apply, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Comparing from the constant side makes a null nextScreen count as not-detail, so the
        // apply texts are shown.
        boolean isDetail = NextScreen.WALLPAPER_DETAIL.equals(nextScreen);

        TextView applyButton = view.findViewById(R.id.wallpaper_forgot_btn_apply);
        applyButton.setText(isDetail ? R.string.remind_lw_btn_detail : R.string.remind_lw_btn_apply);
        applyButton.setOnClickListener(v -> onApplyClicked());
        view.findViewById(R.id.wallpaper_forgot_btn_close).setOnClickListener(v -> close());
        TextView message = view.findViewById(R.id.wallpaper_forgot_text);
        message.setText(isDetail ? R.string.remind_lw_message_detail : R.string.remind_lw_message_apply);

        // Only on first creation: after a configuration change the FragmentManager restores the
        // player itself, and repeating this would replace it and log "show" a second time.
        if (savedInstanceState == null) {
            // For example, shortName "ocean" gives ".../videos/ocean.mp4"; a null or empty name
            // falls back to the default clip.
            String video = StringUtils.isNotEmpty(shortName) ? shortName + ".mp4" : "defaultlivewallpaper.mp4";
            ExoPlayerFragment player = ExoPlayerFragment.newInstance(StoragePaths.getVideosBaseUrl(getContext()) + "videos/" + video,
                    getResources().getResourceName(R.drawable.wallpaper_thumb));
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.wallpaper_forgot_video, player, "ExoPlayerFragment")
                    .commit();
            sendEvent("show");
        }
    }

    private void onApplyClicked() {
        sendEvent("click_apply");
        FragmentActivity activity = requireActivity();
        LiveWallpaper wallpaper = null;
        // The lookup runs only in apply mode with a name; "ocean" is looked up as package
        // "com.privolor.livewallpaper.ocean". A null nextScreen or a failed lookup leaves
        // wallpaper null and leads to the wallpaper screen.
        if (NextScreen.WALLPAPER_APPLY.equals(nextScreen) && StringUtils.isNotEmpty(shortName)) {
            wallpaper = AppManager.getInstance(activity).getAppByPackageName("com.privolor.livewallpaper." + shortName);
        }
        // The activity was captured above, so the steps after dismissal use it and not this
        // fragment.
        dismiss();
        if (wallpaper != null) {
            // Started from the activity, so Main receives the chooser result.
            ResourcePrefs.markWallpaperApplyStarted(activity);
            WallpaperApplier.apply(activity, wallpaper);
        } else {
            viewModel.setExiting(false);
            viewModel.openWallpaperDetail(false);
        }
    }

    private void close() {
        // Reached from Back, closing posts the exit event and leaves dismissal to whoever handles
        // it; otherwise it only hides the popup.
        if (fromBack) {
            EventBus.getInstance().post(new Main.ExitAppEvent());
        } else {
            dismiss();
        }
    }

    /**
     * The same event name is used for every action; "case" carries the reminder case passed to
     * newInstance.
     */
    private void sendEvent(String action) {
        Bundle bundle = new Bundle();
        bundle.putString("type", ResourcePrefs.getMainFeatureType(getContext()));
        bundle.putString("action", action);
        bundle.putString("case", reminderCase);
        FirebaseAnalytics.getInstance(requireContext()).logEvent("Popup_Exit", bundle);
    }

    /**
     * Enums are Serializable by default, which lets this value go into the argument bundle.
     */
    public enum NextScreen {
        WALLPAPER_DETAIL,
        WALLPAPER_APPLY
    }
}
