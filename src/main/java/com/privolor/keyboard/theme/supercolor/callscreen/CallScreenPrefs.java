/*
 * Stores the call screen settings in one private SharedPreferences file: several booleans, one
 * string and a timestamp. Static methods open the file on each call using the given context.
 * Writes use apply, so they are queued rather than committed by the time a setter returns. Two
 * methods do more than read or write: enabling the call screen also starts PhoneCallService, and
 * refresh turns the caller flag off once the app can no longer draw over other apps.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

public class CallScreenPrefs {

    private static final String PREFS_NAME = "call_screen_prefs";
    private static final String KEY_CALLER_ACTIVE = "caller_active";
    private static final String KEY_CALL_SCREEN_ENABLED = "call_screen_enabled";
    private static final String KEY_ENABLED_AT = "call_screen_enabled_at";
    private static final String KEY_AFTER_CALL_ENABLED = "after_call_enabled";
    private static final String KEY_FIRST_SETUP_DONE = "first_setup_done";
    private static final String KEY_REQUEST_OVERLAY_PERMISSION = "request_overlay_permission";
    private static final String KEY_CALLER_THEME = "caller_theme";
    private static final String KEY_SHOW_ACTIVATION = "show_activation";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Shared by the boolean setters, so each write is a single apply of one key.
     */
    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean isCallerActive(Context context) {
        return prefs(context).getBoolean(KEY_CALLER_ACTIVE, false);
    }

    public static void setCallerActive(Context context, boolean active) {
        putBoolean(context, KEY_CALLER_ACTIVE, active);
    }

    public static boolean isCallScreenEnabled(Context context) {
        return prefs(context).getBoolean(KEY_CALL_SCREEN_ENABLED, false);
    }

    public static void setCallScreenEnabled(Context context, boolean enabled) {
        putBoolean(context, KEY_CALL_SCREEN_ENABLED, enabled);
        // Only enabling starts the service. Disabling stores false, and nothing here stops the
        // service.
        if (enabled) PhoneCallService.start(context);
    }

    public static void markEnabled(Context context) {
        // Stores System.currentTimeMillis under its own key. Calling it again overwrites the
        // earlier time.
        prefs(context).edit().putLong(KEY_ENABLED_AT, System.currentTimeMillis()).apply();
    }

    public static boolean isAfterCallEnabled(Context context) {
        return prefs(context).getBoolean(KEY_AFTER_CALL_ENABLED, false);
    }

    public static void setAfterCallEnabled(Context context, boolean enabled) {
        putBoolean(context, KEY_AFTER_CALL_ENABLED, enabled);
    }

    public static boolean isFirstSetupDone(Context context) {
        return prefs(context).getBoolean(KEY_FIRST_SETUP_DONE, false);
    }

    public static void setFirstSetupDone(Context context, boolean done) {
        putBoolean(context, KEY_FIRST_SETUP_DONE, done);
    }

    public static boolean shouldRequestOverlayPermission(Context context) {
        // Defaults to true, so the permission keeps being asked for until false has been stored.
        return prefs(context).getBoolean(KEY_REQUEST_OVERLAY_PERMISSION, true);
    }

    public static void setShouldRequestOverlayPermission(Context context, boolean request) {
        putBoolean(context, KEY_REQUEST_OVERLAY_PERMISSION, request);
    }

    public static String getCallerTheme(Context context) {
        return prefs(context).getString(KEY_CALLER_THEME, "");
    }

    public static void setCallerTheme(Context context, String theme) {
        prefs(context).edit().putString(KEY_CALLER_THEME, theme).apply();
    }

    public static boolean isShowActivation(Context context) {
        // Like the overlay request flag, this defaults to true when the key was never written. The
        // other flags default to false.
        return prefs(context).getBoolean(KEY_SHOW_ACTIVATION, true);
    }

    public static void setShowActivation(Context context, boolean show) {
        putBoolean(context, KEY_SHOW_ACTIVATION, show);
    }

    public static void refresh(Context context) {
        // Keeps the caller flag from staying on after the overlay permission is withdrawn in
        // system settings. If the flag is already off, nothing is written. If the permission is
        // held, the flag is left as it is.
        if (isCallerActive(context) && !Settings.canDrawOverlays(context)) {
            setCallerActive(context, false);
        }
    }
}
