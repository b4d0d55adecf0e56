package com.privolor.keyboard.theme.supercolor.config;

import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.ads.OverlayPromptConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** remote_config_defaults.xml and remote values reach the config classes under the keys they read. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    private static final List<String> LAYOUTS = Arrays.asList("main_layout_default", "activity_call_screen_settings", "admob_native_csa");

    @Test
    public void defaultsAndRemoteValuesReachConfigClasses() throws Exception {
        AppTestSupport.prepare();
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // The XML's values are the classes' own fallbacks, and its layout names resolve.
        apply(remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults));
        for (Object[] pair : configs()) {
            assertFieldsEqual(pair[0], pair[1], true);
        }
        // Every XML key turned the other way (booleans flipped, layouts swapped) changes every field.
        Map<String, Object> flipped = new HashMap<>();
        XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.remote_config_defaults);
        String key = null;
        for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event != XmlPullParser.START_TAG) continue;
            if (xml.getName().equals("key")) key = xml.nextText();
            if (xml.getName().equals("value")) {
                String value = xml.nextText();
                int layout = LAYOUTS.indexOf(value);
                flipped.put(key, layout >= 0 ? LAYOUTS.get((layout + 1) % LAYOUTS.size()) : value.equals("true") ? "false" : value.equals("false") ? "true" : value);
            }
        }
        apply(remoteConfig.setDefaultsAsync(flipped));
        for (Object[] pair : configs()) {
            assertFieldsEqual(pair[0], pair[1], false);
        }
        assertEquals(R.layout.activity_call_screen_settings, MainLayoutConfig.get().layoutRes);
        // A layout name the app does not have keeps the built-in layout.
        apply(remoteConfig.setDefaultsAsync(Collections.singletonMap("main_layout", "no_such_layout")));
        assertEquals(R.layout.main_layout_default, MainLayoutConfig.get().layoutRes);
    }

    private static Object[][] configs() {
        return new Object[][]{{AdLayoutConfig.getInstance(), new AdLayoutConfig()}, {BestThemeConfig.get(), new BestThemeConfig()},
                {ExitDialogConfig.get(), new ExitDialogConfig()}, {FeatureFlags.getInstance(), new FeatureFlags()},
                {MainLayoutConfig.get(), new MainLayoutConfig()}, {NativeLayoutConfig.get(), new NativeLayoutConfig()},
                {PremiumAppConfig.get(), new PremiumAppConfig()}, {RewardConfig.get(), new RewardConfig()},
                {StartupAdConfig.get(), new StartupAdConfig()}, {UiSettings.getInstance(), new UiSettings()},
                {OverlayPromptConfig.get(), new OverlayPromptConfig()}};
    }

    private static void assertFieldsEqual(Object read, Object fallback, boolean equal) throws IllegalAccessException {
        for (Field field : read.getClass().getFields()) {
            String what = read.getClass().getSimpleName() + "." + field.getName();
            if (equal) assertEquals(what, field.get(fallback), field.get(read));
            else assertNotEquals(what, field.get(fallback), field.get(read));
        }
    }

    private static void apply(Task<Void> task) {
        waitFor("the remote config defaults", task::isComplete);
    }
}
