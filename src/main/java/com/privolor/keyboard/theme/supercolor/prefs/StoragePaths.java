/*
 * Resolves the app's local files folder and the server base URLs it fetches from. CDN overrides
 * saved through the setters are read back on every getter call, with the api_base_url string
 * resource as the fallback. Every returned path or URL ends with a slash, so callers can append a
 * relative name directly.
 */
package com.privolor.keyboard.theme.supercolor.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

public class StoragePaths {

    private static final String PREFS_NAME = "storage_paths";
    private static final String KEY_CDN = "cdn";
    private static final String KEY_RES_CDN = "res_cdn";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Adds the slash only when it is missing, so "x/files" becomes "x/files/" and "x/files/" stays
     * unchanged.
     */
    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    public static void setCdn(Context context, String cdn) {
        prefs(context).edit().putString(KEY_CDN, cdn).apply();
    }

    public static void setResCdn(Context context, String resCdn) {
        prefs(context).edit().putString(KEY_RES_CDN, resCdn).apply();
    }

    public static String getBasePath(Context context) {
        return withSlash(context.getFilesDir().getAbsolutePath());
    }

    public static String getBaseUrl(Context context) {
        String cdn = prefs(context).getString(KEY_CDN, null);
        // A null saved cdn and an empty one both mean no override.
        return withSlash(TextUtils.isEmpty(cdn) ? context.getString(R.string.api_base_url) : cdn);
    }

    public static String getImagesBaseUrl(Context context) {
        return getBaseUrl(context);
    }

    public static String getVideosBaseUrl(Context context) {
        String resCdn = prefs(context).getString(KEY_RES_CDN, null);
        // Without a resource CDN, videos and downloads come from the same base as images.
        return TextUtils.isEmpty(resCdn) ? getBaseUrl(context) : withSlash(resCdn);
    }

    public static String getDownloadBaseUrl(Context context) {
        return getVideosBaseUrl(context);
    }
}
