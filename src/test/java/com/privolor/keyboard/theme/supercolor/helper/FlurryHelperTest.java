/*
 * Checks that FlurryHelper's events and its user property pass through the real Flurry SDK only
 * once a session has been started. Two Robolectric shadows replace FlurryAgent.logEvent and
 * UserProperties.set. Each one calls the real SDK method through a reflector marked Direct and
 * appends the result to the shared list sent. The test first initialises Flurry with the
 * application's blank key and expects nothing to be recorded. It then initialises again with a
 * context whose key resource is set, starts an activity so a session opens, and compares the
 * recorded calls.
 */
package com.privolor.keyboard.theme.supercolor.helper;

import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Events and a user property reach the real Flurry SDK once initFlurry has started its session. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.flurry.android", shadows = {FlurryHelperTest.RecordingAgent.class, FlurryHelperTest.RecordingProperties.class})
public class FlurryHelperTest {
    // This is static because the shadow methods are static and have no instance to write to. The
    // shadows and the test share it.
    static final List<String> sent = new ArrayList<>();

    @Test
    public void sendsThroughFlurryOnlyAfterItsSessionStarts() {
        AppTestSupport.prepare();
        Application app = RuntimeEnvironment.getApplication();
        // The shipped key is blank: Flurry stays off and the events are dropped quietly.
        FlurryHelper.initFlurry(app);
        FlurryHelper.logShowAdmobNative("red");
        // With a blank key no session starts, and logShowAdmobNative reaches neither the shadow
        // nor the list.
        assertFalse(FlurryAgent.isSessionActive());
        assertTrue(sent.isEmpty());

        // The listener sets this flag. The wait below needs both the flag and an active session
        // before it logs anything.
        boolean[] started = new boolean[1];
        FlurryHelper.initFlurryWithListener(withFlurryKey(app), () -> started[0] = true);
        // Flurry opens its session when a screen of the app starts.
        Robolectric.buildActivity(Activity.class).setup();
        waitFor("the Flurry session", () -> started[0] && FlurryAgent.isSessionActive());
        // A blank colour and a null colour both arrive as color=nocolor in the expected string.
        FlurryHelper.logClickAdmobInterstitial(" ");
        FlurryHelper.logClickAdmobNative(null, "set_wallpaper", "oldmap");
        FlurryHelper.setUserProperty("Ad_Type_KB_or_LW", "lw");
        // The parameters are copied into a TreeMap before printing, so they appear in key order.
        // kFlurryEventRecorded is the status the SDK returned for each event.
        assertEquals("[click_admob_interstitial{color=nocolor} kFlurryEventRecorded,"
                + " click_admob_native{color=nocolor, current_screen=set_wallpaper, current_shortname=oldmap} kFlurryEventRecorded,"
                + " Ad_Type_KB_or_LW=lw]", sent.toString());
    }

    /** A build whose flurry_api_key is set. */
    private static Context withFlurryKey(Application app) {
        // Only flurry_api_key is answered from the override. Every other id still goes through the
        // application's own resources.
        Resources base = app.getResources();
        Resources keyed = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.flurry_api_key ? "T7TESTKEY0000000000" : super.getString(id);
            }
        };
        // The wrapper hands out the keyed resources and leaves every other call to the
        // application.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return keyed;
            }
        };
    }

    /** Passes each call on to the SDK and notes what it answered. */
    @Implements(FlurryAgent.class)
    public static class RecordingAgent {
        @Implementation
        protected static FlurryEventRecordStatus logEvent(String name, Map<String, String> params) {
            // A Direct reflector call runs the SDK's own method and not this shadow, so the call
            // does not recurse into itself.
            FlurryEventRecordStatus status = reflector(Agent.class).logEvent(name, params);
            sent.add(name + new TreeMap<>(params) + " " + status);
            return status;
        }
    }

    @Implements(FlurryAgent.UserProperties.class)
    public static class RecordingProperties {
        @Implementation
        protected static void set(String property, String value) {
            // The real setter runs first, and only then is the property noted in the same list as
            // the events.
            reflector(Properties.class).set(property, value);
            sent.add(property + "=" + value);
        }
    }

    // A reflector interface that reaches FlurryAgent's static logEvent while its shadow is
    // installed.
    @ForType(FlurryAgent.class)
    interface Agent {
        @Static
        @Direct
        FlurryEventRecordStatus logEvent(String name, Map<String, String> params);
    }

    // A reflector interface that reaches the static UserProperties.set past its shadow.
    @ForType(FlurryAgent.UserProperties.class)
    interface Properties {
        @Static
        @Direct
        void set(String property, String value);
    }
}
