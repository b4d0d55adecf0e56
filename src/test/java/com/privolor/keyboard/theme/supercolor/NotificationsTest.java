/*
 * Covers the daily alarm Main schedules, the notifications that alarm leads to, and what Main does
 * when started from their taps. The helpers find a scheduled alarm by its PendingIntent request
 * code, fire it and return the intent saved in the notification's content intent. start pauses and
 * stops any running Main before starting a new one with that intent, so each tap is handled by a
 * fresh start. Main's handling is judged by the next activity it starts or by the first
 * DialogFragment it shows. The rating notification is posted by calling
 * Main.showRatingNotification directly.
 */
package com.privolor.keyboard.theme.supercolor;

import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.receiver.DailyReceiver;
import com.privolor.keyboard.theme.supercolor.customization.CustomizationActivity;
import com.privolor.keyboard.theme.supercolor.helper.ThemesCache;
import com.privolor.keyboard.theme.supercolor.morethemes.MoreThemesActivity;
import com.privolor.keyboard.theme.supercolor.wallpaper.WallpaperActivity;
import com.privolor.keyboard.theme.supercolor.wavenotifications.model.WaveNotification;
import com.privolor.keyboard.theme.utils.WaveApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;

/** Notifications: the daily alarm, the reminders and offers it schedules, and what their taps open in Main; the rating notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Holds the last started Main so the next start can send it to the background first.
     */
    private ActivityController<Main> running;

    @Before
    public void setUp() {
        AppTestSupport.prepare();
    }

    /** The alarm set with the request code: 0 the daily one, else the notification id. */
    private ScheduledAlarm alarm(int requestCode) {
        // Returns the first alarm whose PendingIntent has the given request code, or null when
        // none does.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
        }
        return null;
    }

    /** Lets the notification's alarm go off; answers the intent its tap starts. */
    private Intent fire(int id) {
        // Firing the alarm sends its broadcast; idling lets the notification be posted before it
        // is read back by id.
        shadowOf(alarms).fireAlarm(alarm(id));
        shadowOf(Looper.getMainLooper()).idle();
        // getSavedIntent gives the intent inside the content PendingIntent, which the tests then
        // pass to start.
        return shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntent();
    }

    /** The app is left in the background and started again, e.g. from a notification. */
    private Main start(Intent intent) {
        // On the first call nothing is running yet, so Main starts straight away.
        if (running != null) running.pause().stop();
        running = AppTestSupport.startMain(intent);
        return running.get();
    }

    private static DialogFragment dialog(Main main) {
        // Returns the first DialogFragment among Main's fragments, or null when none is added.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) return (DialogFragment) f;
        }
        return null;
    }

    @Test
    public void reminderNotificationReopensMainOnTheNextStep() throws InterruptedException {
        start(null);
        // Request code 0 marks the daily alarm, which targets DailyReceiver and repeats once a
        // day.
        ScheduledAlarm daily = alarm(0);
        assertEquals(DailyReceiver.class.getName(), shadowOf(daily.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        // Resuming again keeps the daily alarm where it was.
        Thread.sleep(10);
        running.pause().resume();
        assertEquals(daily.triggerAtTime, alarm(0).triggerAtTime);

        // Fires the alarm with request code 2001, whose notification carries the keyboard reminder
        // title.
        Intent tap = fire(2001);
        assertEquals(app.getString(R.string.remind_keyboard_title), shadowOf(notifications).getNotification(2001).extras.getString(Notification.EXTRA_TITLE));
        // Starting Main from that tap opens CustomizationActivity directly.
        Main main = start(tap);
        assertEquals(CustomizationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachReminderActionOpensItsStep() {
        // Each action is sent with the "action_open_" prefix; "unknown" checks that an action Main
        // does not recognise opens nothing.
        String[] actions = {"set_wallpaper_screen", "remind_lw_exit_popup", "remind_kb_exit_popup", "unknown"};
        String[] opened = new String[actions.length];
        for (int i = 0; i < actions.length; i++) {
            Main main = start(new Intent(app, Main.class).putExtra("extra_local_notification_action", "action_open_" + actions[i]));
            Intent started = shadowOf(main).getNextStartedActivity();
            DialogFragment dialog = dialog(main);
            // Each outcome is recorded as the started activity's class, as the dialog's tag, case
            // and next screen, or as "nothing", for example "ForgotApplyKeyboard B
            // KEYBOARD_DOWNLOAD".
            opened[i] = started != null ? started.getComponent().getClassName() : dialog == null ? "nothing"
                    : dialog.getTag() + " " + dialog.requireArguments().getString("event_param_case") + " " + dialog.requireArguments().getSerializable("next_screen");
            if (dialog != null) {
                // Opened from a notification, closing the reminder does not leave the app.
                dialog.getDialog().findViewById(i == 1 ? R.id.wallpaper_forgot_btn_close : R.id.keyboard_forgot_btn_close).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // isAdded being false shows the fragment was removed, while Main keeps running.
                assertFalse(main.isFinishing() || dialog.isAdded());
            }
        }
        assertEquals(WallpaperActivity.class.getName(), opened[0]);
        assertEquals("ForgotApplyWallpaper B WALLPAPER_APPLY", opened[1]);
        assertEquals("ForgotApplyKeyboard B KEYBOARD_DOWNLOAD", opened[2]);
        assertEquals("nothing", opened[3]);
    }

    @Test
    public void offerNotificationShowsOfferWithStoreButton() {
        start(null);
        // The daily alarm is fired only after the more themes list is cached; firing it schedules
        // the alarm with request code 2002, which fire then sets off.
        waitFor("the more themes prefetch", () -> !ThemesCache.get().getMoreThemes(app).isEmpty());
        shadowOf(alarms).fireAlarm(alarm(0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent tap = fire(2002);
        // The offer travels in the tap intent as a serializable extra, and its title and package
        // name are checked against the dialog below.
        WaveNotification offer = (WaveNotification) tap.getSerializableExtra("extra_notification_data");

        Main main = start(tap);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("WaveNotificationDialog");
        View view = dialog.requireView();
        assertEquals(offer.title, ((TextView) view.findViewById(R.id.offer_dialog_title)).getText().toString());
        // The cover comes from the back end; Picasso hands results over in timed batches.
        waitFor("the offer's cover", () -> {
            // Each poll moves the main looper clock on by 100 ms so the batched image result can
            // be delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return view.findViewById(R.id.cover).getVisibility() == View.VISIBLE;
        });
        view.findViewById(R.id.offer_dialog_cta).performClick();
        // The referrer is URL-encoded: utm_source=<package>&utm_medium=notification becomes
        // utm_source%3D...%26utm_medium%3Dnotification.
        assertEquals("market://details?id=" + offer.packageName + "&referrer=utm_source%3D" + app.getPackageName() + "%26utm_medium%3Dnotification",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void offerWithoutCoverOrForAnAppScreen() {
        // An offer with only a package name has no cover, so the cover view stays INVISIBLE, while
        // the button still opens that package's store page.
        WaveNotification offer = new WaveNotification();
        offer.packageName = "com.example.theme";
        Main main = start(new Intent(app, Main.class).putExtra("extra_notification_data", offer));
        View view = dialog(main).requireView();
        assertEquals(View.INVISIBLE, view.findViewById(R.id.cover).getVisibility());
        view.findViewById(R.id.offer_dialog_cta).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("market://details?id=com.example.theme&"));

        // With actionType "app_screen" and actionValue "more_themes", Main opens
        // MoreThemesActivity and shows no dialog.
        offer.actionType = "app_screen";
        offer.actionValue = "more_themes";
        main = start(new Intent(app, Main.class).putExtra("extra_notification_data", offer));
        assertEquals(MoreThemesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(dialog(main));
    }

    @Test
    public void ratingNotificationOnceForKeyboardAppUsers() {
        Main main = start(null);
        // Without the keyboard app installed, nothing is posted.
        main.showRatingNotification();
        assertEquals(0, shadowOf(notifications).size());

        AppTestSupport.installApp(WaveApps.KEYBOARD_PACKAGE);
        main.showRatingNotification();
        // Read back under id 12345; its tap opens this app's own store page.
        Notification rating = shadowOf(notifications).getNotification(12345);
        assertEquals(app.getString(R.string.noti_rate_title), rating.extras.getString(Notification.EXTRA_TITLE));
        // Android 8+ posts it only on a channel, Android 12+ takes its tap only immutable.
        assertTrue(notifications.getNotificationChannel(rating.getChannelId()) != null && shadowOf(rating.contentIntent).isImmutable());
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(rating.contentIntent).getSavedIntent().getDataString());

        // Once cancelled, a further call posts nothing, so the notification is shown only once
        // even after the earlier one is gone.
        notifications.cancelAll();
        main.showRatingNotification();
        assertEquals(0, shadowOf(notifications).size());
    }
}
