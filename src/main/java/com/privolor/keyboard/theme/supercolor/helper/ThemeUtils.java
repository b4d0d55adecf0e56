/*
 * Static helpers that read premium-app details from the stored config, each with its own fallback.
 * They also hold fixed package-name values and check the installed keyboard's version against a
 * minimum.
 */
package com.privolor.keyboard.theme.supercolor.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.utils.AppConstants;
import com.privolor.keyboard.theme.utils.AppUtils;

public class ThemeUtils {
    private static String TAG = "ThemeUtils";

    public static String getMarketUrl() {
        return AppUtils.shortenPackageName("com.privolor.keyboard.theme.piratesanimatedkeyboard");
    }

    /**
     * Returns an empty string, never null, when the config, its premium app or the preview value
     * is missing or empty.
     */
    public static String getPremiumPreview(Context context){
        ConfigResponse configResponse = ConfigResponse.load(context);
        if(configResponse!=null && configResponse.getPremiumApp()!=null && !TextUtils.isEmpty(configResponse.getPremiumApp().getPreview())){
            return  configResponse.getPremiumApp().getPreview();
        }
        return "";
    }
    public static String getPremiumTitle(Context context){
        ConfigResponse configResponse = ConfigResponse.load(context);
        // An empty config or one without a premium app yields null.
        if(!configResponse.isEmpty() && configResponse.getPremiumApp()!=null){
            return  configResponse.getPremiumApp().getTitle();
        }
        return null;
    }
    /**
     * Returns null whenever the lookup throws, so callers must handle a null address.
     */
    public static String getPremiumUrl(Context context){
        ConfigResponse configResponse = ConfigResponse.load(context);
        String url = null;
        try {
            url = configResponse.getPremiumApp().getUrl();
        }catch (Exception e){
            // no premium app in the config
        }
        return url;
    }

    public static String getPremiumPreviewVideo(Context context){
        ConfigResponse configResponse = ConfigResponse.load(context);
        // Unlike getPremiumPreview, a missing preview video falls back to a fixed promo video
        // address instead of an empty string.
        if(configResponse!=null && configResponse.getPremiumApp()!=null && !TextUtils.isEmpty(configResponse.getPremiumApp().getPreviewVideo())){
            return  configResponse.getPremiumApp().getPreviewVideo();
        }
        return "https://promo.example/api/sys-files/6262aaa9cbdfc_downloadPremiumapp_promo_video.mp4";
    }

    /**
     * Returns the same value as getMarketUrl.
     */
    public static String getMarketLink() {
        return getMarketUrl();
    }

    /**
     * Returns true only when the keyboard package is installed and its versionName compares lower
     * than 1.62.6. If the package is missing, version stays null and the result is false, so a
     * keyboard that is not installed is not treated as outdated.
     */
    public static boolean isKeyboardVersionBelowMinimum(Context context) {
        Version version = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(AppConstants.KEYBOARD_PACKAGE, 0);
            version = new Version(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "isKeyboardVersionBelowMinimum", e);
        }

        if (version == null) {
            return false;
        }

        Version keyboard = new Version("1.62.6");

        return version.isLowerThan(keyboard);
    }

    public static String getAppPackageName() {
        return "com.privolor.keyboard.theme.piratesanimatedkeyboard";
    }
}
