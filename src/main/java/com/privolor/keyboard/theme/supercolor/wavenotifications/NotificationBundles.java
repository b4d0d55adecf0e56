/*
 * Chooses one uninstalled keyboard theme and schedules its offer notification. schedule takes the
 * ThemesCache list and keeps non-ad entries with a shortname whose package is not installed. It
 * then picks one entry by the current day and packs it into a WaveNotification carried by the Main
 * intent. It hands this to NotificationAlarmReceiver under its own id. createEventBundle turns a
 * WaveNotification into analytics parameters, and isEnabled reads the remote config switch.
 */
package com.privolor.keyboard.theme.supercolor.wavenotifications;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.config.RemoteConfigValues;
import com.privolor.keyboard.theme.supercolor.helper.ThemesCache;
import com.privolor.keyboard.theme.supercolor.wavenotifications.model.WaveNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Offer notifications for the keyboard themes of the cached "more themes" list that are not
 * installed: one is posted two days after it is first scheduled, for a theme picked by the day.
 * Tapping it opens Main with the offer, which shows it in WaveNotificationDialog.
 */
public class NotificationBundles {

    /**
     * Differs from the 2001 used by LocalNotificationScheduler, so the two alarms never replace
     * each other.
     */
    private static final int NOTIFICATION_ID = 2002;
    private static final long DELAY = TimeUnit.DAYS.toMillis(2);
    private static final String THEME_PACKAGE_PREFIX = "com.privolor.keyboard.theme.";

    /**
     * The context argument is not used.
     */
    public static boolean isEnabled(Context context) {
        return new RemoteConfigValues().getBoolean("wave_notifications_enabled", true);
    }

    public void schedule(Context context) {
        List<ThemeAttrib> offers = new ArrayList<>();
        for (ThemeAttrib theme : ThemesCache.get().getMoreThemes(context)) {
            // The shortname check comes before packageName(), which would fail on a null
            // shortname.
            if (!theme.isAd && theme.shortname != null && !isInstalled(context, packageName(theme))) {
                offers.add(theme);
            }
        }
        // Cancelling here stops an earlier offer from firing once every listed theme is installed.
        if (offers.isEmpty()) {
            NotificationAlarmReceiver.cancel(context, NOTIFICATION_ID);
            return;
        }
        // Days since the epoch modulo the offer count: on day 20000 with 3 offers, 20000 % 3 = 2
        // picks the third. The pick stays the same all day and moves on the next.
        ThemeAttrib theme = offers.get((int) (TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis()) % offers.size()));
        WaveNotification notification = new WaveNotification();
        notification.title = context.getString(R.string.wave_notification_title);
        // Only the last path segment is kept, e.g. ".../covers/ocean.jpg" gives "ocean.jpg".
        notification.cover = Uri.parse(theme.coverImage).getLastPathSegment();
        notification.packageName = packageName(theme);
        // NEW_TASK with CLEAR_TASK starts Main in a fresh task that replaces the app's existing
        // one.
        Intent open = new Intent(context, Main.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("extra_notification_data", notification);
        NotificationAlarmReceiver.schedule(context, NOTIFICATION_ID, DELAY, notification.title,
                context.getString(R.string.wave_notification_text), open);
    }

    /**
     * Analytics parameters of one notification event.
     */
    public static Bundle createEventBundle(String event, WaveNotification notification) {
        Bundle bundle = new Bundle();
        bundle.putString("event", event);
        bundle.putString("title", notification.title);
        bundle.putString("package_name", notification.packageName);
        bundle.putString("action_type", notification.actionType);
        bundle.putString("action_value", notification.actionValue);
        return bundle;
    }

    private static String packageName(ThemeAttrib theme) {
        // A bare shortname such as "ocean" gets the theme prefix; one already containing a dot is
        // taken as a full package name.
        return theme.shortname.contains(".") ? theme.shortname : THEME_PACKAGE_PREFIX + theme.shortname;
    }

    /**
     * A missing package is reported by NameNotFoundException, which is read as not installed.
     */
    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
