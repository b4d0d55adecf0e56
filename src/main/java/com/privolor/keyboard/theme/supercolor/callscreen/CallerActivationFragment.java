/*
 * Asks the user to turn on call themes while a preview video plays. Next and try-again first check
 * the overlay permission and then the other required permissions. Only when both are present does
 * it turn on the call screen with a default theme and the after-call screen, then remove itself
 * and the back stack. permissionState marks that the user was sent to the system overlay settings,
 * so onResume can continue the flow or swap the info panel for a warning with try-again. "Later"
 * leaves without touching call-screen preferences, and each step logs an analytics event under one
 * event name.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.BaseFragment;
import com.privolor.keyboard.theme.supercolor.prefs.StoragePaths;
import com.privolor.keyboard.theme.utils.LogUtils;
import com.privolor.keyboard.theme.utils.StringUtils;

public class CallerActivationFragment extends BaseFragment {

    private ViewGroup bottomInfo;
    private ViewGroup bottomWarning;
    private FirebaseAnalytics analytics;

    private MutableLiveData<Boolean> permissionState;

    /**
     * Sets the preferences first and then leaves. POP_BACK_STACK_INCLUSIVE with a null name pops
     * every entry. A failure, such as a null fragment manager once detached, is only logged, and
     * the preferences stay set.
     */
    private void activateDefaultCallerTheme() {
        sendEvent("Caller_Activation_Deeplink", "activation_dl_activated");
        CallScreenPrefs.setCallScreenEnabled(getContext(), true);
        CallScreenPrefs.setCallerTheme(getContext(), "neonlinescallscreen");
        CallScreenPrefs.setAfterCallEnabled(getContext(), true);
        try {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(CallerActivationFragment.this);
            ft.commit();
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            Log.e("CallerActivation", "activateDefaultCallerTheme", e);
        }
    }

    /**
     * Same exit as activation, but it changes no preferences.
     */
    private void continueToMainScreen() {
        try {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(CallerActivationFragment.this);
            ft.commit();
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            Log.e("CallerActivation", "continueToMainScreen", e);
        }
    }

    private final View.OnClickListener nextClickListener = v -> {
        sendEvent("Caller_Activation_Deeplink", "activation_dl_click_ok");
        // Cleared on the first tap, before the outcome of any permission step is known.
        CallScreenPrefs.setShowActivation(getContext(), false);
        Context context = getContext();
        if (!OverlayPermissionUtils.canDrawOverlays(context)) {
            // Set before leaving for settings, so onResume can tell the user is coming back from
            // there.
            permissionState.setValue(true);
            startActivityForResult(
                    new Intent(
                            "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                            Uri.parse("package:" + context.getPackageName())),
                    9797);
            OverlayPermissionUtils.showOverlayPermissionHint(getContext());
            return;
        }
        // Second stage. Request code 1337 is answered in onRequestPermissionsResult.
        if (!OverlayPermissionUtils.hasRequiredPermissions(context)) {
            OverlayPermissionUtils.requestRequiredPermissions(this, 1337);
            return;
        }
        activateDefaultCallerTheme();
    };

    private FirebaseAnalytics getAnalytics(Context context) {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }
        return analytics;
    }

    /**
     * False before initViews creates the state and while its value is null.
     */
    private boolean isPermissionRequested() {
        return permissionState != null
                && permissionState.getValue() != null
                && permissionState.getValue();
    }

    private void sendEvent(String eventName, String action) {
        try {
            Bundle b = new Bundle();
            b.putString("action", action);
            getAnalytics(getContext()).logEvent(eventName, b);
        } catch (Exception e) {
            Log.e("CallerActivation", "sendFirebaseEvent", e);
        }
    }

    private void sendPermissionEvent(String eventName, String action, String permission) {
        try {
            Bundle b = new Bundle();
            b.putString("action", action);
            b.putString("permission", permission);
            getAnalytics(getContext()).logEvent(eventName, b);
        } catch (Exception e) {
            // Unlike sendEvent, this also reports the exception through LogUtils.
            Log.e("CallerActivation", "sendFirebaseEvent", e);
            LogUtils.logException(e);
        }
    }

    private void initViews(View v) {

        // Recreated with each new view, so a recreated view forgets an earlier settings request.
        permissionState = new MutableLiveData<>();
        permissionState.setValue(false);

        bottomInfo = v.findViewById(R.id.caller_activation_bottom_info);
        bottomInfo.setVisibility(View.VISIBLE);

        bottomWarning = v.findViewById(R.id.caller_activation_bottom_warning);
        bottomWarning.setVisibility(View.GONE);

        v.findViewById(R.id.caller_activation_next).setOnClickListener(nextClickListener);
        v.findViewById(R.id.caller_activation_try_again).setOnClickListener(nextClickListener);
        v.findViewById(R.id.caller_activation_later).setOnClickListener(v2 -> {
            continueToMainScreen();
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.caller_activation_fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs only on first creation. After recreation the child fragment manager restores the
        // player, so no second player is added.
        if (savedInstanceState == null) {
            String promoFile = StoragePaths.getBasePath(getContext()) + "videos/callerthemespromo.mp4";
            String activeCallerTheme = CallScreenPrefs.getCallerTheme(getContext());
            String videoPath = promoFile;
            // A saved caller theme replaces the promo video with that theme's file under
            // callerthemes/.
            if (StringUtils.isNotEmpty(activeCallerTheme)) {
                videoPath = StoragePaths.getBasePath(getContext()) + "callerthemes/" + activeCallerTheme + ".mp4";
            }
            ExoPlayerFragment playerFragment = ExoPlayerFragment.newInstance(videoPath,
                    "phone_movie_preview",
                    0.4861111f,
                    Color.WHITE);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.caller_activation_promo_video_preview, playerFragment, "ExoPlayerFragment");
            ft.commit();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One event per permission. For example, two permissions with one denied give one accepted
        // and one denied event.
        for (int i = 0; i < grantResults.length; i++) {
            String permission = permissions[i];
            boolean isGranted = grantResults[i] ==
                    PackageManager.PERMISSION_GRANTED;
            sendPermissionEvent("Caller_Activation_Deeplink",
                    isGranted
                            ? "permission_accepted"
                            : "permission_denied",
                    permission
            );
        }
        // The outcome depends only on the overlay permission, so denied extra permissions still
        // lead to activation when overlay drawing is allowed.
        if (OverlayPermissionUtils.canDrawOverlays(getContext())) {
            activateDefaultCallerTheme();
        } else {
            continueToMainScreen();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Acts only after a settings trip. Granted overlay plus the other permissions activates;
        // granted overlay alone asks for the rest; no overlay shows the warning with try-again.
        if (isPermissionRequested()) {
            if (OverlayPermissionUtils.canDrawOverlays(getContext())) {
                if (OverlayPermissionUtils.hasRequiredPermissions(getContext())) {
                    activateDefaultCallerTheme();
                } else {
                    OverlayPermissionUtils.requestRequiredPermissions(this, 1337);
                }
            } else {
                bottomInfo.setVisibility(View.GONE);
                bottomWarning.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        sendEvent("Caller_Activation_Deeplink", "activation_dl_show");
    }
}
