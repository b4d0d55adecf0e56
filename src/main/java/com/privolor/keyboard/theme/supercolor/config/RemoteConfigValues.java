/*
 * Wraps the shared FirebaseRemoteConfig instance with typed getters that return a caller-supplied
 * fallback when a key has no value. It also turns layout names into resource ids.
 */
package com.privolor.keyboard.theme.supercolor.config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

public final class RemoteConfigValues {

    private final FirebaseRemoteConfig config;

    public RemoteConfigValues() {
        config = FirebaseRemoteConfig.getInstance();
    }

    private FirebaseRemoteConfigValue value(String key) {
        FirebaseRemoteConfigValue value = config.getValue(key);
        // VALUE_SOURCE_STATIC means the key has neither a fetched value nor an in-app default. It
        // is treated as absent, so callers get their own fallback instead of the library's static
        // false or empty value.
        return value.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_STATIC ? null : value;
    }

    public boolean getBoolean(String key, boolean fallback) {
        FirebaseRemoteConfigValue value = value(key);
        return value == null ? fallback : value.asBoolean();
    }

    public String getString(String key, String fallback) {
        FirebaseRemoteConfigValue value = value(key);
        return value == null ? fallback : value.asString();
    }

    public int getLayout(String key, int fallback) {
        FirebaseRemoteConfigValue value = value(key);
        if (value == null) return fallback;
        try {
            // Looks up a field of R.layout by the string, so "main_layout_default" gives
            // R.layout.main_layout_default; a name with no such field returns the fallback.
            return R.layout.class.getField(value.asString()).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return fallback;
        }
    }
}
