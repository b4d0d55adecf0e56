package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Installed apps of the same family, found by package name prefix.
 */
public class InstalledWaveApps {

    /**
     * Number of installed packages starting with the prefix, this app not counted.
     */
    public static int count(Context context, String packagePrefix) {
        int count = 0;
        for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
            if (app.packageName.startsWith(packagePrefix) && !app.packageName.equals(context.getPackageName())) {
                count++;
            }
        }
        return count;
    }
}
