/*
 * Allows one reward per local calendar day by storing the day number of the last reward in private
 * preferences.
 */
package com.privolor.livewallpaper.reward;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class RewardUtils {

    private static final String PREFS_NAME = "daily_reward";
    private static final String KEY_LAST_REWARD_DAY = "last_reward_day";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static long today() {
        long now = System.currentTimeMillis();
        // Adding the zone offset moves day boundaries to local midnight; for example, with an
        // offset of +2 h, 23:00 UTC already counts as the next day.
        return TimeUnit.MILLISECONDS.toDays(now + TimeZone.getDefault().getOffset(now));
    }

    public static boolean isRewardAvailable(Context context) {
        // The default of -1 means a user never rewarded always finds a reward available.
        return prefs(context).getLong(KEY_LAST_REWARD_DAY, -1L) < today();
    }

    public static void markRewardConsumed(Context context) {
        prefs(context).edit().putLong(KEY_LAST_REWARD_DAY, today()).apply();
    }
}
