/*
 * Wraps Flurry analytics in static helpers. Initialization builds the agent only when a network is
 * present and an API key string is set, and every log or property call is dropped unless a Flurry
 * session is active. The four ad loggers replace a blank color with "nocolor" and pass a parameter
 * map to sendEvent. That method catches exceptions from the agent, logs them and reports them, so
 * analytics failures do not reach the caller. initFlurry or initFlurryWithListener must run first,
 * since nothing is recorded before a session exists.
 */
package com.privolor.keyboard.theme.supercolor.helper;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.utils.DeviceUtils;
import com.privolor.keyboard.theme.utils.LogUtils;
import com.privolor.keyboard.theme.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class FlurryHelper {

    public static void logClickAdmobInterstitial(String color) {
        if (StringUtils.isBlank(color)) {
            color = "nocolor";
        }
        Map<String, String> params = new HashMap<>();
        params.put("color", color);
        sendEvent("click_admob_interstitial", params);
    }

    public static void logShowAdmobInterstitial(String color) {
        if (StringUtils.isBlank(color)) {
            color = "nocolor";
        }
        Map<String, String> params = new HashMap<>();
        params.put("color", color);
        sendEvent("show_admob_interstitial", params);
    }

    /**
     * currentScreen and currentShortname go into the map unchanged, unlike color, so null or empty
     * values are sent exactly as given.
     */
    public static void logClickAdmobNative(String color, String currentScreen, String currentShortname) {
        if (StringUtils.isBlank(color)) {
            color = "nocolor";
        }
        Map<String, String> params = new HashMap<>();
        params.put("color", color);
        params.put("current_screen", currentScreen);
        params.put("current_shortname", currentShortname);
        sendEvent("click_admob_native", params);
    }

    public static void logShowAdmobNative(String color) {
        if (StringUtils.isBlank(color)) {
            color = "nocolor";
        }
        Map<String, String> params = new HashMap<>();
        params.put("color", color);
        sendEvent("show_admob_native", params);
    }

    private static void sendEvent(String eventName, Map<String, String> params) {
        try {
            // Events sent while no session is active are discarded, not queued for later.
            if (!FlurryAgent.isSessionActive()) {
                return;
            }
            // None of the loggers in this class pass null, but a null map would fall back to the
            // overload that takes no parameters.
            if (params == null) {
                FlurryAgent.logEvent(eventName);
            } else {
                FlurryAgent.logEvent(eventName, params);
            }
        } catch (Exception e) {
            Log.e("FlurryHelper", "sendEvent", e);
            LogUtils.logException(e);
        }
    }

    public static void setUserProperty(String property, String value) {
        try {
            if (!FlurryAgent.isSessionActive()) {
                return;
            }
            FlurryAgent.UserProperties.set(property, value);
        } catch (Exception e) {
            Log.e("FlurryHelper", "setUserProperty", e);
            LogUtils.logException(e);
        }
    }

    public static void initFlurry(Context context) {
        initFlurryWithListener(context, null);
    }

    /**
     * Returns early, leaving Flurry uninitialized, when the device has no network or the
     * flurry_api_key string is blank; the listener, when given, receives the agent's session
     * callbacks.
     */
    public static void initFlurryWithListener(Context context, FlurryAgentListener sessionListener) {
        if (!DeviceUtils.hasNetwork(context)) {
            return;
        }

        String flurryApiKey = context.getString(R.string.flurry_api_key);
        if (StringUtils.isBlank(flurryApiKey)) {
            return;
        }

        try {
            FlurryAgent.Builder builder = new FlurryAgent.Builder();
            builder.withLogEnabled(true);
            builder.withCaptureUncaughtExceptions(false);
            // A background gap of up to 10000 ms still counts as the same session.
            builder.withContinueSessionMillis(10000L);
            builder.withLogLevel(Log.VERBOSE);
            if (sessionListener != null) {
                builder.withListener(sessionListener);
            }
            builder.build(context, flurryApiKey);
        } catch (Exception e) {
            Log.e("FlurryHelper", "setupFlurryAnalytics", e);
        }
    }
}
