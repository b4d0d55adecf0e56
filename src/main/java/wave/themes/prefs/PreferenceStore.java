/*
 * Simple string store over the private "wave_themes_prefs" preferences file. Writes are applied
 * asynchronously, and reading a missing key returns an empty string instead of null.
 */
package wave.themes.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    public static final String PREFS_NAME = "wave_themes_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }
}
