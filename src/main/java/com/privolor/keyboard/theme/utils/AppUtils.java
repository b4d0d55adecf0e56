/*
 * Static helpers used across the app: checking the device maker and network state, building and
 * opening store links, launching apps or the home screen, changing window system-UI flags, reading
 * and writing UTF-8 files, and showing one custom dialog layout. notifyBatteryOptimizationIssues
 * ties several of them together. It checks the maker, asks PowerManager whether this package is
 * exempt from battery optimization, and otherwise calls showDialog, whose positive button opens
 * either a vendor power screen through openBatterySavingSettings or HelpActivity.
 * writeStringToFile encodes text and hands it to writeBytesToFile, which creates the file when
 * needed and overwrites it. Apart from the log tag, no state is shared.
 */
package com.privolor.keyboard.theme.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.help.HelpActivity;
import com.privolor.keyboard.theme.supercolor.reward.chests.RewardChestsDialog;
import com.privolor.keyboard.theme.supercolor.prefs.StoragePaths;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

public class AppUtils {

    static String TAG = "Utility";

    /**
     * Returns true only when Build.MANUFACTURER exactly equals the single case label; switch on a
     * String compares with equals, so a different letter case counts as no match.
     */
    public static boolean isXiaomi() {
        switch (Build.MANUFACTURER) {
            case "Xiaomi":
                return true;
        }
        return false;
    }

    public static String shortenPackageName(String packageName) {
        // Null or empty input gives an empty string rather than null.
        if (StringUtils.isNullOrEmpty(packageName)) return "";
        // Only this app's own package prefixes are cut down to their last segment, e.g.
        // "com.privolor.keyboard.theme.pirates" gives "pirates"; any other package comes back
        // unchanged.
        if (packageName.contains("com.privolor.keyboard.theme.") || packageName.contains("com.privolor.livewallpaper.")) {
            int index = packageName.lastIndexOf(".");
            if (index < 0) {
                return packageName;
            }
            // A name ending in a dot would leave an empty last segment, so the whole name is
            // returned instead.
            if (index + 1 >= packageName.length()) {
                return packageName;
            }
            return packageName.substring(index + 1);
        } else {
            return packageName;
        }
    }

    /**
     * Builds a store details URL. utmSource is appended raw after "&", so it must already be a
     * key=value query fragment: "utm_source=menu" gives "...details?id=pkg&utm_source=menu". A
     * null package name returns null.
     */
    public static final Uri playStoreUri(String appPackageName, String utmSource) {
        if (appPackageName == null) return null;
        String url;
        if (utmSource != null) {
            url = "http://play.google.com/store/apps/details?id=" + appPackageName + "&" + utmSource;
        } else {
            url = "http://play.google.com/store/apps/details?id=" + appPackageName;
        }
        return Uri.parse(url);
    }

    /**
     * Immersive sticky mode: the layout flags keep content laid out as if the bars were hidden, so
     * it does not shift, and swiping shows the bars only briefly before they hide again.
     */
    public static void hideSystemUi(Window window) {
        window.getDecorView().setSystemUiVisibility(

                View.SYSTEM_UI_FLAG_LAYOUT_STABLE

                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

                        // Hide the nav bar and status bar

                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

                        | View.SYSTEM_UI_FLAG_FULLSCREEN

                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

    }

    /**
     * A network that is still connecting also counts, so true can come before traffic is possible;
     * no active network gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * True for three fixed maker names, compared case-sensitively; notifyBatteryOptimizationIssues
     * returns early on every other device.
     */
    public static boolean isBatteryRestrictiveDevice() {
        return Build.MANUFACTURER.equals("Xiaomi") || Build.MANUFACTURER.equals("OPPO") || Build.MANUFACTURER.equals("vivo");
    }

    /**
     * Dots in the package name become underscores, so "a.b.c" gives base + "videos/a_b_c.mp4". The
     * base path must end with a separator for "videos/" to form a subdirectory.
     */
    public static String getVideoPath(Context context, String packageName) {
        return StoragePaths.getBasePath(context) + "videos/" + toFileSafeName(packageName) + ".mp4";
    }

    /**
     * Returns false when the package has no launch intent or when startActivity throws; the error
     * is logged, not rethrown.
     */
    public static boolean launchApp(Context context, String packageName) {
        final PackageManager pm = context.getPackageManager();
        try {
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
            if (launchIntent == null) {
                return false;
            } else {
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                context.startActivity(launchIntent);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Does nothing on other makers. Opens the vendor power screen by explicit component name and
     * passes this app's package and label as extras. If that component is absent, the failure is
     * only logged.
     */
    public static void openBatterySavingSettings(Context context) {
        if (Build.MANUFACTURER.equals("Xiaomi")) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
                intent.putExtra("package_name", "com.privolor.keyboard.theme.piratesanimatedkeyboard");
                intent.putExtra("package_label", context.getString(R.string.app_name));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "openBatterySavingSettings", e);
            }
        }
    }

    public static void showDailyRewardChests(FragmentManager fragmentManager) {
        // Each call shows a new dialog instance under the same fragment tag.
        new RewardChestsDialog().show(fragmentManager, "DailyRewardChestsDialog");
    }

    /**
     * Opens the uri with whatever app handles ACTION_VIEW. NEW_TASK lets a non-activity context
     * start it. Nothing happens when no app resolves or starting fails.
     */
    public static void openUri(final Context context, final Uri uri, final String utmSource) {
        if (uri != null) {
            try {
                Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                i.setData(uri);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Checking resolveActivity first avoids ActivityNotFoundException when no handler
                // is installed.
                if (i.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(i);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Starts the launcher's home screen; the app's own task is left in the background.
     */
    public static void goToHome(Context context) {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(startMain);
    }

    /**
     * Returns the whole file decoded as UTF-8, or null when it is missing, unreadable or reading
     * throws.
     */
    public static String readTextFile(String path) {
        try {
            File file = new File(path);
            if (file.exists() && file.canRead()) {
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                final int BSIZE = 512;
                byte[] buf = new byte[BSIZE];
                // collect all bytes first so multi-byte characters are not split between chunks
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                while (bis.available() > 0) {
                    int len = bis.read(buf, 0, BSIZE);
                    out.write(buf, 0, len);
                }
                bis.close();
                return new String(out.toByteArray(), "UTF-8");
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns 0 when the query throws or yields a null or empty list.
     */
    public static int countInstalledApps(Context context) {
        int apps = 0;
        try {
            List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            if (packages != null && !packages.isEmpty()) {
                apps = packages.size();
            }
        } catch (Exception e) {
            Log.e(TAG, "readTotalInstalledApps", e);
        }
        return apps;
    }

    public static void setFullscreenLayout(Window window) {
        // FLAG_FULLSCREEN hides the status bar, and FLAG_LAYOUT_NO_LIMITS lets the window extend
        // past the screen decorations.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    public static void notifyBatteryOptimizationIssues(final Context context) {
        if (!isBatteryRestrictiveDevice()) {
            return;
        }

        // check if the app is battery optimized
        boolean isIgnoringOptimizations = false;
        // isIgnoringBatteryOptimizations exists only from API 23. Below that the flag stays false,
        // so restricted devices on those versions always get the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            String packageName = "com.privolor.keyboard.theme.piratesanimatedkeyboard";
            isIgnoringOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName);
            Log.d(TAG, "notifyBatteryOptimizationIssues > isIgnoringBatteryOptimizations " + isIgnoringOptimizations);
        }
        if (!isIgnoringOptimizations) {
            // The positive label and action follow the maker: one maker gets a settings button
            // that opens its power screen, all others a read-more button that opens HelpActivity.
            // The negative button has no listener, so showDialog dismisses on tap. false keeps its
            // normal color, and null means no cancel handler.
            showDialog(context, context.getString(com.privolor.keyboard.theme.piratesanimatedkeyboard.R.string.disable_battery_optimization_dialog_title),
                    context.getString(com.privolor.keyboard.theme.piratesanimatedkeyboard.R.string.disable_battery_optimization_dialog_message),
                    isXiaomi() ? context.getString(com.privolor.keyboard.theme.piratesanimatedkeyboard.R.string.settings) : context.getString(com.privolor.keyboard.theme.piratesanimatedkeyboard.R.string.read_more),
                    (dialog, which) -> {
                        dialog.dismiss();
                        if (isXiaomi()) {
                            openBatterySavingSettings(context);
                        } else {
                            context.startActivity(new Intent(context, HelpActivity.class));
                        }
                    },
                    context.getString(com.privolor.keyboard.theme.piratesanimatedkeyboard.R.string.later),
                    null, false, null
            );
        }
    }


    /**
     * Shows the dialog first and fills its views afterwards; a null or empty label hides that
     * button. Both button callbacks receive which = 0, so listeners cannot tell the buttons apart
     * by that argument. A positive listener must dismiss the dialog itself, while a missing
     * negative listener dismisses by default.
     */
    public static void showDialog(Context context, String title, String message, String positiveButtonLabel, DialogInterface.OnClickListener onPositiveClickListener,
                                  String negativeButtonLabel, DialogInterface.OnClickListener onNegativeClickListener, boolean grayNegativeButton, DialogInterface.OnCancelListener onCancelListener) {
        LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(com.privolor.keyboard.theme.piratesanimatedkeyboard.R.layout.dialog_default, null);

        TextView titleTxtv = view.findViewById(R.id.title);
        TextView message_txtv = view.findViewById(R.id.message);
        TextView pos_btn = view.findViewById(com.privolor.keyboard.theme.piratesanimatedkeyboard.R.id.pos_btn);
        TextView neg_btn = view.findViewById(com.privolor.keyboard.theme.piratesanimatedkeyboard.R.id.neg_btn);
        View close_btn = view.findViewById(com.privolor.keyboard.theme.piratesanimatedkeyboard.R.id.close);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setCancelable(true);
        builder.setOnCancelListener(onCancelListener);
        // show() creates the dialog window, which must exist before its background can be made
        // transparent so the layout's own shape shows.
        final AlertDialog dialog = builder.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // The close view dismisses without calling onCancelListener; that listener runs only when
        // the dialog is cancelled, for example by the back key.
        close_btn.setOnClickListener(v -> dialog.dismiss());
        if (StringUtils.isNullOrEmpty(title)) {
            titleTxtv.setVisibility(View.GONE);
        } else {
            titleTxtv.setVisibility(View.VISIBLE);
            titleTxtv.setText(title);
        }
        message_txtv.setText(message);

        if (StringUtils.isNullOrEmpty(positiveButtonLabel)) {
            pos_btn.setVisibility(View.GONE);
        } else {
            pos_btn.setVisibility(View.VISIBLE);
            pos_btn.setText(positiveButtonLabel);
            pos_btn.setOnClickListener(v -> {
                if (onPositiveClickListener != null) {
                    onPositiveClickListener.onClick(dialog, 0);
                }
            });
        }
        if (StringUtils.isNullOrEmpty(negativeButtonLabel)) {
            neg_btn.setVisibility(View.GONE);
        } else {
            neg_btn.setVisibility(View.VISIBLE);
            neg_btn.setText(negativeButtonLabel);
            neg_btn.setOnClickListener(v -> {
                if (onNegativeClickListener != null) {
                    onNegativeClickListener.onClick(dialog, 0);
                } else {
                    dialog.dismiss();
                }
            });
        }
        // Only the text color changes; the button keeps its visibility and click handling.
        if (grayNegativeButton) {
            neg_btn.setTextColor(ContextCompat.getColor(context, com.privolor.keyboard.theme.piratesanimatedkeyboard.R.color.negativeButtonGray));
        }
    }

    private static String toFileSafeName(String name) {
        // Null and empty names are returned as they are.
        return StringUtils.isNotEmpty(name) ? name.replace(".", "_") : name;
    }

    /**
     * Errors are logged and not reported to the caller; a null message throws inside the try and
     * is logged the same way.
     */
    public static void writeStringToFile(String filePath, String message){
        try {
            writeBytesToFile(filePath, message.getBytes("UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "writeToFile", e);
        }
    }


    /**
     * Creates the file when absent, then truncates and overwrites it (append is false). The parent
     * directory must already exist, otherwise createNewFile throws and the method returns after
     * logging.
     */
    public static void writeBytesToFile(String filePath, byte[] data) {
        File file = new File(filePath);
        boolean exists = file.exists();
        if (!exists) {
            try {
                exists = file.createNewFile();
            } catch (Exception e) {
                Log.e(TAG, "writeToFile - Error creating file.", e);
                return;
            }
        }
        // A false result from createNewFile ends here without writing.
        if (!exists) {
            Log.w(TAG, "writeToFile - File could not be created.");
            return;
        }

        // try-with-resources closes the stream even when write throws.
        try (FileOutputStream fos = new FileOutputStream(file, false)) {
            fos.write(data, 0, data.length);
        } catch (Exception e) {
            Log.e(TAG, "writeToFile - Error writing into file.");
        }
    }
}
