/*
 * Keeps the back-end app config as one Gson JSON string in private shared preferences: save writes
 * every field, including the private ones, and load reads it back into a new object. Callers check
 * the has methods before using the paired-item getters. An object whose fields are all null means
 * no config yet.
 */
package com.privolor.keyboard.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.privolor.livewallpaper.data.AppAttrib;

public class ConfigResponse {
    private static final String PREFS_NAME = "app_config";
    private static final String KEY_CONFIG = "config_response";

    private String cdn;
    private String resCdn;
    public String helpUrl;
    private ThemeAttrib pairedKeyboard;
    private AppAttrib pairedWallpaper;
    private PairedCallscreen pairedCallscreen;
    private PromotedAppConfig premiumApp;
    private PromotedAppConfig callscreenApp;

    /**
     * The config saved by the last successful request; an empty config when none was saved.
     */
    public static ConfigResponse load(Context context) {
        String json = prefs(context).getString(KEY_CONFIG, null);
        // A stored JSON literal null makes Gson return null, so both a missing key and that case
        // fall through to a fresh, empty config on the next line.
        ConfigResponse config = json != null ? new Gson().fromJson(json, ConfigResponse.class) : null;
        return config != null ? config : new ConfigResponse();
    }

    void save(Context context) {
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so a
        // load right after save already sees the new JSON.
        prefs(context).edit().putString(KEY_CONFIG, new Gson().toJson(this)).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True for a new ConfigResponse, which is what load returns when nothing was saved.
     */
    public boolean isEmpty() {
        return cdn == null && resCdn == null && helpUrl == null && pairedKeyboard == null && pairedWallpaper == null
                && pairedCallscreen == null && premiumApp == null && callscreenApp == null;
    }

    public String getCdn() {
        return cdn;
    }

    public String getResCdn() {
        return resCdn;
    }

    public boolean hasPairedKeyboard() {
        return pairedKeyboard != null && !TextUtils.isEmpty(pairedKeyboard.shortname);
    }

    /**
     * Reads pairedKeyboard without a null check, so call it only after hasPairedKeyboard returned
     * true; the two preview getters below need the same.
     */
    public String getShortname() {
        return pairedKeyboard.shortname;
    }

    public String getPreviewImage() {
        return pairedKeyboard.previewImage;
    }

    public String getPreviewVideo() {
        return pairedKeyboard.previewVideo;
    }

    public boolean hasPairedLW() {
        return pairedWallpaper != null && !TextUtils.isEmpty(pairedWallpaper.shortname);
    }

    public AppAttrib getPairedWallpaper() {
        return pairedWallpaper;
    }

    public boolean hasPairedCSA() {
        return pairedCallscreen != null && !TextUtils.isEmpty(pairedCallscreen.videoUrl);
    }

    public PairedCallscreen getPairedCallscreen() {
        return pairedCallscreen;
    }

    public PromotedAppConfig getPremiumApp() {
        return premiumApp;
    }

    public PromotedAppConfig getCallscreenApp() {
        return callscreenApp;
    }

    public static class PairedCallscreen {
        private String videoUrl;

        public String getVideoUrl() {
            return videoUrl;
        }
    }
}
