/*
 * Reads the daily reward switch from daily_reward_enabled, staying on when the key has neither a
 * fetched nor an in-app default value.
 */
package com.privolor.keyboard.theme.supercolor.config;

public class RewardConfig {

    public boolean enabled = true;

    public static RewardConfig get() {
        RewardConfig config = new RewardConfig();
        RemoteConfigValues values = new RemoteConfigValues();
        config.enabled = values.getBoolean("daily_reward_enabled", config.enabled);
        return config;
    }
}
