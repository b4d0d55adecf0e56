/*
 * Looks up drawable ids by name in a separately delivered resources module and applies them to
 * ImageViews. findResourceId asks the current resources first. On a miss it installs SplitCompat
 * into the context, builds a fresh package context and asks again, so a module installed after
 * start-up can still be found. An id of 0 means not found, and both setters then leave the view
 * untouched.
 */
package com.privolor.keyboard.theme.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.play.core.splitcompat.SplitCompat;

public class ResourceUtils {
    public static int getDrawableId(Context context, String imageName) {
        return findResourceId(context, imageName, "drawable");
    }

    private static int findResourceId(Context context, String name, String resType) {
        // The third argument of getIdentifier is the package searched, here the module's name; 0
        // means no match.
        int resourceId = context.getResources().getIdentifier(name, resType, "com.privolor.keyboard.theme.piratesanimatedkeyboard.ResourcesModule");
        if (resourceId == 0) {
            LogUtils.log("ModuleUtils", "getResourceIdentifier - Retry with refreshed context: " + name);
            // refresh the context's resources, then look the name up again
            SplitCompat.install(context);
            try {
                // A package context created after SplitCompat.install gets a new Resources object,
                // which may expose module resources the old one lacked.
                Context newPkgContext = context.createPackageContext(context.getPackageName(), 0);
                Resources newRes = newPkgContext.getResources();
                resourceId = newRes.getIdentifier(name, resType, "com.privolor.keyboard.theme.piratesanimatedkeyboard.ResourcesModule");
                if (resourceId > 0) {
                    LogUtils.log("ModuleUtils", "getResourceIdentifier - found " + name + " after refreshing context");
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("ModuleUtils", "getResourceIdentifier", e);
            }
        }
        if (resourceId == 0) {
            Log.w("ModuleUtils", "Resource " + name + " not found in module com.privolor.keyboard.theme.piratesanimatedkeyboard.ResourcesModule");
        }
        return resourceId;
    }

    public static void setBackgroundFromModule(Context context, ImageView view, String imageName) {
        int resId = getDrawableId(context, imageName);
        // Load failures are logged and reported through LogUtils, and the view keeps its previous
        // background.
        if (resId > 0) {
            try {
                view.setBackgroundResource(resId);
            } catch (Exception e) {
                Log.e("ModuleUtils", "loadAnimationIntoView", e);
                LogUtils.logException(e);
            }
        }
    }

    public static void setDrawableFromModule(Context context, ImageView view, String imageName) {
        int resId = getDrawableId(context, imageName);
        // ContextCompat.getDrawable uses the caller's context and theme; on failure the view keeps
        // its current image.
        if (resId > 0) {
            try {
                view.setImageDrawable(ContextCompat.getDrawable(context, resId));
            } catch (Exception e) {
                Log.e("ModuleUtils", "loadDrawableIntoView", e);
                LogUtils.logException(e);
            }
        }
    }
}
