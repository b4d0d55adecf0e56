/*
 * Schedules, posts and cancels one-off local notifications through AlarmManager. schedule puts the
 * title, text and content intent as extras on a broadcast PendingIntent whose request code is the
 * notification id, and sets an alarm for it. When the alarm fires, onReceive drops that
 * PendingIntent, wraps the content intent in an activity PendingIntent, and posts the notification
 * under the same id in the channel from createChannel. cancel clears both the alarm and the
 * PendingIntent, so the id can be scheduled fresh afterwards.
 */
package com.privolor.keyboard.theme.supercolor.wavenotifications;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

/**
 * Posts a scheduled notification when its alarm goes off. Each notification id has at most one
 * alarm; scheduling an id that is already waiting only updates its content.
 */
public class NotificationAlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "reminders";
    private static final String EXTRA_ID = "extra_id";
    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_TEXT = "extra_text";
    private static final String EXTRA_CONTENT_INTENT = "extra_content_intent";

    public static void schedule(Context context, int id, long delayMillis, String title, String text, Intent contentIntent) {
        // FLAG_NO_CREATE only looks up an existing PendingIntent. Intent matching ignores extras,
        // so this bare intent finds the one carrying extras, and the request code tells the ids
        // apart.
        boolean waiting = alarmIntent(context, id, PendingIntent.FLAG_NO_CREATE) != null;
        Intent intent = new Intent(context, NotificationAlarmReceiver.class)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_TEXT, text)
                .putExtra(EXTRA_CONTENT_INTENT, contentIntent);
        // FLAG_UPDATE_CURRENT rewrites the extras of an existing PendingIntent, so a waiting alarm
        // delivers the new title and text at its original time.
        PendingIntent alarm = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (!waiting) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC is a non-waking alarm: a device asleep at the due time gets the broadcast when
            // it next wakes.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, alarm);
        }
    }

    public static void cancel(Context context, int id) {
        PendingIntent alarm = alarmIntent(context, id, PendingIntent.FLAG_NO_CREATE);
        if (alarm == null) return;
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
        // Cancelling the PendingIntent itself makes the next FLAG_NO_CREATE lookup return null;
        // without it, schedule would see the id as still waiting and set no new alarm.
        alarm.cancel();
    }

    /**
     * The app's notification channel, created when missing; answers its id.
     */
    public static String createChannel(Context context) {
        // Channels exist only from Android O. Creating one whose id already exists does not
        // duplicate it, so calling this before every post is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return CHANNEL_ID;
    }

    private static PendingIntent alarmIntent(Context context, int id, int flags) {
        return PendingIntent.getBroadcast(context, id, new Intent(context, NotificationAlarmReceiver.class),
                flags | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id extra reads as 0.
        int id = intent.getIntExtra(EXTRA_ID, 0);
        // The alarm has fired: drop its PendingIntent so the id can be scheduled again.
        cancel(context, id);

        // The request code is the notification id, and FLAG_UPDATE_CURRENT gives each id's tap
        // action the latest content intent.
        Intent contentIntent = intent.getParcelableExtra(EXTRA_CONTENT_INTENT);
        PendingIntent open = PendingIntent.getActivity(context, id, contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, createChannel(context))
                .setSmallIcon(R.drawable.ic_stat_default)
                .setColor(ContextCompat.getColor(context, R.color.w_color))
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(intent.getStringExtra(EXTRA_TEXT))
                .setContentIntent(open)
                .setAutoCancel(true);
        // Posting under an id that is already shown replaces that notification.
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }
}
