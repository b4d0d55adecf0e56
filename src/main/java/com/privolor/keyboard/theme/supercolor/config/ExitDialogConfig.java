/*
 * Reads the exit reminders switch from exit_reminders_enabled, staying on when the key has neither
 * a fetched nor an in-app default value.
 */
package com.privolor.keyboard.theme.supercolor.config;

public class ExitDialogConfig {

    public boolean remindersEnabled = true;

    public static ExitDialogConfig get() {
        ExitDialogConfig config = new ExitDialogConfig();
        RemoteConfigValues values = new RemoteConfigValues();
        config.remindersEnabled = values.getBoolean("exit_reminders_enabled", config.remindersEnabled);
        return config;
    }
}
