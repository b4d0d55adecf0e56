/*
 * Calls LocalNotificationScheduler.schedule against Robolectric's shadow AlarmManager, then
 * unwraps the earliest pending alarm to read which action its tap would hand to Main. Between
 * calls, progress is recorded through ResourcePrefs and PreferenceStore. Each assertion therefore
 * depends on the steps marked before it, and the order of the calls matters.
 */
package com.privolor.keyboard.theme.supercolor.wavenotifications.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.concurrent.TimeUnit;

import wave.themes.prefs.PreferenceStore;

/** The reminder is for the first step not done yet (the main feature's first), a day later; with all done there is none. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationSchedulerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /**
     * Robolectric's peek returns the earliest scheduled alarm without removing it, or null when
     * none is set.
     */
    private ScheduledAlarm alarm() {
        return shadowOf(alarms).peekNextScheduledAlarm();
    }

    /** Schedules and answers the action the reminder's tap would open Main with. */
    private String reminder() {
        LocalNotificationScheduler.schedule(app);
        // An absent alarm is reported as "none", which the last assertion of the first test
        // expects once every step is marked.
        if (alarm() == null) return "none";
        // The alarm's PendingIntent carries a wrapper intent. The intent Main would open travels
        // inside it under "extra_content_intent", and the action is read from that inner intent.
        Intent open = shadowOf(alarm().operation).getSavedIntent().getParcelableExtra("extra_content_intent");
        return open.getStringExtra("extra_local_notification_action");
    }

    @Test
    public void reminderFollowsTheStepsNotDone() throws InterruptedException {
        // Taken before scheduling, so the trigger check below has a lower bound.
        long before = System.currentTimeMillis();
        assertEquals("action_open_set_keyboard_screen", reminder());
        long firstTrigger = alarm().triggerAtTime;
        // The trigger must be one day after some moment between the start of the test and now. For
        // example, a start at t gives a window from t + 86,400,000 ms up to the current time plus
        // the same amount.
        assertTrue(firstTrigger >= before + TimeUnit.DAYS.toMillis(1) && firstTrigger <= System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));
        ResourcePrefs.saveLastSelectedKeyboard(app, "kb_goldcoins");
        // After the pause, a freshly set alarm would carry a later trigger, so the equality below
        // can tell an updated alarm from a new one.
        Thread.sleep(10);
        assertEquals("action_open_remind_kb_exit_popup", reminder());
        // A reminder already waiting is updated, not put back.
        assertEquals(firstTrigger, alarm().triggerAtTime);
        // Each call from here marks one more step done, so the expected action advances one step
        // at a time until no reminder remains.
        ResourcePrefs.setDownloadClicked(app);
        assertEquals("action_open_set_wallpaper_screen", reminder());
        ResourcePrefs.setLastSelectedWallpaper(app, "lw_deepreef");
        assertEquals("action_open_remind_lw_exit_popup", reminder());
        ResourcePrefs.markWallpaperApplyStarted(app);
        assertEquals("none", reminder());
    }

    @Test
    public void liveWallpaperFirstAndAlternateWallpaperCounts() {
        // With the main feature set to "lw", the wallpaper step comes first instead of the
        // keyboard step.
        ResourcePrefs.setMainFeature(app, "lw");
        assertEquals("action_open_set_wallpaper_screen", reminder());
        // Writing "alternate" under "wallpaper_set" straight into the store still counts the
        // wallpaper step as done, so the keyboard step comes next.
        PreferenceStore.putString(app, "wallpaper_set", "alternate");
        assertEquals("action_open_set_keyboard_screen", reminder());
    }
}
