package com.privolor.keyboard.theme.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privolor.keyboard.theme.supercolor.wavenotifications.NotificationBundles;
import com.privolor.keyboard.theme.supercolor.wavenotifications.local.LocalNotificationScheduler;

/**
 * Wakes once a day to schedule again the reminder and offer notifications, whose alarms are used
 * up once they have been posted.
 */
public class DailyReceiver extends BroadcastReceiver {

    /**
     * Sets the daily alarm unless it is already set, so calling this on every resume does not
     * push it back.
     */
    public static void schedule(Context context) {
        Intent intent = new Intent(context, DailyReceiver.class);
        if (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null) {
            return;
        }
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, alarm);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LocalNotificationScheduler.schedule(context);
        if (NotificationBundles.isEnabled(context)) {
            new NotificationBundles().schedule(context);
        }
    }
}
