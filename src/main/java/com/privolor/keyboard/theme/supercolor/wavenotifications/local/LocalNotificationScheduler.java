package com.privolor.keyboard.theme.supercolor.wavenotifications.local;

import android.content.Context;
import android.content.Intent;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;
import com.privolor.keyboard.theme.supercolor.wavenotifications.NotificationAlarmReceiver;

import java.util.concurrent.TimeUnit;

/**
 * Reminds the user, a day later, of the wallpaper or keyboard step not done yet (the main
 * feature's step first). A step never started opens its screen; a step started but not finished
 * opens its reminder popup. With both steps done nothing is scheduled.
 */
public class LocalNotificationScheduler {

    private static final int NOTIFICATION_ID = 2001;
    private static final long DELAY = TimeUnit.DAYS.toMillis(1);

    public static void schedule(Context context) {
        boolean wallpaperDone = ResourcePrefs.isApplyWallpaperClicked(context)
                || ResourcePrefs.isApplyAlternateWallpaperClicked(context);
        boolean keyboardDone = ResourcePrefs.isGetKeyboardClicked(context);
        if (wallpaperDone && keyboardDone) {
            NotificationAlarmReceiver.cancel(context, NOTIFICATION_ID);
            return;
        }
        boolean wallpaper = !wallpaperDone && (ResourcePrefs.isMainFeatureLw(context) || keyboardDone);
        String action;
        if (wallpaper) {
            action = ResourcePrefs.isSetWallpaperClicked(context)
                    ? "action_open_remind_lw_exit_popup" : "action_open_set_wallpaper_screen";
        } else {
            action = ResourcePrefs.isSetKeyboardClicked(context)
                    ? "action_open_remind_kb_exit_popup" : "action_open_set_keyboard_screen";
        }
        Intent open = new Intent(context, Main.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("extra_local_notification_action", action);
        NotificationAlarmReceiver.schedule(context, NOTIFICATION_ID, DELAY,
                context.getString(wallpaper ? R.string.remind_wallpaper_title : R.string.remind_keyboard_title),
                context.getString(wallpaper ? R.string.remind_wallpaper_text : R.string.remind_keyboard_text),
                open);
    }
}
