package com.privolor.keyboard.theme.supercolor.callscreen;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;

/**
 * Overlay ("display over other apps") and phone-state permissions the call screen needs.
 */
public class OverlayPermissionUtils {

    private static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};

    /**
     * Before Android 6 the permission is granted at install.
     */
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Watches the overlay app-op while the user is in the system settings and brings the app
     * back to the front once the permission is granted.
     */
    public static void watchPermission(Context context) {
        Context appContext = context.getApplicationContext();
        AppOpsManager appOps = (AppOpsManager) appContext.getSystemService(Context.APP_OPS_SERVICE);
        appOps.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, appContext.getPackageName(),
                new AppOpsManager.OnOpChangedListener() {
                    @Override
                    public void onOpChanged(String op, String packageName) {
                        if (!canDrawOverlays(appContext)) return;
                        appOps.stopWatchingMode(this);
                        Intent launch = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
                        if (launch != null) {
                            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(launch);
                        }
                    }
                });
    }

    /**
     * Polls the check every 500 ms and emits true once, when it first answers true.
     */
    public static Observable<Boolean> waitForPermission(Observable<Boolean> check) {
        return Observable.interval(0, 500, TimeUnit.MILLISECONDS)
                .concatMap(tick -> check)
                .filter(granted -> granted)
                .take(1);
    }

    public static void showOverlayPermissionHint(Context context) {
        Toast.makeText(context, context.getString(R.string.overlay_permission_hint, context.getString(R.string.app_name)),
                Toast.LENGTH_LONG).show();
    }

    public static boolean hasRequiredPermissions(Context context) {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestRequiredPermissions(Fragment fragment, int requestCode) {
        fragment.requestPermissions(REQUIRED_PERMISSIONS, requestCode);
    }
}
